/*
 * Installs a newly created PenTool on the canvas of the active SVG editor; SVGEditorAction finds
 * the editor cookie and enables this only while one opened editor node is active.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.canvas.tool.PenTool;
import renmevan.sketsa.cookies.SVGEditorCookie;

import org.openide.util.NbBundle;

/**
 * Activates a new pen tool on the active canvas
 */
public final class PenToolAction extends SVGEditorAction {

    protected void performAction(SVGEditorCookie editor) {
        editor.getVectorCanvas().setTool(new PenTool());
    }

    public String getName() {
        return NbBundle.getMessage(PenToolAction.class, "CTL_PenToolAction");
    }

    @Override
    protected String iconResource() {
        return "renmevan/sketsa/actions/resources/pen.png";
    }
}
