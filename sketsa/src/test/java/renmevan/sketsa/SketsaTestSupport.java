package renmevan.sketsa;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.netbeans.junit.MockServices;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataObject;

import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.loaders.SVGDataObject;

/**
 * What the tests share: the module's layer and a recording DialogDisplayer
 * in the default lookup, files opened as the platform opens them, work on
 * the Swing thread and answers to the modal Swing dialogs of the module.
 */
public final class SketsaTestSupport {

    /**
     * The viewBox is twice the width and height, so user units scale by 0.5: the rect at x=10,
     * width 50 draws at 5 px with a width of 25 px.
     */
    public static final String SIMPLE_SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" "
            + "width=\"200\" height=\"100\" viewBox=\"0 0 400 200\">\n"
            + "  <rect id=\"r\" x=\"10\" y=\"10\" width=\"50\" height=\"40\" fill=\"red\"/>\n"
            + "  <circle id=\"c\" cx=\"300\" cy=\"100\" r=\"20\" fill=\"blue\"/>\n"
            + "</svg>\n";

    private SketsaTestSupport() {
    }

    /** Puts the module's layer and the recording DialogDisplayer in the default lookup. */
    public static void setUp() {
        // The recording lists are static, so they are cleared for each test.
        MockServices.setServices(Layer.class, Dialogs.class);
        Dialogs.clear();
    }

    /** Writes text into a new file under the given folder */
    public static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            w.write(text);
        }
        return file;
    }

    /** Opens the file as File > Open File... does, and waits for its canvas window */
    public static SVGEditorCookie open(File file) throws Exception {
        // FileUtil.toFileObject needs a normalized file.
        final DataObject dob = DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(file)));
        if (!(dob instanceof SVGDataObject)) {
            throw new AssertionError("not an SVGDataObject: " + dob);
        }
        final SVGEditorCookie editor = dob.getLookup().lookup(SVGEditorCookie.class);
        edt(new Callable<Object>() {
            public Object call() {
                dob.getLookup().lookup(org.openide.cookies.OpenCookie.class).open();
                return null;
            }
        });
        // Polls up to 200 times 50 ms (about 10 s) and returns the editor even if it never opened;
        // waitEDT then runs what the opening queued.
        for (int i = 0; i < 200 && !(editor.isOpened() && editor.getSVGDataObject() != null
                && editor.getVectorCanvas().getSVGDocument() != null); i++) {
            Thread.sleep(50);
        }
        waitEDT();
        return editor;
    }

    /** Runs the call on the Swing thread and gives its result */
    public static <T> T edt(final Callable<T> call) throws Exception {
        // Exceptions from the call are caught on the Swing thread and rethrown on the caller's;
        // other Throwables come out of invokeAndWait as InvocationTargetException.
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(call.call());
                } catch (Exception ex) {
                    error.set(ex);
                }
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Waits until the Swing thread has run what is queued now */
    public static void waitEDT() throws Exception {
        // The event queue runs in order, so this returns once everything queued before it has run.
        // Must not be called on the Swing thread.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Answers the next modal Swing dialog that shows: records its texts
     * and presses the button with the given text (a JOptionPane's value
     * is set instead when no button is named).
     */
    public static DialogAnswer answer(final String buttonText) {
        final DialogAnswer answer = new DialogAnswer();
        // The watcher must start before the code that opens the dialog, since a modal dialog
        // blocks its caller. It polls every 50 ms up to 400 times (about 20 s), answers only the
        // first unseen showing modal dialog, then ends; as a daemon it never keeps the JVM alive.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 400; i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    for (final Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()
                                && !answer.seen.contains(w)) {
                            answer.seen.add(w);
                            // Reading components and clicking are done on the Swing thread, which
                            // keeps dispatching events while a modal dialog is showing.
                            EventQueue.invokeLater(new Runnable() {
                                public void run() {
                                    answer.title = ((Dialog) w).getTitle();
                                    collectText(w, answer.texts);
                                    AbstractButton button = findButton(w, buttonText);
                                    if (button != null) {
                                        button.doClick();
                                    } else {
                                        // With no matching button, or no button text, the dialog
                                        // is just hidden.
                                        w.setVisible(false);
                                    }
                                    // Written last, after title and texts, so a test that sees
                                    // done also sees what was recorded.
                                    answer.done = true;
                                }
                            });
                            return;
                        }
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return answer;
    }

    private static void collectText(Component c, List<String> texts) {
        if (c instanceof JLabel) {
            texts.add(((JLabel) c).getText());
        } else if (c instanceof JOptionPane) {
            // String.valueOf records a non-String message by its toString and null as "null".
            texts.add(String.valueOf(((JOptionPane) c).getMessage()));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collectText(child, texts);
            }
        }
    }

    /** The button of the container whose text is the given one */
    public static AbstractButton findButton(Component c, String text) {
        if (text == null) {
            return null;
        }
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton b = findButton(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** What a modal dialog showed */
    public static final class DialogAnswer {
        public volatile String title;
        public final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
        public volatile boolean done;
        /**
         * Only the watcher thread uses this list.
         */
        final List<Window> seen = new ArrayList<Window>();
    }

    /** Adds the module's layer to the system filesystem, as the module system does */
    public static final class Layer extends Repository.LayerProvider {
        @Override
        protected void registerLayers(Collection<? super URL> context) {
            context.add(SketsaTestSupport.class.getResource("/renmevan/sketsa/layer.xml"));
        }
    }

    /** Records each descriptor and answers with the queued values (else OK) */
    public static final class Dialogs extends DialogDisplayer {
        public static final List<NotifyDescriptor> NOTIFIED =
                Collections.synchronizedList(new ArrayList<NotifyDescriptor>());
        public static final List<Object> ANSWERS = Collections.synchronizedList(new LinkedList<Object>());
        /** Called with each descriptor while it shows, before it is answered (e.g. to look at its panel) */
        public static volatile java.util.function.Consumer<NotifyDescriptor> WHILE_SHOWN;

        public static void clear() {
            NOTIFIED.clear();
            ANSWERS.clear();
            WHILE_SHOWN = null;
        }

        /** The message of the last notified descriptor */
        public static String lastMessage() {
            // Null when nothing has been notified.
            return NOTIFIED.isEmpty() ? null : String.valueOf(NOTIFIED.get(NOTIFIED.size() - 1).getMessage());
        }

        @Override
        public Object notify(NotifyDescriptor descriptor) {
            NOTIFIED.add(descriptor);
            if (WHILE_SHOWN != null) {
                WHILE_SHOWN.accept(descriptor);
            }
            // Queued answers are used first in, first out, one per notify, and OK when none is
            // left; a String given to an InputLine becomes its input text and the answer is OK.
            Object value = ANSWERS.isEmpty() ? NotifyDescriptor.OK_OPTION : ANSWERS.remove(0);
            if (descriptor instanceof NotifyDescriptor.InputLine && value instanceof String) {
                ((NotifyDescriptor.InputLine) descriptor).setInputText((String) value);
                value = NotifyDescriptor.OK_OPTION;
            }
            descriptor.setValue(value);
            return value;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            // The descriptor is recorded, but the returned dialog is neither shown nor answered
            // here; the message must be a Component.
            NOTIFIED.add(descriptor);
            JDialog dialog = new JDialog();
            dialog.getContentPane().add((Component) descriptor.getMessage());
            return dialog;
        }
    }
}
