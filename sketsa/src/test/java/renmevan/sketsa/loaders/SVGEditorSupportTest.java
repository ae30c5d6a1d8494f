/*
 * Exercises opening, saving, reverting, closing and releasing SVG editor windows through the
 * loader's cookies, with dialogs answered by replies set up in advance. Each test writes its files
 * under a fresh directory, opens them into an editor, changes the rectangle's width on the event
 * thread with edit, then waits with until for the asynchronous result. Only then does it check the
 * document, the file on disk, the recent-files preferences and the dialogs shown. Replies are
 * queued in Dialogs.ANSWERS or set up with answer before the action that raises the prompt. The
 * counts of Dialogs.NOTIFIED are totals for the whole test, so they hold only if the list is empty
 * when the test begins.
 */
package renmevan.sketsa.loaders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.NbTestCase;
import org.openide.NotifyDescriptor;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;
import org.w3c.dom.Element;

import renmevan.sketsa.cookies.RevertCookie;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.options.MRUFilesOptions;

import static org.junit.Assert.*;
import static renmevan.sketsa.SketsaTestSupport.*;

public class SVGEditorSupportTest {
    /**
     * Set per test in setUp; the nanoTime suffix gives each test its own folder, so files from an
     * earlier test or run are not reused.
     */
    private File dir;

    @Before
    public void setUp() {
        renmevan.sketsa.SketsaTestSupport.setUp();
        dir = new File("target/SVGEditorSupportTest/" + System.nanoTime());
    }

    /**
     * Reads the i-th recent-files entry straight from the preferences under key file_<i>, or null
     * if there is none; index 0 is the most recently opened file, as openSvgSvgzAndNotSvg shows.
     */
    private static String mru(int i) {
        return MRUFilesOptions.getInstance().getPreferences().get("file_" + i, null);
    }

    /**
     * Looks up the element with id r in the editor's live canvas document, so the result reflects
     * changes made through the canvas.
     */
    private static Element rect(SVGEditorCookie ed) {
        return ed.getVectorCanvas().getSVGDocument().getElementById("r");
    }

    /** Sets the rect's width on the EDT and waits for the object to be modified */
    private static SVGDataObject edit(final SVGEditorCookie ed, final String width) throws Exception {
        // The attribute is changed on the event thread, and the call returns once that is done.
        edt(new Callable<Object>() {
            public Object call() {
                rect(ed).setAttribute("width", width);
                return null;
            }
        });
        SVGDataObject dob = ed.getSVGDataObject();
        // The modified flag is polled up to 100 times, 20 ms apart (about 2 s), because it is set
        // after the change. The event queue is then drained before the assertion.
        for (int i = 0; i < 100 && !dob.isModified(); i++) {
            Thread.sleep(20);
        }
        waitEDT();
        assertTrue(dob.isModified());
        return dob;
    }

