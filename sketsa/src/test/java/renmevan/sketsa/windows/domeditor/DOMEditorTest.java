/*
 * Drives the DOM editor window against an open canvas: its tree of the document, the tree's Add,
 * Add Above, Remove, Move Up and Move Down buttons, and the element editor's attribute dialogs.
 * open writes and opens a file, runs DOMEditorAction, activates the canvas window so the editor
 * shows that document, then finds the tree. Tree buttons are clicked on the event thread, with any
 * dialog reply queued first. Element-editor buttons open modal option panes, so they are posted to
 * the event queue; shown finds the pane and ok answers it. Results are read back through kids,
 * xml, attributes, the rendered geometry and the undo manager.
 */
package renmevan.sketsa.windows.domeditor;

import static org.junit.Assert.*;
import static renmevan.sketsa.SketsaTestSupport.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.Before;
import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.util.actions.SystemAction;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;
import renmevan.sketsa.SketsaTestSupport;
import renmevan.sketsa.actions.DOMEditorAction;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.io.SVGWriter;
import renmevan.swing.table.dom.AttributeTable;
import renmevan.swing.tree.dom.DOMTreeModel;

public class DOMEditorTest {
    /**
     * These four fields are set by open for the current test.
     */
    private SVGEditorCookie editor;
    private SVGDocument doc;
    private CanvasDOMTree tree;
    private DOMEditorTopComponent dom;

    @Before
    public void setUp() throws Exception {
        SketsaTestSupport.setUp();
    }

    private void open(String name, String svg) throws Exception {
        editor = SketsaTestSupport.open(write(new File("target/domeditortest"), name, svg));
        doc = editor.getVectorCanvas().getSVGDocument();
        dom = DOMEditorTopComponent.findInstance();
        // The canvas window is activated after the action so that the DOM editor follows this
        // document.
        edt(() -> { SystemAction.get(DOMEditorAction.class).performAction();
            editor.getVectorCanvasTopComponent().requestActive(); return null; });
        tree = find(dom, CanvasDOMTree.class);
    }

    /**
     * Depth-first search that returns the first component of the given type, including c itself,
     * or null if none is found.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T t = find(child, type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private void select(Node n) throws Exception {
        // The model maps the DOM node to its tree node, and selecting that path also selects the
        // element on the canvas, as the first test checks.
        edt(() -> { tree.setSelectionPath(new TreePath(((DOMTreeModel) tree.getModel()).getTreeNode(n).getPath())); return null; });
    }

    /**
     * A null answer queues nothing, for buttons that raise no dialog. The click runs on the event
     * thread and returns after it.
     */
    private void press(String button, Object answer) throws Exception {
        if (answer != null) {
            Dialogs.ANSWERS.add(answer);
        }
        edt(() -> { findButton(dom, button).doClick(); return null; });
    }

    /**
     * Lists the root's element children as name plus id, each followed by a space, for example
     * "rectr circlec "; text nodes are skipped.
     */
    private String kids() {
        String s = "";
        for (Node n = doc.getRootElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            s += n instanceof Element ? n.getNodeName() + ((Element) n).getAttribute("id") + " " : "";
        }
        return s;
    }

    /**
     * Serializes the whole document, so edits that must change nothing can be compared before and
     * after.
     */
    private String xml() throws Exception {
        StringWriter w = new StringWriter();
        SVGWriter.write(doc, w);
        return w.toString();
    }

    /** The tree shows the drawing, follows the selection both ways, adds, moves and removes */
    @Test
    public void testTreeFollowsTheCanvasAndEditsTheDOM() throws Exception {
        open("dom.svg", SIMPLE_SVG);
        VectorCanvas canvas = editor.getVectorCanvas();
        Element svg = doc.getRootElement(), r = doc.getElementById("r"), c = doc.getElementById("c");
        assertSame(doc, tree.getSVGDocument());
        assertEquals(2, ((DOMTreeModel) tree.getModel()).getTreeNode(svg).getChildCount());
        select(r);
        assertEquals(Arrays.asList(r), canvas.getCanvasSelection().getSelectionList());
        assertSame(r, find(dom, ElementEditor.class).getElement());
        // A selection made on the canvas must show up in the tree too.
        edt(() -> { canvas.getCanvasSelection().setSelectionList(Arrays.asList(c)); return null; });
        assertSame(c, ((DefaultMutableTreeNode) tree.getLastSelectedPathComponent()).getUserObject());
        select(svg);
        // With the root selected, Add appends the queued g as the last child, and its undo entry
        // is named Add Node.
        press("Add", "g");
        assertEquals("rectr circlec g ", kids());
        assertEquals("Add Node", editor.getUndoRedo().getUndoPresentationName());
        edt(() -> { editor.getUndoRedo().undo(); return null; });
        assertEquals("rectr circlec ", kids());
        select(r);
        // Add Above puts g before the selected r. The g is then selected, because Remove deletes
        // it.
        press("Add Above", "g");
        assertEquals("g rectr circlec ", kids());
        press("Remove", null);
        assertEquals("rectr circlec ", kids());
        select(c);
        // Move Up swaps the circle with the rect before it, and Move Down swaps them back.
        press("Move Up", null);
        assertEquals("circlec rectr ", kids());
        press("Move Down", null);
        assertEquals("rectr circlec ", kids());
    }

