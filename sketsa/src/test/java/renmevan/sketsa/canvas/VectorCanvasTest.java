/*
 * Checks the vector canvas of an opened drawing through synthetic mouse events and its action map:
 * zoom, line and pen drawing, selection, clipboard and undo. The setUp method opens a fresh copy
 * of SIMPLE_SVG and keeps its window, canvas and document. The test bodies run inside edt, because
 * event dispatch and DOM access happen on the Swing thread. The drawing is 200×100 px over a
 * 400×200 viewBox, so at zoom 1 one pixel is two document units. The mouse coordinates below are
 * chosen from that scale.
 */
package renmevan.sketsa.canvas;

import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.Assert.*;
import static renmevan.sketsa.SketsaTestSupport.edt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import javax.swing.JComboBox;
import org.junit.Before;
import org.junit.Test;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.awt.UndoRedo;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;
import renmevan.sketsa.SketsaTestSupport;
import renmevan.sketsa.canvas.tool.LineTool;
import renmevan.sketsa.canvas.tool.PenTool;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;
import renmevan.swing.statusbar.StatusBar;

public class VectorCanvasTest {

    /**
     * This counter is static, so each test in the run gets a new name (d0.svg, d1.svg, …).
     * DataObject.find would give back the same object, and the window an earlier test changed, for
     * a file name that was used before.
     */
    private static int files;
    private CanvasTopComponent tc;
    private VectorCanvas canvas;
    private SVGDocument doc;

    @Before
    public void setUp() throws Exception {
        SketsaTestSupport.setUp();
        File file = SketsaTestSupport.write(new File("target/VectorCanvasTest"), "d" + files++ + ".svg",
                SketsaTestSupport.SIMPLE_SVG);
        tc = SketsaTestSupport.open(file).getVectorCanvasTopComponent();
        canvas = tc.getVectorCanvas();
        doc = canvas.getSVGDocument();
    }

    /**
     * A press with no movement sends no drag event, which the tools treat as a plain click. The
     * release carries no button mask, as AWT reports a release.
     */
    private void mouse(int x0, int y0, int x1, int y1, int mods) {
        event(MouseEvent.MOUSE_PRESSED, x0, y0, BUTTON1_DOWN_MASK | mods);
        if (x0 != x1 || y0 != y1) {
            event(MouseEvent.MOUSE_DRAGGED, x1, y1, BUTTON1_DOWN_MASK | mods);
        }
        event(MouseEvent.MOUSE_RELEASED, x1, y1, mods);
    }

    private void event(int id, int x, int y, int mods) {
        // dispatchEvent delivers the event synchronously, so the document has already changed when
        // the call returns.
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), mods, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    /**
     * Searches the components depth first and returns the first match in child order, or null.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Element last() {
        // Only valid after a shape is drawn, because new shapes are appended to the root. Before
        // that, the last child is the whitespace text node in front of </svg>.
        return (Element) doc.getRootElement().getLastChild();
    }

    private static String coords(Element e, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            // Each attribute is rounded to a whole number, so 20.0000001 and 19.9999 both read as
            // 20.
            sb.append(sb.length() > 0 ? " " : "").append(Math.round(Double.parseDouble(e.getAttribute(name))));
        }
        return sb.toString();
    }

    private String xml() throws Exception {
        StringWriter w = new StringWriter();
        // The serialized text is compared with equals in the undo test, so any difference in the
        // DOM shows up.
        org.apache.batik.dom.util.DOMUtilities.writeNode(doc.getDocumentElement(), w);
        return w.toString();
    }

    private void act(Class<? extends CallbackSystemAction> type) {
        // Calls the ActionMap entry that the canvas registers under the global action's key, the
        // same entry that the menu's Cut, Copy, Paste and Delete reach.
        canvas.getActionMap().get(SystemAction.get(type).getActionMapKey()).actionPerformed(null);
    }

    /** The zoom combo takes "250%" and "50", refuses "abc" and "0" with the message. */
    @Test
    public void zoomComboSetsZoomAndRefusesBadValues() throws Exception {
        edt(() -> {
            JComboBox<?> combo = find(tc, JComboBox.class);
            // 250% gives a zoom of 2.5, and 200×100 × 2.5 gives a preferred size of 500×250.
            combo.setSelectedItem("250%");
            assertEquals(2.5, canvas.getZoomFactor(), 1e-9);
            assertEquals(new Dimension(500, 250), canvas.getPreferredSize());
            // A value without a percent sign is still read as a percentage: 50 gives 0.5 and a
            // size of 100×50.
            combo.setSelectedItem("50");
            assertEquals(new Dimension(100, 50), canvas.getPreferredSize());
            combo.setSelectedItem("abc");
            combo.setSelectedItem("0");
            // Both bad values leave the zoom at the last good one, 0.5. Each one shows a single
            // notice.
            assertEquals(0.5, canvas.getZoomFactor(), 1e-9);
            assertEquals(2, SketsaTestSupport.Dialogs.NOTIFIED.size());
            assertEquals(NbBundle.getMessage(CanvasTopComponent.class, "MSG_InvalidZoomValue.Text"),
                    SketsaTestSupport.Dialogs.lastMessage());
            return null;
        });
    }

