package renmevan.sketsa;

import org.openide.util.NbBundle;

/**
 * Application wide information: the name, version and build of Sketsa,
 * and access to the module's resource bundle.
 */
public final class Application {
    /** The application name */
    private static final String NAME = "Sketsa";
    /** The application version */
    private static final String VERSION = "5.4";
    /** The build number of this release */
    private static final String BUILD_NUMBER = "5.4.0-540";
    
    /** never try to instantiate this class */
    private Application() {
        throw new Error("Application is a utility class for static methods");
    }
    
    /**
     * Get the application name and version, eg: Sketsa 5.4
     * @return the full name
     */
    public static String getFullName() {
        return NAME + " " + VERSION;
    }
    
    /**
     * Get the build number of this release
     * @return the build number
     */
    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }
    
    /**
     * Is this a beta release. This is a release, so always false.
     * @return false
     */
    public static boolean isBeta() {
        return false;
    }
    
    /**
     * Get a message from the application resource bundle
     * (renmevan/sketsa/Bundle.properties)
     * @param key the message key
     * @return the message
     */
    public static String getMessage(String key) {
        return NbBundle.getMessage(Application.class, key);
    }
}
