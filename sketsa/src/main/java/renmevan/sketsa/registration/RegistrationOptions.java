/*
 * Holds the registration data (name, serial number, build number and a stored start time) in the
 * "registration" preferences node. All of it is loaded once when the eager singleton is built, and
 * each change is written straight back. Each setter updates its field, then preferences, then
 * fires a property change whose old value is always null. updateMillis resets the stored time
 * whenever the build differs from the recorded one or the time is missing or in the future, and
 * then records the current build.
 */
package renmevan.sketsa.registration;

import java.util.prefs.Preferences;

import renmevan.sketsa.Application;
import renmevan.sketsa.options.AbstractOptions;

/**
 * This is the Registration option class
 */
public final class RegistrationOptions extends AbstractOptions {
    /** Unique instance of this class */
    private static RegistrationOptions instance =  new RegistrationOptions();
    
    public final static String UNREGISTERED_NAME = "Unregistered";
    
    // Properties
    private final static String REGISTRATION_NAME_PROPERTY = "registration_name";
    private final static String SERIAL_NUMBER_PROPERTY = "serial_number";
    private final static String BUILD_NUMBER_PROPERTY = "build_number";
    private final static String MILLIS_PROPERTY = "millis";
    
    private String name;
    private String serialNumber;
    private String buildNumber;
    private long millis;
    
    public static RegistrationOptions getInstance() {
        return instance;
    }
    
    protected RegistrationOptions() {
        nodeName = "registration";
        Preferences prefs = getPreferences();
        
        // load the options data
        name = prefs.get(REGISTRATION_NAME_PROPERTY, UNREGISTERED_NAME);
        serialNumber = prefs.get(SERIAL_NUMBER_PROPERTY, null);
        buildNumber = prefs.get(BUILD_NUMBER_PROPERTY, null);
        // The value -1 marks that no time has been stored; updateMillis treats any negative value
        // as missing.
        millis = prefs.getLong(MILLIS_PROPERTY, -1);
    }
    
    public void setRegistrationName(String name) {
        this.name = name;
        // Unlike the setters below, this has no null branch, and Preferences.put rejects a null
        // value, so callers pass a real name.
        getPreferences().put(REGISTRATION_NAME_PROPERTY, name);
        firePropertyChange(REGISTRATION_NAME_PROPERTY, null, name);
    }
    
    public String getRegistrationName() {
        return name;
    }
    
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        // Preferences does not accept null values, so a null clears the key
        if (serialNumber == null) {
            getPreferences().remove(SERIAL_NUMBER_PROPERTY);
        } else {
            getPreferences().put(SERIAL_NUMBER_PROPERTY, serialNumber);
        }
        firePropertyChange(SERIAL_NUMBER_PROPERTY, null, serialNumber);
    }

    public String getSerialNumber() {
        return serialNumber;
    }
        
    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
        // Handles null the same way as setSerialNumber, by removing the key.
        if (buildNumber == null) {
            getPreferences().remove(BUILD_NUMBER_PROPERTY);
        } else {
            getPreferences().put(BUILD_NUMBER_PROPERTY, buildNumber);
        }
        firePropertyChange(BUILD_NUMBER_PROPERTY, null, buildNumber);
    }
    
    public String getBuildNumber() {
        return buildNumber;
    }
    
    public long getMillis() {
        return millis;
    }
    
    public void updateMillis() {
        boolean update = false;
        // A stored build of null, meaning never set or cleared by unRegister, never matches, so
        // the time is reset.
        if (Application.getBuildNumber().equalsIgnoreCase(buildNumber) == false) {
            update = true;
        }
        // A time ahead of the clock, for example after the clock was set back, or the -1 default
        // also forces a reset.
        if (millis > System.currentTimeMillis() || millis < 0) {
            update = true;
        }
        
        if (update == true) {

            // On a first run millis goes from -1 to now, so elapsedDay starts at 0.
            millis = System.currentTimeMillis();
            getPreferences().putLong(MILLIS_PROPERTY, millis);
            // Recording the build here also fires a property change and stops the next call from
            // resetting again.
            setBuildNumber(Application.getBuildNumber());
        }
    }
    
}
