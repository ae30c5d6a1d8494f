/*
 * When the module is restored, defers work until the window system reports the UI ready, then
 * titles the main window with the application name and version and hands that window to
 * RegistrationManager for its notice.
 */
package renmevan.sketsa;

import java.awt.Frame;

import renmevan.sketsa.registration.RegistrationManager;

import org.openide.modules.ModuleInstall;
import org.openide.windows.WindowManager;

/**
 * Module installer: titles the main window once it shows
 */
public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
            public void run() {
                Frame mainWindow = WindowManager.getDefault().getMainWindow();
                mainWindow.setTitle(Application.getFullName());
                RegistrationManager.getInstance().showBetaNotice(mainWindow);
            }
        });
    }
}
