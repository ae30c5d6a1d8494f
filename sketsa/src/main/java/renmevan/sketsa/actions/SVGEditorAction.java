package renmevan.sketsa.actions;

import renmevan.sketsa.cookies.SVGEditorCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

/**
 * Base of the actions that work on the canvas of the active SVG editor,
 * found through the SVGEditorCookie of the activated node.
 */
public abstract class SVGEditorAction extends CookieAction {

    /**
     * Performs the action on the editor
     * @param editor the SVGEditorCookie of the activated node, its window is opened
     */
    protected abstract void performAction(SVGEditorCookie editor);

    protected void performAction(Node[] activatedNodes) {
        SVGEditorCookie editor = activatedNodes[0].getCookie(SVGEditorCookie.class);
        if (editor != null && editor.isOpened()) {
            performAction(editor);
        }
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        if (super.enable(activatedNodes) == false) {
            return false;
        }
        SVGEditorCookie editor = activatedNodes[0].getCookie(SVGEditorCookie.class);
        return editor != null && editor.isOpened();
    }

    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    protected Class<?>[] cookieClasses() {
        return new Class<?>[] { SVGEditorCookie.class };
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
