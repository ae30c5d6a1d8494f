/*
 * Toggles the rulers of the canvas window behind the active SVG editor by flipping the visibility
 * it reads each time, so repeated invocations alternate between showing and hiding.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.openide.util.NbBundle;

/**
 * Shows or hides the rulers of the active canvas window
 */
public final class RulerAction extends SVGEditorAction {

    protected void performAction(SVGEditorCookie editor) {
        CanvasTopComponent tc = editor.getVectorCanvasTopComponent();
        tc.setRulerVisible(!tc.isRulerVisible());
    }

    public String getName() {
        return NbBundle.getMessage(RulerAction.class, "CTL_RulerAction");
    }
}
