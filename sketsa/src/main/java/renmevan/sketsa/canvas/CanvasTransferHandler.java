package renmevan.sketsa.canvas;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

/**
 * The transfer handler of the canvas: copy and cut put the selected elements
 * on the clipboard as the text of an svg element holding them, paste appends
 * the elements of such a text to the drawing.
 */
public class CanvasTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        List<Element> list = ((VectorCanvas) c).getCanvasSelection().getTopLevelSelectionList();
        if (list.isEmpty()) {
            return null;
        }
        Map<String, String> prefixes = new HashMap<String, String>();
        for (Element elt : list) {
            collectPrefixes(elt, prefixes);
        }
        StringWriter writer = new StringWriter();
        writer.write("<svg xmlns=\"http://www.w3.org/2000/svg\"");
        for (Map.Entry<String, String> entry : prefixes.entrySet()) {
            writer.write(" xmlns:" + entry.getKey() + "=\"" + DOMUtilities.contentToString(entry.getValue()) + "\"");
        }
        writer.write(">\n");
        try {
            for (Element elt : list) {
                DOMUtilities.writeNode(elt, writer);
                writer.write("\n");
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex); // a StringWriter does not fail
        }
        writer.write("</svg>\n");
        return new StringSelection(writer.toString());
    }

    /**
     * After a cut, removes the selected elements from the document.
     */
    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        if (action == MOVE) {
            ((VectorCanvas) source).deleteSelection();
        }
    }

    /**
     * Appends the elements of the svg text to the drawing and selects them.
     *
     * @param comp the canvas
     * @param t the transferable
     * @return <code>false</code> if the transferable holds no svg text
     */
    @Override
    public boolean importData(JComponent comp, Transferable t) {
        VectorCanvas canvas = (VectorCanvas) comp;
        SVGDocument doc = canvas.getSVGDocument();
        Element clipRoot;
        try {
            String text = (String) t.getTransferData(DataFlavor.stringFlavor);
            clipRoot = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName())
                    .createSVGDocument(doc.getURL(), new StringReader(text)).getDocumentElement();
        } catch (Exception ex) {
            return false;
        }
        List<Element> pasted = new ArrayList<Element>();
        for (Node n = clipRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element elt = (Element) doc.importNode(n, true);
                canvas.getModel().appendChild(elt);
                pasted.add(elt);
            }
        }
        canvas.getCanvasSelection().setSelectionList(pasted);
        return !pasted.isEmpty();
    }

    /**
     * Collects the prefixes of the element and attribute names of the subtree,
     * for the svg text to declare them.
     */
    private static void collectPrefixes(Element elt, Map<String, String> prefixes) {
        NamedNodeMap attrs = elt.getAttributes();
        for (int i = -1; i < attrs.getLength(); i++) {
            Node n = (i < 0) ? elt : attrs.item(i);
            String prefix = n.getPrefix();
            if (prefix != null && !prefix.equals("xml") && !prefix.equals("xmlns")) {
                prefixes.put(prefix, n.getNamespaceURI());
            }
        }
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                collectPrefixes((Element) n, prefixes);
            }
        }
    }
}
