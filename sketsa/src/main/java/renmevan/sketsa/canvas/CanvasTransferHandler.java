package renmevan.sketsa.canvas;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

/**
 * The transfer handler of the canvas: copy and cut put the selected elements
 * on the clipboard as SVG text (an svg element holding them), paste parses
 * such a text and appends its elements to the drawing.
 */
public class CanvasTransferHandler extends TransferHandler {

    private static final Logger LOGGER = Logger.getLogger(CanvasTransferHandler.class.getName());

    private static final String SVG_NS = "http://www.w3.org/2000/svg";
    private static final String XLINK_NS = "http://www.w3.org/1999/xlink";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /** Creates new CanvasTransferHandler */
    public CanvasTransferHandler() {
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    /**
     * Returns the selected elements of the canvas as SVG text, or
     * <code>null</code> if nothing is selected.
     *
     * @param c the canvas
     * @return the transferable or <code>null</code>
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
        if (!(c instanceof VectorCanvas)) {
            return null;
        }
        VectorCanvas canvas = (VectorCanvas) c;
        if (canvas.getSVGDocument() == null) {
            return null;
        }
        List<Element> list = canvas.getCanvasSelection().getTopLevelSelectionList();
        if (list.isEmpty()) {
            return null;
        }
        try {
            return new SVGSelection(toSVGText(canvas.getSVGDocument(), list), list);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Unable to copy the selection", ex);
            return null;
        }
    }

    /**
     * After a cut (MOVE), removes the exported elements from the document
     * and clears the selection.
     */
    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        if (action != MOVE || !(data instanceof SVGSelection) || !(source instanceof VectorCanvas)) {
            return;
        }
        VectorCanvas canvas = (VectorCanvas) source;
        for (Element elt : ((SVGSelection) data).getElements()) {
            Node parent = elt.getParentNode();
            if (parent != null && elt.getOwnerDocument() == canvas.getSVGDocument()) {
                parent.removeChild(elt);
            }
        }
        canvas.getCanvasSelection().clearSelection();
        canvas.refresh();
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] flavors) {
        if (!(comp instanceof VectorCanvas)) {
            return false;
        }
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.stringFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops are refused: a paste goes through the Paste action, which makes
     * it an undoable edit.
     */
    @Override
    public boolean canImport(TransferSupport support) {
        if (support.isDrop()) {
            return false;
        }
        return canImport((JComponent) support.getComponent(), support.getDataFlavors());
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (support.isDrop() || !(support.getComponent() instanceof JComponent)) {
            return false;
        }
        return importData((JComponent) support.getComponent(), support.getTransferable());
    }

    /**
     * Parses the SVG text of the transferable, appends the elements of its
     * root svg element to the drawing and selects them.
     *
     * @param comp the canvas
     * @param t the transferable, may be <code>null</code>
     * @return <code>true</code> if something was pasted, <code>false</code>
     * if the transferable holds no SVG text
     */
    @Override
    public boolean importData(JComponent comp, Transferable t) {
        if (!(comp instanceof VectorCanvas) || t == null) {
            return false;
        }
        VectorCanvas canvas = (VectorCanvas) comp;
        SVGDocument doc = canvas.getSVGDocument();
        if (doc == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }

        String text;
        try {
            text = (String) t.getTransferData(DataFlavor.stringFlavor);
        } catch (Exception ex) {
            return false;
        }
        if (text == null) {
            return false;
        }
        text = text.trim();
        if (!text.startsWith("<")) {
            return false;
        }

        Element clipRoot;
        try {
            SAXSVGDocumentFactory factory =
                    new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
            String uri = doc.getURL();
            if (uri == null) {
                uri = "file:/clipboard.svg";
            }
            SVGDocument clipDoc = factory.createSVGDocument(uri, new StringReader(text));
            clipRoot = clipDoc.getDocumentElement();
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "The clipboard holds no SVG", ex);
            return false;
        }
        if (clipRoot == null || !SVG_NS.equals(clipRoot.getNamespaceURI())
                || !"svg".equals(clipRoot.getLocalName())) {
            return false;
        }

        List<Element> pasted = new ArrayList<Element>();
        Set<String> usedIds = new HashSet<String>();
        for (Node n = clipRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element imported = (Element) doc.importNode(n, true);
                renameDuplicateIds(imported, doc, usedIds);
                pasted.add(imported);
            }
        }
        if (pasted.isEmpty()) {
            return false;
        }

        CanvasModel model = canvas.getModel();
        List<Element> selectable = new ArrayList<Element>();
        for (Element elt : pasted) {
            model.appendChild(elt);
            if (CanvasUtilities.isSelectableElement(elt)) {
                selectable.add(elt);
            }
        }

        Exception ex = canvas.getEditorUserAgent().getException();
        if (ex != null) {
            LOGGER.log(Level.INFO, "Batik reported an error on the pasted elements", ex);
            canvas.getEditorUserAgent().exceptionHandled();
        }

        canvas.getCanvasSelection().setSelectionList(selectable);
        canvas.refresh();
        return true;
    }

    /**
     * Gives a new id to the elements whose id is already in the document.
     */
    private void renameDuplicateIds(Element elt, SVGDocument doc, Set<String> usedIds) {
        String id = elt.getAttributeNS(null, "id");
        if (id.length() > 0) {
            if (doc.getElementById(id) != null || usedIds.contains(id)) {
                int i = 1;
                String newId;
                do {
                    newId = id + "_" + i++;
                } while (doc.getElementById(newId) != null || usedIds.contains(newId));
                elt.setAttributeNS(null, "id", newId);
                id = newId;
            }
            usedIds.add(id);
        }
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                renameDuplicateIds((Element) n, doc, usedIds);
            }
        }
    }

    /**
     * Returns the elements as the text of an svg document holding them.
     *
     * @param doc the document of the elements
     * @param list the elements
     * @return the SVG text
     * @throws IOException if the elements cannot be written
     */
    public static String toSVGText(SVGDocument doc, List<Element> list) throws IOException {
        Map<String, String> prefixes = new LinkedHashMap<String, String>();
        prefixes.put("xlink", XLINK_NS);
        for (Element elt : list) {
            collectPrefixes(elt, prefixes);
        }

        StringWriter writer = new StringWriter();
        writer.write("<svg xmlns=\"" + SVG_NS + "\"");
        for (Map.Entry<String, String> entry : prefixes.entrySet()) {
            writer.write(" xmlns:" + entry.getKey() + "=\""
                    + DOMUtilities.contentToString(entry.getValue()) + "\"");
        }
        Element root = doc.getDocumentElement();
        String[] names = {"width", "height", "viewBox"};
        for (int i = 0; i < names.length; i++) {
            String value = root.getAttributeNS(null, names[i]);
            if (value.length() > 0) {
                writer.write(" " + names[i] + "=\"" + DOMUtilities.contentToString(value) + "\"");
            }
        }
        writer.write(">\n");
        for (Element elt : list) {
            DOMUtilities.writeNode(elt, writer);
            writer.write("\n");
        }
        writer.write("</svg>\n");
        return writer.toString();
    }

    /**
     * Collects the prefixes of the element names and attribute names in the
     * subtree, so that the text declares them.
     */
    private static void collectPrefixes(Element elt, Map<String, String> prefixes) {
        addPrefix(elt.getPrefix(), elt.getNamespaceURI(), prefixes);
        NamedNodeMap attrs = elt.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (XMLNS_NS.equals(attr.getNamespaceURI())) {
                // an explicit declaration in the subtree, written with it
                continue;
            }
            addPrefix(attr.getPrefix(), attr.getNamespaceURI(), prefixes);
        }
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                collectPrefixes((Element) n, prefixes);
            }
        }
    }

    private static void addPrefix(String prefix, String uri, Map<String, String> prefixes) {
        if (prefix == null || uri == null || prefix.length() == 0) {
            return;
        }
        if ("xml".equals(prefix) || "xmlns".equals(prefix) || XML_NS.equals(uri)) {
            return;
        }
        if (!prefixes.containsKey(prefix)) {
            prefixes.put(prefix, uri);
        }
    }

    /**
     * The clipboard content: the SVG text, and the elements it was made of
     * so that a cut can remove them.
     */
    private static class SVGSelection extends StringSelection {

        private List<Element> elements;

        public SVGSelection(String text, List<Element> elements) {
            super(text);
            this.elements = new ArrayList<Element>(elements);
        }

        public List<Element> getElements() {
            return elements;
        }
    }
}