    /** A drag at 300% (1.5 px per unit) draws a selected black line in document coordinates. */
    @Test
    public void lineToolDrawsSelectedLineInDocumentCoordinates() throws Exception {
        edt(() -> {
            // At zoom 3, one pixel is 2/3 of a unit, or 1.5 px per unit: 30,45 maps to 20,30 and
            // 180,105 maps to 120,70.
            canvas.setZoomFactor(3);
            canvas.setTool(new LineTool());
            assertEquals("Click and drag to draw Line", find(tc, StatusBar.class).getItem(1).getText());
            // A click without a drag must not create a zero-length line.
            mouse(30, 45, 30, 45, 0);
            assertEquals(0, doc.getElementsByTagName("line").getLength());
            mouse(30, 45, 180, 105, 0);
            Element line = last();
            assertEquals("line", line.getLocalName());
            assertEquals("20 30 120 70", coords(line, "x1", "y1", "x2", "y2"));
            assertTrue(line.getAttribute("style").matches("stroke: rgb\\(0, 0, 0\\);\\s+fill: none;\\s+"));
            // Afterwards the new line is the only selected element.
            assertEquals(Collections.singletonList(line), canvas.getCanvasSelection().getSelectionList());
            return null;
        });
    }

    /** Rule: with Shift the line goes to the nearest 45° step. */
    @Test
    public void shiftKeepsLineTo45DegreeSteps() throws Exception {
        edt(() -> {
            canvas.setTool(new LineTool());
            // At zoom 1 the points map to 20,20 and 220,180. The 38.7° slope snaps to 45°, so the
            // end point becomes 220,220.
            mouse(10, 10, 110, 90, SHIFT_DOWN_MASK);
            assertEquals("20 20 220 220", coords(last(), "x1", "y1", "x2", "y2"));
            // A drag of 200,40 units (11.3°) snaps to 0°, so the line ends at 220,20.
            mouse(10, 10, 110, 30, SHIFT_DOWN_MASK);
            assertEquals("20 20 220 20", coords(last(), "x1", "y1", "x2", "y2"));
            return null;
        });
    }

    /** Press-drag-release per point gives M then C; releasing on the first point adds Z and ends the path. */
    @Test
    public void penToolDrawsCurvesAndClosesOnFirstPoint() throws Exception {
        edt(() -> {
            canvas.setTool(new PenTool());
            mouse(10, 10, 10, 10, 0);
            // Pressing at 100,10 sets the anchor at 200,20. Dragging to 100,60 pulls out a control
            // handle, which turns the segment into a C curve.
            mouse(100, 10, 100, 60, 0);
            Element path = last();
            assertEquals("path", path.getLocalName());
            assertTrue(path.getAttribute("d"), path.getAttribute("d").matches("M 20.0 20.0 C [-0-9. ]+ 200.0 20.0"));
            // A click on the first anchor (20,20) closes the path with Z.
            mouse(10, 10, 10, 10, 0);
            assertTrue(path.getAttribute("d"), path.getAttribute("d").matches("M [^A-Z]+ C [^A-Z]+ C [-0-9. ]+ 20.0 20.0 [zZ]"));
            // the closed curve is done: the next press starts a new path
            String closed = path.getAttribute("d");
            // A further drag must leave the closed path's data unchanged, and start a new last
            // element instead.
            mouse(50, 50, 60, 60, 0);
            assertEquals(closed, path.getAttribute("d"));
            assertNotSame(path, last());
            return null;
        });
    }

