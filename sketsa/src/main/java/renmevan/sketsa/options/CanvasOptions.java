package renmevan.sketsa.options;

/**
 * The canvas options
 */
public final class CanvasOptions extends AbstractOptions {
    /** Unique instance of this class */
    private static CanvasOptions instance = new CanvasOptions();
    
    /** The default handle size in pixels */
    public final static int DEFAULT_HANDLE_SIZE = 6;
    
    // Properties
    private final static String HANDLE_SIZE_PROPERTY = "handle_size";
    
    public static CanvasOptions getInstance() {
        return instance;
    }
    
    protected CanvasOptions() {
        nodeName = "canvas";
    }
    
    /**
     * Get the size of a handle square
     * @return the handle size in pixels
     */
    public int getHandleSize() {
        return getPreferences().getInt(HANDLE_SIZE_PROPERTY, DEFAULT_HANDLE_SIZE);
    }
}