    /**
     * Checks the condition every 50 ms, at most 200 times (about 10 s), then waits for the event
     * queue. It does not fail on timeout, so the caller's next assertion is what reports a
     * condition that never became true.
     */
    private static void until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 200 && !c.call(); i++) {
            Thread.sleep(50);
        }
        waitEDT();
    }

    @Test
    public void openSvgSvgzAndNotSvg() throws Exception {
        File a = write(dir, "a.svg", SIMPLE_SVG);
        SVGEditorCookie ed = open(a);
        assertTrue(ed.isOpened());
        // The window title is the bare file name.
        assertEquals("a.svg", ed.getVectorCanvasTopComponent().getDisplayName());
        assertEquals("50", rect(ed).getAttribute("width"));
        // A gzip-compressed copy with the .svgz extension checks that compressed files load into
        // the same kind of document.
        File z = new File(dir, "z.svgz");
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(z)), "UTF-8")) {
            w.write(SIMPLE_SVG);
        }
        ed = open(z);
        assertNotNull(ed.getVectorCanvas().getSVGDocument().getElementById("c"));
        // Opening z after a puts z first and a second in the recent-files list.
        assertEquals(z.getAbsolutePath(), mru(0));
        assertEquals(a.getAbsolutePath(), mru(1));
        // normalizeFile gives the absolute, normalized file that FileUtil.toFileObject expects.
        final DataObject bad = DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(
                write(dir, "bad.svg", "this is not svg"))));
        // The non-SVG file is opened through its plain OpenCookie. The failure is reported
        // asynchronously, so the test waits until a notification has been recorded.
        bad.getLookup().lookup(OpenCookie.class).open();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !Dialogs.NOTIFIED.isEmpty();
            }
        });
        // The parse failure surfaces as an error-type notification whose text mentions the prolog,
        // and no editor is left open for the file.
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, Dialogs.NOTIFIED.get(0).getMessageType());
        assertTrue(Dialogs.lastMessage().contains("prolog"));
        assertFalse(bad.getLookup().lookup(SVGEditorCookie.class).isOpened());
    }

    @Test
    public void saveAfterReminder() throws Exception {
        File a = write(dir, "a.svg", SIMPLE_SVG);
        final SVGDataObject dob = edit(open(a), "77");
        SaveCookie save = dob.getLookup().lookup(SaveCookie.class);
        // A reminder dialog is expected during the save; the returned DialogAnswer records whether
        // it was answered and with what title.
        DialogAnswer reminder = answer("Evaluate Software");
        save.save();
        // Saving ends asynchronously, and the cleared modified flag is what marks its end.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !dob.isModified();
            }
        });
        assertTrue(reminder.done);
        assertTrue(reminder.title.startsWith("Evaluate"));
        String text = new String(Files.readAllBytes(a.toPath()), "UTF-8");
        // The saved text starts with an XML declaration and holds the new width; the text itself
        // is the failure message.
        assertTrue(text, text.startsWith("<?xml") && text.contains("width=\"77\""));
        // Once nothing is left to save, the SaveCookie is gone from the lookup.
        assertNull(dob.getLookup().lookup(SaveCookie.class));
    }

    @Test
    public void revertNoThenYes() throws Exception {
        final SVGEditorCookie ed = open(write(dir, "a.svg", SIMPLE_SVG));
        SVGDataObject dob = edit(ed, "77");
        RevertCookie revert = dob.getLookup().lookup(RevertCookie.class);
        // NO on the revert prompt leaves the width at 77 and the object still modified.
        Dialogs.ANSWERS.add(NotifyDescriptor.NO_OPTION);
        revert.revert();
        waitEDT();
        assertEquals("77", rect(ed).getAttribute("width"));
        assertTrue(dob.isModified());
        // YES reloads the original width of 50 asynchronously and clears the modified flag; with
        // the earlier NO prompt that makes two notifications.
        Dialogs.ANSWERS.add(NotifyDescriptor.YES_OPTION);
        revert.revert();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "50".equals(rect(ed).getAttribute("width"));
            }
        });
        assertEquals("50", rect(ed).getAttribute("width"));
        assertFalse(dob.isModified());
        assertEquals(2, Dialogs.NOTIFIED.size());
    }

    @Test
    public void closeModifiedCancelThenNo() throws Exception {
        File a = write(dir, "a.svg", SIMPLE_SVG);
        SVGEditorCookie ed = open(a);
        edit(ed, "77");
        final TopComponent tc = ed.getVectorCanvasTopComponent();
        Callable<Boolean> close = new Callable<Boolean>() {
            public Boolean call() {
                return tc.close();
            }
        };
        // CANCEL on the save prompt makes close return false and keeps the window open. NO then
        // closes it without saving, so the file still holds SIMPLE_SVG unchanged.
        Dialogs.ANSWERS.add(NotifyDescriptor.CANCEL_OPTION);
        assertFalse(edt(close));
        assertTrue(tc.isOpened());
        Dialogs.ANSWERS.add(NotifyDescriptor.NO_OPTION);
        assertTrue(edt(close));
        assertFalse(tc.isOpened());
        assertEquals(2, Dialogs.NOTIFIED.size());
        assertEquals(SIMPLE_SVG, new String(Files.readAllBytes(a.toPath()), "UTF-8"));
    }

    /** Rule: a closed canvas window is let go, with its canvas and its document */
    @Test
    public void closedWindowIsReleased() throws Exception {
        // the popup folder stays in memory, as in the running platform
        FileObject popup = FileUtil.getConfigFile("Sketsa/Canvas/Popup");
        // Only a weak reference to the window is kept, so assertGC can show that nothing else
        // keeps the closed window reachable.
        final Reference<TopComponent> tc = new WeakReference<TopComponent>(
                open(write(dir, "a.svg", SIMPLE_SVG)).getVectorCanvasTopComponent());
        assertTrue(edt(() -> tc.get().close()));
        NbTestCase.assertGC("closed canvas window", tc);
        assertTrue(popup.isFolder());
    }
}
