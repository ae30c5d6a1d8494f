package renmevan.sketsa.io;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import renmevan.sketsa.util.DOMUtilities;

import org.apache.batik.util.XMLConstants;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

/**
 * Writes an SVG document as XML text. The text of each node is written
 * by Batik DOMUtilities.writeNode.
 * <p>
 * The document is never changed by the writer, a change would mark
 * the document as modified. If an element or attribute uses a namespace
 * prefix which is not declared (eg: an attribute added in the DOM editor
 * with its own namespace), the declarations are added to a copy of the
 * document and the copy is written instead.
 */
public final class SVGWriter {
    /** The XML declaration */
    public static final String XML_DECLARATION =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
    
    /** never try to instantiate this class */
    private SVGWriter() {
        throw new Error("SVGWriter is a utility class for static methods");
    }
    
    /**
     * Write the document. The caller must give a writer which encodes UTF-8,
     * as stated in the XML declaration.
     * @param doc the document to write
     * @param writer the writer
     * @exception IOException if an I/O error occurs
     */
    public static void write(SVGDocument doc, Writer writer) throws IOException {
        Document target = doc;
        if (doc.getDocumentElement() != null
                && !declareNamespaces(doc.getDocumentElement(), new HashMap<String, String>(), false)) {
            // write a copy with the missing namespace declarations
            target = DOMUtilities.deepCloneDocument(doc);
            declareNamespaces(target.getDocumentElement(), new HashMap<String, String>(), true);
        }
        
        writer.write(XML_DECLARATION);
        writer.write("\n");
        for (Node n = target.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
                // Batik 1.7 writes the public id in place of the system id
                writeDocumentType((DocumentType) n, writer);
            } else {
                org.apache.batik.dom.util.DOMUtilities.writeNode(n, writer);
            }
            writer.write("\n");
        }
        writer.flush();
    }
    
    /** write the DOCTYPE declaration */
    private static void writeDocumentType(DocumentType dt, Writer writer) throws IOException {
        writer.write("<!DOCTYPE ");
        writer.write(dt.getName());
        String publicId = dt.getPublicId();
        String systemId = dt.getSystemId();
        if (publicId != null) {
            writer.write(" PUBLIC \"" + publicId + "\"");
            if (systemId != null) {
                writer.write(" \"" + systemId + "\"");
            }
        } else if (systemId != null) {
            writer.write(" SYSTEM \"" + systemId + "\"");
        }
        writer.write(">");
    }
    
    /**
     * Check that the namespace prefixes used by the element, its attributes
     * and its descendants are declared.
     * @param element the element
     * @param scope the declarations in scope, prefix ("" for the default) to uri
     * @param fix if true, add the missing declarations to the elements
     * @return true if nothing is missing (or everything has been fixed)
     */
    private static boolean declareNamespaces(Element element, Map<String, String> scope, boolean fix) {
        Map<String, String> local = new HashMap<>(scope);
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = attr.getNodeName();
            if (name.equals("xmlns")) {
                local.put("", attr.getValue());
            } else if (name.startsWith("xmlns:")) {
                local.put(name.substring(6), attr.getValue());
            }
        }
        
        boolean valid = true;
        // the element name
        String prefix = element.getPrefix();
        if (prefix == null) {
            prefix = "";
        }
        valid &= declare(element, prefix, element.getNamespaceURI(), local, fix);
        
        // the attribute names, an attribute without prefix has no namespace
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String attrPrefix = attr.getPrefix();
            if (attrPrefix == null || attrPrefix.length() == 0 || attrPrefix.equals("xmlns")) {
                continue;
            }
            valid &= declare(element, attrPrefix, attr.getNamespaceURI(), local, fix);
        }
        
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                valid &= declareNamespaces((Element) n, local, fix);
            }
            if (!valid && !fix) {
                return false;
            }
        }
        return valid;
    }
    
    /** check one prefix binding, add the declaration if fix */
    private static boolean declare(Element element, String prefix, String uri,
            Map<String, String> scope, boolean fix) {
        if (prefix.equals("xml")) {
            return true;
        }
        if (uri == null) {
            uri = "";
        }
        String declared = scope.get(prefix);
        if (declared == null) {
            declared = "";
        }
        if (declared.equals(uri)) {
            return true;
        }
        if (prefix.length() > 0 && uri.length() == 0) {
            // a prefix needs a namespace, nothing to declare
            return true;
        }
        if (fix) {
            String qname = (prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix;
            element.setAttributeNS(XMLConstants.XMLNS_NAMESPACE_URI, qname, uri);
            scope.put(prefix, uri);
            return true;
        }
        return false;
    }
}
