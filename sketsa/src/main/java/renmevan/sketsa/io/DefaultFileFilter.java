package renmevan.sketsa.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter by file extension. Directories are always accepted,
 * the extension check is case insensitive.
 */
public class DefaultFileFilter extends FileFilter {
    private List<String> extensions = new ArrayList<>();
    private String description;
    
    /** Creates a new instance of DefaultFileFilter */
    public DefaultFileFilter() {
    }
    
    /**
     * Add a file extension to accept, eg: "svg" (without the dot)
     * @param extension the file extension
     */
    public void addExtension(String extension) {
        if (extension == null) {
            return;
        }
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        extension = extension.toLowerCase(Locale.ENGLISH);
        if (!extensions.contains(extension)) {
            extensions.add(extension);
        }
    }
    
    /**
     * Set the description shown in the file chooser
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String extension = getExtension(f);
        if (extension == null) {
            return false;
        }
        return extensions.contains(extension);
    }
    
    /** get the lower case extension of the file, null if none */
    private static String getExtension(File f) {
        String name = f.getName();
        int i = name.lastIndexOf('.');
        if ((i > 0) && (i < name.length() - 1)) {
            return name.substring(i + 1).toLowerCase(Locale.ENGLISH);
        }
        return null;
    }
}
