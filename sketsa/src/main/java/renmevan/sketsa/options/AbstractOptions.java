package renmevan.sketsa.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

/**
 * Base class for the options. Each option class keeps its values
 * in its own node of the module preferences, subclass must set
 * the node name before calling getPreferences.
 */
public abstract class AbstractOptions {
    /** The preferences node name, set by the subclass */
    protected String nodeName;
    
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    
    /**
     * Get the preferences node of this option
     * @return the Preferences
     */
    public Preferences getPreferences() {
        return NbPreferences.forModule(AbstractOptions.class).node(nodeName);
    }
    
    /**
     * Adds a PropertyChangeListener
     * @param listener the PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
    
    /**
     * Removes a PropertyChangeListener
     * @param listener the PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
    
    /**
     * Notify the listeners that a property has changed
     * @param propertyName the property name
     * @param oldValue the old value
     * @param newValue the new value
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
