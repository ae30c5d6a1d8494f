/*
 * Checks that DOMUndoManager undoes and redoes each kind of DOM change in a Batik SVG document
 * parsed on the event thread with mutation events turned on. Each edit runs between start and end.
 * Undo must then bring back the snapshot taken before the edit, and redo the one taken after. xml
 * makes those snapshots, so whole subtrees are compared. The last part checks that a new edit made
 * after an undo has already dropped the redo step when listeners are told.
 */
package renmevan.sketsa.undo;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.apache.batik.dom.AbstractDocument;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;
import renmevan.sketsa.SketsaTestSupport;

public class DOMUndoManagerTest {

    /**
     * Renders a node as its name, its value, its sorted attributes and its children in brackets,
     * recursively. Attribute order therefore does not matter, but child order does, so a node
     * restored at a different place gives a different string.
     */
    private static String xml(Node n) {
        Set<String> attrs = new TreeSet<>();
        NamedNodeMap map = n.getAttributes();
        for (int i = 0; map != null && i < map.getLength(); i++) {
            attrs.add(map.item(i).getNodeName() + "=" + map.item(i).getNodeValue());
        }
        StringBuilder sb = new StringBuilder(n.getNodeName() + n.getNodeValue() + attrs + "(");
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            sb.append(xml(c));
        }
        return sb.append(")").toString();
    }

    /** Rule: each mutation kind is undone (a removed node back at its place) and redone. */
    @Test
    public void undoAndRedoEachMutationKind() throws Exception {
        SketsaTestSupport.edt(() -> {
            SVGDocument doc = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName())
                    .createSVGDocument("file:/u.svg", new StringReader(
                            SketsaTestSupport.SIMPLE_SVG.replace("</svg>", "<text id=\"t\">hi</text></svg>")));
            ((AbstractDocument) doc).setEventsEnabled(true);
            // The manager is attached to the document only after parsing and after mutation events
            // are turned on, so only the edits below are recorded.
            DOMUndoManager undo = new DOMUndoManager();
            undo.setSVGDocument(doc);
            Element root = doc.getDocumentElement(), r = doc.getElementById("r");
            // Six kinds of change: adding, changing and removing an attribute, inserting and
            // removing an element, and changing text data. Undoing the removal must put r back
            // before the elements that followed it.
            Runnable[] edits = {
                () -> r.setAttributeNS(null, "stroke", "black"),
                () -> r.setAttributeNS(null, "fill", "green"),
                () -> r.removeAttributeNS(null, "fill"),
                () -> root.insertBefore(doc.createElementNS(root.getNamespaceURI(), "line"), r),
                () -> root.removeChild(r),
                () -> doc.getElementById("t").getFirstChild().setNodeValue("bye"),
            };
            // Each edit starts from the state the previous redo left. For example, the removal of
            // r runs on a document that already holds the inserted line.
            for (Runnable edit : edits) {
                String before = xml(root);
                undo.start("Edit");
                edit.run();
                undo.end();
                String after = xml(root);
                // An edit that changed nothing would make the undo and redo checks pass trivially,
                // so a real change is required first.
                assertNotEquals(before, after);
                undo.undo();
                assertEquals(before, xml(root));
                undo.redo();
                assertEquals(after, xml(root));
            }
            // a new edit after an undo: the listeners are told with no redo left
            undo.undo();
            List<Boolean> canRedo = new ArrayList<>();
            undo.addUndoableEditListener(e -> canRedo.add(undo.canRedo()));
            undo.start("Edit");
            root.setAttributeNS(null, "width", "90");
            undo.end();
            assertEquals(Arrays.asList(false), canRedo);
            return null;
        });
    }
}
