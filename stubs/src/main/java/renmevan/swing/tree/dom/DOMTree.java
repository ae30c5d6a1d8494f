/*
 * Stand-in for the maker's renmevan.swing library, written from its callers
 * in Sketsa. The original source is not available.
 */
package renmevan.swing.tree.dom;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOMTree, a JTree that shows a DOM document. Its model is always
 * a DOMTreeModel. Elements are shown by their name, followed by their
 * id when the ids are visible.
 */
public class DOMTree extends JTree {

    protected boolean idVisible = false;

    /** Creates a new DOMTree without document */
    public DOMTree() {
        super(new DOMTreeModel());
        setRootVisible(false);
        setShowsRootHandles(true);
    }

    /**
     * Set the document to show
     *
     * @param doc the document, or <code>null</code> for an empty tree
     */
    public void setDocument(Document doc) {
        ((DOMTreeModel)getModel()).setDocument(doc);
    }

    /**
     * Returns the current document
     *
     * @return the current document, or <code>null</code>
     */
    public Document getDocument() {
        return ((DOMTreeModel)getModel()).getDocument();
    }

    /**
     * Set whether the id of the elements is shown after their name,
     * before the document is set. The default value is <code>false</code>
     *
     * @param visible <code>true</code> to show the ids
     */
    public void setIdVisible(boolean visible) {
        idVisible = visible;
    }

    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        if (value instanceof DefaultMutableTreeNode) {
            Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
            if (userObject instanceof Element) {
                Element element = (Element)userObject;
                String text = element.getNodeName();
                String id = element.getAttribute("id");
                if (idVisible && id.length() > 0) {
                    text = text + " #" + id;
                }
                return text;
            }
            if (userObject instanceof Node) {
                return ((Node)userObject).getNodeName();
            }
        }
        return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
    }
}
