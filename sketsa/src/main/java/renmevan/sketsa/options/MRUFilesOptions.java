package renmevan.sketsa.options;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * The most recently used files options. The list is kept in the
 * preferences, the most recent first, without duplicates.
 */
public final class MRUFilesOptions extends AbstractOptions {
    /** Unique instance of this class */
    private static MRUFilesOptions instance = new MRUFilesOptions();
    
    /** The maximum number of files kept */
    public final static int MAX_SIZE = 10;
    
    // Properties
    private final static String MRU_FILES_PROPERTY = "mru_files";
    private final static String FILE_PROPERTY_PREFIX = "file_";
    
    public static MRUFilesOptions getInstance() {
        return instance;
    }
    
    protected MRUFilesOptions() {
        nodeName = "mrufiles";
    }
    
    /**
     * Add a file to the list. The file goes to the top,
     * an existing entry of the same path is moved, the oldest file
     * is dropped when the list is full.
     * @param path the file path
     */
    public void addFile(String path) {
        if (path == null) {
            return;
        }
        
        List<String> files;
        synchronized (this) {
            files = getFiles();
            files.remove(path);
            files.add(0, path);
            while (files.size() > MAX_SIZE) {
                files.remove(files.size() - 1);
            }
            
            Preferences prefs = getPreferences();
            for (int i = 0; i < MAX_SIZE; i++) {
                if (i < files.size()) {
                    prefs.put(FILE_PROPERTY_PREFIX + i, files.get(i));
                } else {
                    prefs.remove(FILE_PROPERTY_PREFIX + i);
                }
            }
        }
        firePropertyChange(MRU_FILES_PROPERTY, null, files);
    }
    
    /**
     * Get the file list, the most recent first
     * @return a new list of the file paths
     */
    synchronized List<String> getFiles() {
        List<String> files = new ArrayList<>();
        Preferences prefs = getPreferences();
        for (int i = 0; i < MAX_SIZE; i++) {
            String path = prefs.get(FILE_PROPERTY_PREFIX + i, null);
            if ((path != null) && !files.contains(path)) {
                files.add(path);
            }
        }
        return files;
    }
}
