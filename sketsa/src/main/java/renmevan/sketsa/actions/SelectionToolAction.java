/*
 * Switches the active canvas back to the selection tool; unlike the line and pen actions it reuses
 * the one SelectionTool held by the canvas's CanvasSelection, so no new tool is created.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.cookies.SVGEditorCookie;

import org.openide.util.NbBundle;

/**
 * Activates the selection tool of the active canvas
 */
public final class SelectionToolAction extends SVGEditorAction {

    protected void performAction(SVGEditorCookie editor) {
        VectorCanvas canvas = editor.getVectorCanvas();
        canvas.setTool(canvas.getCanvasSelection().getSelectionTool());
    }

    public String getName() {
        return NbBundle.getMessage(SelectionToolAction.class, "CTL_SelectionToolAction");
    }

    @Override
    protected String iconResource() {
        return "renmevan/sketsa/actions/resources/selection.png";
    }
}