    /** The root is not moved or removed; a refused insertion shows its error and changes nothing */
    @Test
    public void testRootStaysAndRefusedInsertionsChangeNothing() throws Exception {
        open("rules.svg", SIMPLE_SVG.replace("<circle", "<text id=\"t\">hi</text><circle"));
        // Snapshot used to check that every refused action leaves the document unchanged.
        String before = xml();
        select(doc.getRootElement());
        // With the root selected, moving and removing do nothing.
        press("Move Up", null);
        press("Move Down", null);
        press("Remove", null);
        assertEquals(before, xml());
        // A text node cannot take a child element, so Add is refused with an error-type
        // notification.
        select(doc.getElementById("t").getFirstChild());
        press("Add", "g");
        assertEquals(before, xml());
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, Dialogs.NOTIFIED.get(Dialogs.NOTIFIED.size() - 1).getMessageType());
        select(doc.getRootElement());
        // Adding a circle to the root is refused here with a message naming <circle>, and none of
        // the refusals leaves an undo entry.
        press("Add", "circle");
        assertEquals(before, xml());
        assertTrue(Dialogs.lastMessage(), Dialogs.lastMessage().contains("<circle>"));
        assertFalse(editor.getUndoRedo().canUndo());
    }

    /**
     * Posted with invokeLater, not run through edt, because the click opens a modal option pane;
     * returns that pane once it is showing.
     */
    private JOptionPane press(String button) throws Exception {
        EventQueue.invokeLater(() -> findButton(find(dom, ElementEditor.class), button).doClick());
        return shown();
    }

    /**
     * Checks every 50 ms, up to 200 times, for a showing JDialog that holds a JOptionPane. The
     * first one found is returned, so only one such dialog should be up at a time.
     */
    private JOptionPane shown() throws Exception {
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                JOptionPane p = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class) : null;
                if (p != null) {
                    return p;
                }
            }
        }
        throw new AssertionError("no dialog");
    }

    /**
     * A non-null value is typed into the AttributeEditor shown as the pane's message. Setting
     * OK_OPTION as the pane's value then ends it as if OK were pressed.
     */
    private void ok(JOptionPane p, String value) throws Exception {
        edt(() -> { if (value != null) ((AttributeEditor) p.getMessage()).setAttributeValue(value);
            p.setValue(JOptionPane.OK_OPTION); return null; });
    }

    /** The attributes of the element, in name order */
    private static String attributes(Element e) {
        // A TreeMap sorts by attribute name, so the string does not depend on attribute order.
        java.util.Map<String, String> m = new java.util.TreeMap<>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            m.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        }
        return m.toString();
    }

    /** Answers Add with the name and value, then the error that refuses it */
    private void addRefused(String name, String value) throws Exception {
        // The Add pane takes the name and value, and a second, error-type pane must follow. That
        // pane is answered before the event queue is drained.
        JOptionPane p = press("Add");
        edt(() -> { ((AttributeEditor) p.getMessage()).setAttributeName(name); return null; });
        ok(p, value);
        JOptionPane error = shown();
        assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
        ok(error, null);
        waitEDT();
    }

    /**
     * Edit changes a value; a bad value, refused before or after it is set, and a refused Add
     * leave the element as it was, and a later edit still redraws and undoes; Edit with nothing selected says so
     */
    @Test
    public void testElementEditorEditsAndKeepsTheOldValueOfABadOne() throws Exception {
        open("attr.svg", SIMPLE_SVG);
        Element r = doc.getElementById("r");
        select(r);
        // With no attribute selected in the table, Edit shows the bundle message instead of an
        // editor.
        JOptionPane p = press("Edit");
        assertEquals(ResourceBundle.getBundle(ElementEditor.class.getName()).getString("MSG_NoAttributeSelected.Text"), p.getMessage());
        ok(p, null);
        edt(() -> { find(dom, AttributeTable.class).setSelectedAttribute(r.getAttributeNode("width")); return null; });
        // Once the width attribute is selected, Edit changes it to 70 as one undoable step.
        ok(press("Edit"), "70");
        waitEDT();
        assertEquals("70", r.getAttribute("width"));
        assertEquals("Change Element Attribute", editor.getUndoRedo().getUndoPresentationName());
        // abc is refused with an error naming the value, and -5 is refused too. The width stays 70
        // both in the DOM and in the rendered geometry.
        ok(press("Edit"), "abc");
        p = shown();
        assertEquals(JOptionPane.ERROR_MESSAGE, p.getMessageType());
        assertTrue(String.valueOf(p.getMessage()).contains("abc"));
        ok(p, null);
        waitEDT();
        assertEquals("70", r.getAttribute("width"));
        ok(press("Edit"), "-5");
        p = shown();
        assertEquals(JOptionPane.ERROR_MESSAGE, p.getMessageType());
        ok(p, null);
        waitEDT();
        assertEquals("70", r.getAttribute("width"));
        assertEquals(70, editor.getVectorCanvas().getBridgeContext().getGraphicsNode(r).getGeometryBounds().getWidth(), 0);
        // A later valid edit still updates the rendered width. Two undos then step back past 90
        // and 70 to the original 50.
        ok(press("Edit"), "90");
        waitEDT();
        assertEquals(90, editor.getVectorCanvas().getBridgeContext().getGraphicsNode(r).getGeometryBounds().getWidth(), 0);
        edt(() -> { editor.getUndoRedo().undo(); editor.getUndoRedo().undo(); return null; });
        assertEquals("50", r.getAttribute("width"));
        String before = attributes(r);
        // Bad widths and a negative rx given through Add are refused and leave every attribute as
        // it was. The width attribute node stays attached to r.
        addRefused("width", "abc");
        addRefused("width", "-5");
        addRefused("rx", "-5");
        assertEquals(before, attributes(r));
        assertSame(r, r.getAttributeNode("width").getOwnerElement());
    }
}
