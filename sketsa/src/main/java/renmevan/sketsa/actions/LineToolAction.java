/*
 * Installs a newly created LineTool on the canvas of the active SVG editor; SVGEditorAction finds
 * the editor cookie and enables this only while one opened editor node is active.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.canvas.tool.LineTool;
import renmevan.sketsa.cookies.SVGEditorCookie;

import org.openide.util.NbBundle;

/**
 * Activates a new line tool on the active canvas
 */
public final class LineToolAction extends SVGEditorAction {

    protected void performAction(SVGEditorCookie editor) {
        editor.getVectorCanvas().setTool(new LineTool());
    }

    public String getName() {
        return NbBundle.getMessage(LineToolAction.class, "CTL_LineToolAction");
    }

    @Override
    protected String iconResource() {
        return "renmevan/sketsa/actions/resources/line.png";
    }
}
