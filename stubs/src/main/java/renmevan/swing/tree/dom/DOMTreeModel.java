/*
 * Stand-in for the maker's renmevan.swing library, written from its callers
 * in Sketsa. The original source is not available.
 */
package renmevan.swing.tree.dom;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.traversal.NodeFilter;

/**
 * DOMTreeModel, a tree model of a DOM document: each tree node holds its DOM
 * node as the user object. The tree follows the DOMNodeInserted and
 * DOMNodeRemoved events of the document. A node the NodeFilter does not
 * accept is not shown, nor are its children.
 */
public class DOMTreeModel extends DefaultTreeModel {

    protected Document document;
    protected NodeFilter nodeFilter;

    /** the tree node of each shown DOM node */
    protected Map<Node, DefaultMutableTreeNode> treeNodes = new IdentityHashMap<Node, DefaultMutableTreeNode>();

    protected EventListener mutationListener = new EventListener() {
        public void handleEvent(Event evt) {
            Node node = (Node)evt.getTarget();
            if (evt.getType().equals("DOMNodeInserted")) {
                nodeInserted(node);
            } else {
                nodeRemoving(node);
            }
        }
    };

    /** Creates a new DOMTreeModel without document */
    public DOMTreeModel() {
        super(null);
    }

    /**
     * Set the document to show, the tree is rebuilt.
     *
     * @param doc the document, or <code>null</code> for an empty tree
     */
    public void setDocument(Document doc) {
        if (document != null) {
            ((EventTarget)document).removeEventListener("DOMNodeInserted", mutationListener, false);
            ((EventTarget)document).removeEventListener("DOMNodeRemoved", mutationListener, false);
        }
        document = doc;
        if (document != null) {
            ((EventTarget)document).addEventListener("DOMNodeInserted", mutationListener, false);
            ((EventTarget)document).addEventListener("DOMNodeRemoved", mutationListener, false);
        }
        rebuild();
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Set the filter that decides which DOM nodes are shown, the tree is rebuilt.
     *
     * @param filter the NodeFilter, or <code>null</code> to show every node
     */
    public void setNodeFilter(NodeFilter filter) {
        nodeFilter = filter;
        rebuild();
    }

    /**
     * Returns the tree node that shows the DOM node
     *
     * @param node the DOM node
     * @return the tree node, or <code>null</code> if the node is not shown
     */
    public DefaultMutableTreeNode getTreeNode(Node node) {
        return treeNodes.get(node);
    }

    /**
     * Move the DOM node of the tree node before its previous shown sibling, if any.
     *
     * @param treeNode the tree node to move
     */
    public void moveNodeUp(DefaultMutableTreeNode treeNode) {
        DefaultMutableTreeNode previous = treeNode.getPreviousSibling();
        if (previous != null) {
            Node node = (Node)treeNode.getUserObject();
            node.getParentNode().insertBefore(node, (Node)previous.getUserObject());
        }
    }

    /**
     * Move the DOM node of the tree node after its next shown sibling, if any.
     *
     * @param treeNode the tree node to move
     */
    public void moveNodeDown(DefaultMutableTreeNode treeNode) {
        DefaultMutableTreeNode next = treeNode.getNextSibling();
        if (next != null) {
            Node node = (Node)treeNode.getUserObject();
            node.getParentNode().insertBefore(node, ((Node)next.getUserObject()).getNextSibling());
        }
    }

    /**
     * Remove the DOM node of the tree node from the document
     *
     * @param treeNode the tree node to remove
     */
    public void removeNode(DefaultMutableTreeNode treeNode) {
        Node node = (Node)treeNode.getUserObject();
        node.getParentNode().removeChild(node);
    }

    protected boolean isAccepted(Node node) {
        return nodeFilter == null || nodeFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT;
    }

    protected void rebuild() {
        treeNodes.clear();
        setRoot(document == null ? null : createTreeNode(document));
    }

    /**
     * Create the tree node of a DOM node and of its accepted children
     *
     * @param node the DOM node
     * @return the new tree node
     */
    protected DefaultMutableTreeNode createTreeNode(Node node) {
        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
        treeNodes.put(node, treeNode);
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (isAccepted(child)) {
                treeNode.add(createTreeNode(child));
            }
        }
        return treeNode;
    }

    protected void nodeInserted(Node node) {
        DefaultMutableTreeNode parentTreeNode = treeNodes.get(node.getParentNode());
        if (parentTreeNode == null || !isAccepted(node)) {
            return;
        }
        // the index among the shown siblings
        int index = 0;
        for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
            if (treeNodes.containsKey(sibling)) {
                index++;
            }
        }
        insertNodeInto(createTreeNode(node), parentTreeNode, index);
    }

    /**
     * A DOM node is about to be removed: its tree node and those below go
     *
     * @param node the node to be removed
     */
    protected void nodeRemoving(Node node) {
        DefaultMutableTreeNode treeNode = treeNodes.get(node);
        if (treeNode == null) {
            return;
        }
        Enumeration<TreeNode> e = treeNode.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            treeNodes.remove(((DefaultMutableTreeNode)e.nextElement()).getUserObject());
        }
        removeNodeFromParent(treeNode);
    }
}
