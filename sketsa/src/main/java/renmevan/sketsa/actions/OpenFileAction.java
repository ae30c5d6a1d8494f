/*
 * Lets the user pick an .svg or .svgz file, then opens it through the NetBeans data system: the
 * chosen path becomes a FileObject, its DataObject supplies an OpenCookie, and that cookie opens
 * it. A file that cannot be mapped or loaded is reported in an error dialog instead of being
 * thrown out of the action.
 */
package renmevan.sketsa.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

import renmevan.sketsa.io.DefaultFileFilter;
import renmevan.sketsa.util.IOUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;

/**
 * Opens an SVG file chosen with a file chooser
 */
public final class OpenFileAction extends CallableSystemAction {

    public void performAction() {
        JFileChooser fc = IOUtilities.getFileChooser();
        DefaultFileFilter svgFilter = new DefaultFileFilter();
        svgFilter.addExtension("svg");
        svgFilter.setDescription("SVG");

        DefaultFileFilter svgzFilter = new DefaultFileFilter();
        svgzFilter.addExtension("svgz");
        svgzFilter.setDescription("SVG Compressed");

        fc.addChoosableFileFilter(svgFilter);
        fc.addChoosableFileFilter(svgzFilter);
        // Both filters stay choosable, but the plain SVG one is preselected.
        fc.setFileFilter(svgFilter);

        int choice = fc.showOpenDialog(WindowManager.getDefault().getMainWindow());
        // Cancel, closing the dialog or a chooser error all return here, before the user directory
        // is updated.
        if (choice != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = FileUtil.normalizeFile(fc.getSelectedFile());
        IOUtilities.setUserDir(file);

        try {
            FileObject fo = FileUtil.toFileObject(file);
            // toFileObject gives null when the file cannot be mapped, for example when it does not
            // exist; turning that into an IOException lets the single catch below report it.
            if (fo == null) {
                throw new IOException(NbBundle.getMessage(OpenFileAction.class, "MSG_FileNotFound", file));
            }
            OpenCookie cookie = DataObject.find(fo).getCookie(OpenCookie.class);
            // A DataObject without an OpenCookie is silently ignored.
            if (cookie != null) {
                cookie.open();
            }
        } catch (IOException ex) {
            NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
        }
    }

    public String getName() {
        return NbBundle.getMessage(OpenFileAction.class, "CTL_OpenFileAction");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
