package renmevan.sketsa.util;

import java.util.ArrayList;
import java.util.List;

import renmevan.sketsa.options.CodeFormatOptions;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.util.XMLSupport;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.svg.SVGStylable;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Utility method to manipulate DOM tree
 */
public class DOMUtilities {
    /** never try to instantiate this class */
    private DOMUtilities() {
        // Throwing here prevents instances even through reflection.
        throw new Error("DOMUtilities is a utility class for static methods");
    }

    /**
     * Normalize the document to reduce storage space and to have a canonical form,
     * we remove whitespace in Text node except if xml:space is preserve.
     */
    public static void normalizeDocument(Document doc) {
        List<Node> list = new ArrayList<>();
        boolean preserve=false;

        DocumentTraversal traversal = (DocumentTraversal)doc;
        
        // SHOW_TEXT visits Text nodes only; CDATA sections and comments are left alone.
        NodeIterator iter = traversal.createNodeIterator(doc, NodeFilter.SHOW_TEXT, null, false);

        Node node = iter.nextNode();
        if (node != null){
            // the first text node is skipped
            node = iter.nextNode();
        }

        while(node != null) {
            // A text node is dropped only if it is whitespace-only and its parent's xml:space
            // value is not "preserve".
            preserve = (XMLSupport.getXMLSpace((Element)node.getParentNode()).compareTo("preserve")==0);
            if (!preserve && node.getNodeValue().trim().length() == 0) {
                list.add(node);
            }
            node = iter.nextNode();
        }

        // Removal waits until the walk is finished so the iterator is not disturbed by nodes
        // vanishing under it.
        for(int i = 0;i < list.size();i++){
            node = list.get(i);
            Node parent = node.getParentNode();
            parent.removeChild(node);
        }
    }


    /**
     * This is a method to ease change/update property
     * @param stylable the svg element which is a stylable
     * @param ns the namespace
     * @param name the property name
     * @param value the new property value, null to remove, "" to set to empty
     */
    public static void updateProperty(SVGStylable stylable, String ns, String name, String value) {
        // The global option decides whether a property lives in the style attribute or as a
        // presentation attribute. Each branch removes the other form, so only one copy remains.
        boolean stylingCSS = CodeFormatOptions.getInstance().isStylingCSS();
        CSSStyleDeclaration cssStyle = stylable.getStyle();
        if (stylingCSS) {
            if (value == null) {
                // remove from style
                cssStyle.removeProperty(name);
                // An empty style attribute is removed rather than left as style="".
                if (cssStyle.getLength() == 0) {
                    ((Element) stylable).removeAttribute("style");
                }
            } else {
                // add to style
                // NOTE: Manually quote handling
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    // escape
                    if (c == '"') {
                        // Double quotes become single quotes, so url("a.png") is stored as
                        // url('a.png').
                        sb.append("'");
                    } else {
                        sb.append(c);
                    }
                }
                // An empty priority string sets the property without !important.
                cssStyle.setProperty(name, sb.toString(), "");
            }
            // remove attribute (if any), SVG name space parser ignore namespace
            ((Element) stylable).removeAttribute(name);
        } else {
            // styling attribute
            Element element = (Element)stylable;
            if (value == null) {
                // A null value removes the attribute, while "" sets it to empty.
                element.removeAttributeNS(ns, name);
            } else {
                element.setAttributeNS(ns, name, value);
            }
            // remove from style
            cssStyle.removeProperty(name);
            if (cssStyle.getLength() == 0) {
                // NOTE: SVG name space parser ignore namespace so we just need to
                // check attribute name
                ((Element) stylable).removeAttribute("style");
            }
        }
    }
    
    /**
     * Copies the document
     * @deprecated Use deepCloneDocument instead
     * @param srcDoc the source document
     * @return a new cloned document
     */
    @Deprecated
    public static Document copyDocument(Document srcDoc) {
        return DOMUtilities.deepCloneDocument(srcDoc);
    }

    /**
     * Batik DOMUtilities deepCloneDocument fix, we needs to use
     * SVG DOMImplementation.
     * @param doc the source document to deep cloned
     * @return a new cloned document
     */
    public static Document deepCloneDocument(Document doc) {
        DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
        // Passing the SVG implementation makes the copy an SVG document rather than a generic DOM
        // document.
        return org.apache.batik.dom.util.DOMUtilities.deepCloneDocument(doc, impl);
    }
}
