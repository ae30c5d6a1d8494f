/*
 * Asks the single activated node's RevertCookie to reload the drawing; CookieAction enables this
 * only when exactly one activated node offers a RevertCookie, which is why performAction can read
 * index 0.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.cookies.RevertCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Reads the active drawing again from its file
 */
public final class RevertAction extends CookieAction {

    protected void performAction(Node[] activatedNodes) {
        RevertCookie cookie = activatedNodes[0].getCookie(RevertCookie.class);
        // The null check keeps a node that no longer offers the cookie from throwing.
        if (cookie != null) {
            cookie.revert();
        }
    }

    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    protected Class<?>[] cookieClasses() {
        return new Class<?>[] { RevertCookie.class };
    }

    public String getName() {
        return NbBundle.getMessage(RevertAction.class, "CTL_RevertAction");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
