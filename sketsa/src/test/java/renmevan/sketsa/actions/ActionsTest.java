/*
 * Drives the module's menu actions end to end against a real drawing, and checks what they change
 * on the canvas window, the document and the disk. Before each test, setUp writes SIMPLE_SVG to a
 * file named after that test. Tests that need a window open that file, and actions run on the
 * Swing thread. Dialogs that go through the DialogDisplayer are answered from the recording
 * Dialogs queue. Modal Swing dialogs and file choosers are found among the open windows and
 * answered from another thread, so the actions that show them are started with invokeLater.
 */
package renmevan.sketsa.actions;

import static org.junit.Assert.*;
import static renmevan.sketsa.SketsaTestSupport.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.swing.JSVGCanvas;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.loaders.DataObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.SystemAction;
import org.w3c.dom.Document;
import renmevan.sketsa.SketsaTestSupport;
import renmevan.sketsa.canvas.Ruler;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.tool.LineTool;
import renmevan.sketsa.canvas.tool.PenTool;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.tool.PreviewPane;

public class ActionsTest {
    @Rule public TestName name = new TestName();
    private File file;
    private SVGEditorCookie editor;

    @Before
    public void setUp() throws Exception {
        // Clears the descriptors and answers that an earlier test left in Dialogs, so that index 0
        // of NOTIFIED is this test's first dialog.
        SketsaTestSupport.setUp();
        // The file is written again for each test, so an edit made by an earlier test (such as the
        // width of 77 from the revert test) never reaches a later one.
        file = write(new File("target/actionstest"), name.getMethodName() + ".svg", SIMPLE_SVG);
    }

    private void open() throws Exception {
        editor = SketsaTestSupport.open(file);
        // Makes the canvas window the activated one, which is where the cookie actions run by
        // run() find their editor.
        edt(() -> { editor.getVectorCanvasTopComponent().requestActive(); return null; });
    }

    private void run(Class<? extends org.openide.util.actions.CookieAction> c) throws Exception {
        // Passing a null event is enough here, because the action works from the activated window
        // and not from the event.
        edt(() -> { SystemAction.get(c).actionPerformed(null); return null; });
    }

    /** View > Ruler shows and hides both rulers; the corner button cycles the unit */
    @Test
    public void testRulerShowsHidesAndCyclesUnits() throws Exception {
        open();
        // The first run shows the rulers and the second run, further down, hides them again.
        run(RulerAction.class);
        // This relies on the scroll pane being the first child of the canvas window.
        JScrollPane sp = (JScrollPane) editor.getVectorCanvasTopComponent().getComponent(0);
        Ruler h = (Ruler) sp.getColumnHeader().getView(), v = (Ruler) sp.getRowHeader().getView();
        JButton unit = (JButton) sp.getCorner(JScrollPane.UPPER_LEFT_CORNER);
        // The unit is checked before each click, so five checks show that four clicks go px, in,
        // cm, mm and back to px.
        String[] texts = { "px", "in", "cm", "mm", "px" };
        int[] units = { Ruler.PIXEL, Ruler.INCH, Ruler.CENTIMETER, Ruler.MILLIMETER, Ruler.PIXEL };
        for (int i = 0; i < 5; i++) {
            assertEquals(texts[i], unit.getText());
            assertEquals(units[i], h.getUnitType());
            assertEquals(units[i], v.getUnitType());
            edt(() -> { unit.doClick(); return null; });
        }
        // Once the rulers are hidden, the scroll pane has no column or row header left.
        run(RulerAction.class);
        assertNull(sp.getColumnHeader());
        assertNull(sp.getRowHeader());
    }

    /** The tool actions set the canvas tool */
    @Test
    public void testToolActionsSetTheCanvasTool() throws Exception {
        open();
        VectorCanvas canvas = editor.getVectorCanvas();
        run(LineToolAction.class);
        assertTrue(canvas.getTool() instanceof LineTool);
        run(PenToolAction.class);
        assertTrue(canvas.getTool() instanceof PenTool);
        run(SelectionToolAction.class);
        assertSame(canvas.getCanvasSelection().getSelectionTool(), canvas.getTool());
    }

    /** Revert, after a yes, reads the file again */
    @Test
    public void testRevertReadsTheFileAgain() throws Exception {
        open();
        write(file.getParentFile(), file.getName(), SIMPLE_SVG.replace("width=\"50\"", "width=\"77\""));
        // Queued before the action so that Dialogs.notify returns YES to the revert confirmation,
        // instead of its default OK.
        Dialogs.ANSWERS.add(NotifyDescriptor.YES_OPTION);
        run(RevertAction.class);
        // Polls for up to 200 × 50 ms, in case the reread finishes after the action returns.
        for (int i = 0; i < 200 && !"77".equals(width()); i++) {
            Thread.sleep(50);
        }
        assertTrue(Dialogs.NOTIFIED.get(0) instanceof NotifyDescriptor.Confirmation);
        assertEquals("77", width());
    }

    private String width() throws Exception {
        return edt(() -> editor.getVectorCanvas().getSVGDocument().getElementById("r").getAttribute("width"));
    }

