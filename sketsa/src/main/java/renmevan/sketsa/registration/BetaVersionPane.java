package renmevan.sketsa.registration;

import java.awt.Frame;

import renmevan.sketsa.Application;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * The notice shown for a beta release
 */
public final class BetaVersionPane {
    
    /** never try to instantiate this class */
    private BetaVersionPane() {
    }
    
    /**
     * Show the beta version notice
     * @param frame the parent frame, the dialog is placed by the
     * platform over the main window
     */
    public static void showDialog(Frame frame) {
        String msg = Application.getMessage("MSG_BetaVersion.Text");
        NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.INFORMATION_MESSAGE);
        nd.setTitle(Application.getFullName());
        DialogDisplayer.getDefault().notify(nd);
    }
}
