/*
 * Delegates Save As to the SaveAsCookie of the single activated node, and is enabled only when
 * exactly one node offering that cookie is active. Any IOException the cookie throws is shown as
 * an error dialog with its message instead of propagating out of the action.
 */
package renmevan.sketsa.actions;

import java.io.IOException;

import renmevan.sketsa.cookies.SaveAsCookie;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * Asks for a file name and saves the active drawing under it
 */
public final class SaveAsAction extends CookieAction {

    protected void performAction(Node[] activatedNodes) {
        SaveAsCookie cookie = activatedNodes[0].getCookie(SaveAsCookie.class);
        if (cookie != null) {
            try {
                cookie.saveAs();
            } catch (IOException ex) {
                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
            }
        }
    }

    /**
     * MODE_EXACTLY_ONE guarantees activatedNodes holds one node, so the lookup at index 0 always
     * has a node to ask.
     */
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    protected Class<?>[] cookieClasses() {
        return new Class<?>[] { SaveAsCookie.class };
    }

    public String getName() {
        return NbBundle.getMessage(SaveAsAction.class, "CTL_SaveAsAction");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