    /** Preview shows a copy of the drawing */
    @Test
    public void testPreviewShowsACopy() throws Exception {
        open();
        Document[] shown = new Document[1];
        // Dialogs.notify returns at once, so the previewed document can only be captured while the
        // descriptor is shown. The one-element array lets the lambda store it.
        Dialogs.WHILE_SHOWN = d -> shown[0] = ((JSVGCanvas) ((PreviewPane) d.getMessage()).getComponent(0)).getSVGDocument();
        run(PreviewAction.class);
        assertTrue(Dialogs.NOTIFIED.get(0) instanceof DialogDescriptor);
        // The preview must hold a different Document instance that still has the rect "r", not the
        // canvas's own document.
        assertNotSame(editor.getVectorCanvas().getSVGDocument(), shown[0]);
        assertNotNull(shown[0].getElementById("r"));
    }

    /** Help > Register... shows the register window */
    @Test
    public void testRegisterShowsRegisterWindow() throws Exception {
        // The watcher thread starts before the action, because the register window is a modal
        // Swing dialog that the Dialogs recorder never sees.
        DialogAnswer a = answer("Cancel");
        // invokeLater keeps the test thread free while the modal dialog runs its own event loop.
        EventQueue.invokeLater(() -> SystemAction.get(RegisterAction.class).performAction());
        for (int i = 0; i < 200 && !a.done; i++) {
            Thread.sleep(50);
        }
        assertTrue(a.title, a.title.startsWith(ResourceBundle.getBundle(
                "renmevan.sketsa.registration.RegisterWindow").getString("title.text")));
    }

    /** The file chooser that shows */
    private static JFileChooser chooser() throws Exception {
        JFileChooser fc = null;
        for (int i = 0; i < 200 && fc == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                // A match is any showing JDialog whose content pane starts with a JFileChooser.
                // The last match found in a pass wins.
                Component c = w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane().getComponent(0) : null;
                fc = c instanceof JFileChooser ? (JFileChooser) c : fc;
            }
        }
        // This is null if no chooser showed within about 10 s.
        return fc;
    }

    /** The file chosen in Open File... opens in a canvas window */
    @Test
    public void testOpenFileOpensTheChosenFile() throws Exception {
        // The action is started with invokeLater because the chooser is modal. Waiting on it from
        // this thread would block until it closes.
        EventQueue.invokeLater(() -> SystemAction.get(OpenFileAction.class).performAction());
        JFileChooser chooser = chooser();
        edt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
        // Looks up the same data object the chooser opened, through the file, because the action
        // returns nothing to the test.
        editor = DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(file))).getLookup().lookup(SVGEditorCookie.class);
        for (int i = 0; i < 200 && !(editor.isOpened() && editor.getVectorCanvas().getSVGDocument() != null); i++) {
            Thread.sleep(50);
        }
        assertTrue(editor.getVectorCanvasTopComponent().getDisplayName().contains(file.getName()));
        assertNotNull(editor.getVectorCanvas().getSVGDocument().getElementById("c"));
    }

    /** Saves As through the action after the reminder, choosing the name and the filter in the chooser */
    private void saveAs(String name, int filter) throws Exception {
        // The reminder dialog shows before the chooser. Its "Evaluate Software" button is pressed
        // to go on.
        DialogAnswer reminder = answer("Evaluate Software");
        EventQueue.invokeLater(() -> SystemAction.get(SaveAsAction.class).actionPerformed(null));
        JFileChooser fc = chooser();
        // A chooser can only show once the reminder has been dismissed, so reaching here means the
        // watcher answered it.
        assertTrue(reminder.done);
        // The filter is picked by its index in the chooser's list. The name is given without an
        // extension, so the extension must come from the filter.
        edt(() -> { fc.setFileFilter(fc.getChoosableFileFilters()[filter]);
            fc.setSelectedFile(new File(file.getParentFile(), name)); fc.approveSelection(); return null; });
        // Lets any work queued by the approval run before the test goes on.
        waitEDT();
    }

    /**
     * Save As... shows the reminder, then writes .svgz as gzip under the name chosen with the
     * SVG Compressed filter, and the window follows the new file; a drawing open in another window is not written over
     */
    @Test
    public void testSaveAsWritesTheNewFileAndFollowsIt() throws Exception {
        File other = write(file.getParentFile(), "other.svg", SIMPLE_SVG);
        // Opened first, so that other.svg is open in its own window while the test file's window
        // is opened last.
        SketsaTestSupport.open(other);
        open();
        File svgz = new File(file.getParentFile(), "c2.svgz");
        // Deleted so that the gzip file read below is the one written by this run.
        svgz.delete();
        // "c2" with filter 2 must end up as c2.svgz.
        saveAs("c2", 2);
        for (int i = 0; i < 200 && !editor.getVectorCanvasTopComponent().getDisplayName().equals("c2.svgz"); i++) {
            Thread.sleep(50);
        }
        assertEquals("c2.svgz", editor.getVectorCanvasTopComponent().getDisplayName());
        Document saved = new SAXSVGDocumentFactory(null).createDocument(svgz.toURI().toString(),
                new GZIPInputStream(new FileInputStream(svgz)));
        assertNotNull(saved.getElementById("c"));
        assertEquals("c2.svgz", editor.getSVGDataObject().getPrimaryFile().getNameExt());
        // Saving onto a file that is open in another window must show the message and leave that
        // file alone.
        saveAs("other.svg", 1);
        assertTrue(Dialogs.lastMessage(), Dialogs.lastMessage().startsWith("other.svg is open in the editor."));
        // The bytes on disk are still exactly SIMPLE_SVG, so nothing was written over other.svg.
        assertEquals(SIMPLE_SVG, new String(Files.readAllBytes(other.toPath()), "UTF-8"));
    }
}