    /** Click selects, Shift+click adds, empty clears; a drag is one undoable Move. */
    @Test
    public void selectionToolSelectsAndMoves() throws Exception {
        edt(() -> {
            Element r = doc.getElementById("r");
            // 15,15 maps to 30,30, which lies inside the rect (x 10–60, y 10–50).
            mouse(15, 15, 15, 15, 0);
            assertEquals(Arrays.asList(r), canvas.getCanvasSelection().getSelectionList());
            // 150,50 maps to 300,100, the centre of the circle. With Shift it is added after r.
            mouse(150, 50, 150, 50, SHIFT_DOWN_MASK);
            assertEquals(Arrays.asList(r, doc.getElementById("c")), canvas.getCanvasSelection().getSelectionList());
            // 100,80 maps to 200,160, where nothing is drawn, so the selection is cleared.
            mouse(100, 80, 100, 80, 0);
            assertTrue(canvas.getCanvasSelection().isEmpty());
            // A drag of 20,10 px is 40,20 units. One undo of "Move" must remove the whole
            // translate.
            mouse(15, 15, 35, 25, 0);
            assertEquals("translate(40,20)", r.getAttribute("transform"));
            UndoRedo undoRedo = tc.getUndoRedo();
            assertEquals("Move", undoRedo.getUndoPresentationName());
            undoRedo.undo();
            assertEquals("", r.getAttribute("transform"));
            return null;
        });
    }

    /** Cut removes the selected rect, paste brings it back selected, copy-paste adds a copy, delete removes it. */
    @Test
    public void cutCopyPasteDeleteThroughActionMap() throws Exception {
        edt(() -> {
            canvas.getCanvasSelection().setSelectionList(Arrays.asList(doc.getElementById("r")));
            act(CutAction.class);
            assertNull(doc.getElementById("r"));
            assertTrue(canvas.getCanvasSelection().isEmpty());
            // The rect comes back with its id and width, and it is selected.
            act(PasteAction.class);
            Element r = doc.getElementById("r");
            assertEquals(Arrays.asList(r), canvas.getCanvasSelection().getSelectionList());
            assertEquals("50", r.getAttribute("width"));
            act(CopyAction.class);
            // A second paste of the same clipboard must add a new element, and that copy becomes
            // the selection.
            act(PasteAction.class);
            Element copy = canvas.getCanvasSelection().getSelectionList().get(0);
            assertNotSame(r, copy);
            assertEquals("Paste", tc.getUndoRedo().getUndoPresentationName());
            act(DeleteAction.class);
            assertNull(copy.getParentNode());
            // Deleting the copy leaves the original rect as the element with id "r".
            assertSame(r, doc.getElementById("r"));
            return null;
        });
    }

    /** Insert Line is named; undo then redo give back the same DOM. */
    @Test
    public void undoRedoGiveBackTheSameDocument() throws Exception {
        edt(() -> {
            String before = xml();
            canvas.setTool(new LineTool());
            mouse(10, 10, 60, 40, 0);
            String after = xml();
            UndoRedo undoRedo = tc.getUndoRedo();
            assertEquals("Insert Line", undoRedo.getUndoPresentationName());
            // Undo must give back the exact serialized DOM from before the drawing, and redo the
            // exact one from after it.
            undoRedo.undo();
            assertEquals(before, xml());
            assertEquals("Insert Line", undoRedo.getRedoPresentationName());
            undoRedo.redo();
            assertEquals(after, xml());
            return null;
        });
    }
}
