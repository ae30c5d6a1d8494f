/*
 * Decides whether the product is registered by checking the serial number stored in
 * RegistrationOptions, and drives what an unregistered copy shows: a corner image, a reminder
 * dialog and, on beta builds, a beta notice. One shared instance is created lazily. Its
 * constructor validates the saved serial and, when that fails, refreshes the stored start time and
 * loads the image. register and unRegister write name, serial and build number through
 * RegistrationOptions and set the in-memory flag that painting and the reminder read. elapsedDay
 * turns the stored start time into whole days.
 */
package renmevan.sketsa.registration;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

import renmevan.sketsa.Application;

/**
 * The registration manager
 */
public final class RegistrationManager {
    /** Unique instance of this class */
    private static RegistrationManager instance;
    
    private boolean registered = false;
    
    private Image unregisteredImage;
    
    /**
     * Synchronized so that two threads cannot both see a null instance and each build one, which
     * would read preferences twice.
     */
    public synchronized static RegistrationManager getInstance() {
        if (instance == null) {
            instance = new RegistrationManager();
        }
        return instance;
    }
        
    /** Private constructor */
    private RegistrationManager() {
        RegistrationOptions opts = RegistrationOptions.getInstance();
        // The registered state comes only from the serial saved in preferences, checked locally
        // with verify.
        registered = isValid(opts.getSerialNumber());
        if (registered == false) {
            try {
                // Failures while refreshing the stored time are swallowed so that construction
                // still succeeds.
                opts.updateMillis();
            } catch (Exception ex) {
                // ignore
            }
            try {
                // If the resource is missing or unreadable, the image stays null and
                // paintUnregisteredImage draws nothing.
                unregisteredImage = ImageIO.read(getClass().getResource("/renmevan/sketsa/registration/unregistered.png"));
            } catch (Exception ex) {
                unregisteredImage = null;
            }
        }
    }
    
    private boolean isValid(String serialNo) {
        boolean valid = false;
        try {
            // Any exception from verify counts as an invalid serial, so callers only ever get true
            // or false.
            valid = verify(serialNo);
        } catch(Exception ex) {
            // ignore invalid serial number
            valid = false;
        }
        return valid;
    }
    
    /** Verify a 29 character serialNo: the first group is a checksum
     *  computed from the MD5 hash of the remaining groups.
     */
    private static boolean verify(String serialNo) {
        if (serialNo == null) {
            return false;
        }
        
        // The length must be exactly 29 characters, and case does not matter because the text is
        // upper-cased next.
        if (serialNo.length() != 29) {
            return false;
        }
        
        // The first dash-separated group is the checksum, and the rest are joined without dashes;
        // a serial with no dash leaves info empty and is rejected below.
        String strs[] = serialNo.toUpperCase().split("[-]");
        // get the check sum string
        String checksum = strs[0];
        // this is the info 
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < strs.length; i++) {
            sb.append(strs[i]);
        }
        String info = sb.toString();
        
        // After the dashes and the checksum group are removed, at least 20 characters must remain.
        if (info.length() < 20) {
            return false;
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // The fixed suffix is hashed together with the info, so the checksum depends on both;
            // getBytes uses the platform default charset.
            String tInfo = info + "SKETSA-5"; // add this extra hash
            md.update(tInfo.getBytes());
        } catch (Exception ex) {
            return false;
        }
        
        byte[] hash = md.digest();
        int sum = 0;
        for (int i = 0; i < hash.length; i++) {
            // Each signed byte in the range -128..127 is shifted to -1..254, so for the 16 MD5
            // bytes the sum lies between -16 and 4064.
            sum += (hash[i] + 127);
        }
        String tmp = Integer.toString(sum);
        // Pads to four digits, for example a sum of 812 becomes "0812", which must equal the first
        // group.
        while(tmp.length() < 4) {
            // prepend zero
            tmp = "0" + tmp;
        }
        
        if (tmp.equalsIgnoreCase(checksum) == false) {
            return false;
        }
        
        return true;
    }
    
    /** Register the serial no
     *  return false if not valid
     */
    public boolean register(String name, String serialNo) {
        // An invalid serial leaves both the stored and the in-memory state unchanged.
        if (isValid(serialNo) == false) {
            return false;
        }
        RegistrationOptions opts = RegistrationOptions.getInstance();
        opts.setRegistrationName(name);
        opts.setSerialNumber(serialNo);
        // Storing the current build means updateMillis will not reset the start time for this
        // build.
        opts.setBuildNumber(Application.getBuildNumber());
        // Once cleared, the image is not reloaded by unRegister, so it stays hidden until a new
        // instance is built.
        unregisteredImage = null; // no need to show this
        registered = true;
        return true;
    }
    
    /** unregister
     */
    public void unRegister() {
        RegistrationOptions opts = RegistrationOptions.getInstance();
        opts.setRegistrationName(RegistrationOptions.UNREGISTERED_NAME);
        opts.setSerialNumber(null);
        opts.setBuildNumber(null);
        // The stored start time is left as it is.
        registered = false;
    }
    
    public void paintUnregisteredImage(Component component, Graphics g) {
        if (registered == true) {
            return;
        }
        
        if (unregisteredImage == null) {
            return;
        }
        // Drawn at offset (2, 2), with the component as the image observer.
        g.drawImage(unregisteredImage, 2, 2, component);
    }
    
    /** showReminder dialog */
    public void showReminder(Frame frame) {
        // do not show this notice for beta release
        if (Application.isBeta()) {
            return;
        }
        // do not show the dialog if already registered
        if (registered == true) {
            return;
        }
        
        ReminderDialog dialog = new ReminderDialog(frame, true);
        dialog.pack();
        // Packed first so that centring on the frame uses the dialog's final size.
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }
    
    /** get for how long the app running */
    int elapsedDay() {
        int elapsed = 0;
        RegistrationOptions opts = RegistrationOptions.getInstance();
        long millis = opts.getMillis();
        long now = System.currentTimeMillis();
        // Integer division truncates, so 36 hours gives 1; if millis is still the default -1, the
        // result counts days since the epoch.
        elapsed = (int)((now - millis) / (1000 * 60 * 60 * 24));
        return elapsed;
    }

    public void showBetaNotice(Frame frame) {
        // Only beta builds show this notice.
        if (Application.isBeta() == false) {
            return;
        }
        BetaVersionPane.showDialog(frame);
    }
    
}
