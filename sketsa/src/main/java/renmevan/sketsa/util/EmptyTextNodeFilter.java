package renmevan.sketsa.util;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * NodeFilter that rejects the text nodes whose content is only whitespace,
 * every other node is accepted
 */
public class EmptyTextNodeFilter implements NodeFilter {

    /**
     * Constructor
     */
    public EmptyTextNodeFilter() {
    }

    /**
     * Test whether the node should be visible
     * @param node the node to check
     * @return <code>FILTER_REJECT</code> if the node is a whitespace only text node,
     * otherwise <code>FILTER_ACCEPT</code>
     */
    public short acceptNode(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            String value = node.getNodeValue();
            if (value == null || value.trim().length() == 0) {
                return FILTER_REJECT;
            }
        }
        return FILTER_ACCEPT;
    }
}
