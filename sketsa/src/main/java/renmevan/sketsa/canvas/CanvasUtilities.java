package renmevan.sketsa.canvas;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utilities for the canvas
 */
public class CanvasUtilities {

    /** the SVG namespace */
    public static final String SVG_NAMESPACE_URI = "http://www.w3.org/2000/svg";

    /** the graphic elements that can be selected (and moved) on the canvas */
    private static final Set<String> SELECTABLE = new HashSet<String>(Arrays.asList(
            "rect", "circle", "ellipse", "line", "polyline", "polygon", "path",
            "text", "image", "use", "g", "a", "switch"));

    /** the elements whose content is not rendered where it stands */
    private static final Set<String> NOT_RENDERED = new HashSet<String>(Arrays.asList(
            "defs", "symbol", "clipPath", "mask", "pattern", "marker",
            "linearGradient", "radialGradient", "filter", "font", "glyph",
            "missing-glyph", "font-face", "title", "desc", "metadata"));

    private CanvasUtilities() {
    }

    /**
     * Returns whether the element is a graphic element that can be selected
     * on the canvas: rect, circle, ellipse, line, polyline, polygon, path,
     * text, image, use, g, a or switch of the SVG namespace, not inside
     * an element that is not rendered (defs, symbol, clipPath, ...).
     * The root svg element is never selectable.
     *
     * @param element the element
     * @return <code>true</code> if the element is selectable
     */
    public static boolean isSelectableElement(Element element) {
        if (element == null) {
            return false;
        }
        if (!SVG_NAMESPACE_URI.equals(element.getNamespaceURI())) {
            return false;
        }
        if (!SELECTABLE.contains(element.getLocalName())) {
            return false;
        }

        Node parent = element.getParentNode();
        while (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            if (NOT_RENDERED.contains(parent.getLocalName())) {
                return false;
            }
            parent = parent.getParentNode();
        }
        return true;
    }

    /**
     * Returns whether the node is in the tree of its document.
     *
     * @param node the node
     * @return <code>true</code> if the node is attached to its document
     */
    public static boolean isAttached(Node node) {
        Node n = node;
        while (n != null) {
            if (n.getNodeType() == Node.DOCUMENT_NODE) {
                return true;
            }
            n = n.getParentNode();
        }
        return false;
    }
}
