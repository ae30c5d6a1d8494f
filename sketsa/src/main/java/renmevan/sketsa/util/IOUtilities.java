package renmevan.sketsa.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * Input/Output utility method
 */
public class IOUtilities {
    /** private constructor, we never initialize this class */
    private IOUtilities() {
        throw new Error("IOUtilities is a utility class for static methods");
    }

    /**
     * Returns the JFileChooser that sets to the application working directory
     * @return JFileChooser
     */
    public static JFileChooser getFileChooser() {
        String def = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
        // The user.dir property serves as the remembered working directory. The platform default
        // directory is used only when the property is unset.
        String str = System.getProperty("user.dir", def);
        File dir = new File(str);
        return new JFileChooser(dir);
    }
    
    /**
     * Sets the system property user.dir to this application working directory
     * @param file the file object, can be a File or directory
     */
    public static void setUserDir(File file) {
        // A null file resets the working directory to the platform default.
        if (file == null) {
            String def = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
            System.setProperty("user.dir", def);
            return;
        }
        try {
            if (file.isDirectory() == false) {
                // For a file, its parent directory is used. getParentFile() returns null for a
                // bare relative name, hence the check that follows.
                file = file.getParentFile();
            }
            if (file != null) {
                System.setProperty("user.dir", file.getAbsolutePath());
            }
        } catch (Exception ex) {
            // ignore
        }
    }
    
    /**
     * Relativize the designated file to the base file
     * 
     * @param base the base directory
     * @param file the target File
     * @return a relative URI if any
     */
    public static String relativize(File base, File file) {
        // base is treated as a file inside the base directory, because the walk starts from its
        // parent. For example, base /a/b/doc.svg and file /a/c/img.png give "../c/img.png".
        StringBuilder sb = new StringBuilder();
        
        File tmp;
        List<File> bases = new ArrayList<>();
        List<File> files = new ArrayList<>();
        
        // aggregate the files & base parent
        for (tmp=base.getParentFile(); tmp != null; tmp=tmp.getParentFile()) {
            bases.add(tmp);
        }
        for (tmp=file.getParentFile(); tmp != null; tmp=tmp.getParentFile()) {
            files.add(tmp);
        }
        // we reverse from top to children (populated from children to top)
        Collections.reverse(bases);
        Collections.reverse(files);
        
        // check the directory root
        boolean sameRoot = true;
        // Both arguments need at least one parent directory, otherwise get(0) throws
        // IndexOutOfBoundsException.
        if (!bases.get(0).equals(files.get(0))) {
            // When the roots differ, for example on another drive, the result is the file's
            // absolute URI.
            sb.append(file.toURI());
            sameRoot = false;
        }
        
        if (sameRoot) {
            int i = 0;
            // i ends as the count of leading directories shared by both paths.
            for (i = 0; i < bases.size(); i++) {
                tmp = bases.get(i);
                if (i < files.size() && tmp.equals(files.get(i))) {
                    // we have found the same directory
                    continue;
                }
                break;
            }
            
            // count the remaining base paths, and create the 'up'
            // directory string "../" equal the same
            for (int j = i; j < bases.size(); j++) {
                sb.append("../");
            }
            
            // now we append the remaining file paths
            // e.g. 'file.svg' in this model '/assets/misc/png/file.svg'
            //      'assets' and 'misc' should be appended
            for (int j = i; j < files.size(); j++) {
                // Segments are joined with "/" regardless of the platform separator, in URI style.
                sb.append(files.get(j).getName() + "/");
            }
            // finally append the file name
            sb.append(file.getName());
        }
        
        return sb.toString();
    }
}
