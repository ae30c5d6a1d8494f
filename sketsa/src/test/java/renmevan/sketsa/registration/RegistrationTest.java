/*
 * Drives the registration window and the reminder dialog, and reads back the messages they show
 * through DialogAnswer. register clicks the Register button from the event queue, polls until the
 * prepared OK reply has been used, and returns the texts of that message. Those texts are matched
 * against the window's resource-bundle strings, so the checks follow the bundle rather than fixed
 * wording. The reminder test calls showReminder from the event queue and checks that it returns
 * once answered, leaving the dialog hidden.
 */
package renmevan.sketsa.registration;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;
import static renmevan.sketsa.SketsaTestSupport.*;

public class RegistrationTest {

    @Before
    public void setUp() {
        renmevan.sketsa.SketsaTestSupport.setUp();
    }

    /**
     * Collects text fields depth first in component order; a JTextField's own children are not
     * searched. The tests use index 0 for the name and index 1 for the serial number.
     */
    private static void fields(Component c, List<JTextField> out) {
        if (c instanceof JTextField) {
            out.add((JTextField) c);
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                fields(child, out);
            }
        }
    }

    private static List<String> register(final RegisterWindow w) throws Exception {
        DialogAnswer a = answer("OK");
        // The click is posted with invokeLater, so the test thread stays free to poll while the
        // message dialog is up.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                findButton(w, "Register").doClick();
            }
        });
        // Up to 200 polls, 50 ms apart, wait until the reply has been used; the event queue is
        // then drained before the texts are read.
        for (int i = 0; i < 200 && !a.done; i++) {
            Thread.sleep(50);
        }
        waitEDT();
        return a.texts;
    }

    @Test
    public void registerRefusesEmptyAndInvalid() throws Exception {
        ResourceBundle b = ResourceBundle.getBundle("renmevan.sketsa.registration.RegisterWindow");
        final RegisterWindow w = edt(new Callable<RegisterWindow>() {
            public RegisterWindow call() {
                // The window is built on the event thread with no owner frame.
                return new RegisterWindow((Frame) null, false);
            }
        });
        final List<JTextField> f = new ArrayList<JTextField>();
        fields(w, f);
        // A name with an empty serial is refused as empty.
        f.get(0).setText("Tester");
        assertTrue(register(w).contains(b.getString("message.empty.text")));
        // A name made only of a space, with a serial filled in, is still refused as empty.
        f.get(0).setText(" ");
        f.get(1).setText("12345-ABCDE-ABCDE-ABCDE-ABCDE");
        assertTrue(register(w).contains(b.getString("message.empty.text")));
        // With both fields filled, the serial is checked and refused as invalid. No serial is
        // stored, and the window does not count as registered.
        f.get(0).setText("Tester");
        assertTrue(register(w).contains(b.getString("message.invalidSerialNo.text")));
        assertFalse(w.isRegistered());
        assertNull(RegistrationOptions.getInstance().getSerialNumber());
    }

    @Test
    public void reminderEvaluateCloses() throws Exception {
        DialogAnswer a = answer("Evaluate Software");
        final AtomicBoolean returned = new AtomicBoolean();
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Runs on the event thread with no owner; the flag is set only after showReminder
                // returns.
                RegistrationManager.getInstance().showReminder(null);
                returned.set(true);
            }
        });
        // The wait times out after about 10 s, and the next assertion then fails.
        for (int i = 0; i < 200 && !returned.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(returned.get());
        assertTrue(a.title.startsWith("Evaluate"));
        assertTrue(a.texts.contains("THANK YOU FOR TRYING SKETSA"));
        // Any ReminderDialog still in the window list must be hidden, yet still hold its
        // serial-entry and purchase buttons.
        for (Window w : Window.getWindows()) {
            if (w instanceof ReminderDialog) {
                assertFalse(w.isShowing());
                assertNotNull(findButton(w, "Enter Serial Number"));
                assertNotNull(findButton(w, "Buy Now!"));
            }
        }
    }
}
