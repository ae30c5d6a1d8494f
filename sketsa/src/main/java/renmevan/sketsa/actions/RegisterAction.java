/*
 * Builds a new RegisterWindow over the main window on each invocation, sizes it to its contents,
 * centres it on that window and shows it, all on the calling thread.
 */
package renmevan.sketsa.actions;

import java.awt.Frame;

import renmevan.sketsa.registration.RegisterWindow;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;

/**
 * Shows the register window over the main window
 */
public final class RegisterAction extends CallableSystemAction {

    public void performAction() {
        Frame mainWindow = WindowManager.getDefault().getMainWindow();
        RegisterWindow window = new RegisterWindow(mainWindow, true);
        // Packed before positioning so the centring uses the window's final size.
        window.pack();
        window.setLocationRelativeTo(mainWindow);
        window.setVisible(true);
    }

    public String getName() {
        return NbBundle.getMessage(RegisterAction.class, "CTL_RegisterAction");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
