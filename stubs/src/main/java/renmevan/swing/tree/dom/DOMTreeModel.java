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
 * DOMTreeModel, a tree model that shows a DOM document. Each tree node is
 * a DefaultMutableTreeNode that holds its DOM node as the user object.
 * <p>
 * The model listens to the DOMNodeInserted and DOMNodeRemoved events of
 * the document, so changes made to the DOM elsewhere show up in the tree.
 * The move and remove methods of this model change the DOM itself, and
 * the tree follows through the same events.
 * <p>
 * A node that the NodeFilter does not accept (FILTER_REJECT or FILTER_SKIP)
 * is not shown, and nor are its children.
 */
public class DOMTreeModel extends DefaultTreeModel {

    protected Document document;
    protected NodeFilter nodeFilter;

    /** the tree node of each shown DOM node */
    protected Map<Node, DefaultMutableTreeNode> treeNodes = new IdentityHashMap<Node, DefaultMutableTreeNode>();

    /** listens to the DOM mutation of the document */
    protected EventListener mutationListener;

    /** Creates a new DOMTreeModel without document */
    public DOMTreeModel() {
        super(null);
        mutationListener = new EventListener() {
            public void handleEvent(Event evt) {
                Object target = evt.getTarget();
                if (!(target instanceof Node)) {
                    return;
                }
                if (evt.getType().equals("DOMNodeInserted")) {
                    nodeInserted((Node)target);
                } else if (evt.getType().equals("DOMNodeRemoved")) {
                    nodeRemoving((Node)target);
                }
            }
        };
    }

    /**
     * Creates a new DOMTreeModel
     *
     * @param doc the document to show
     */
    public DOMTreeModel(Document doc) {
        this();
        setDocument(doc);
    }

    /**
     * Set the document to show, the tree is rebuilt.
     *
     * @param doc the document, or <code>null</code> for an empty tree
     */
    public void setDocument(Document doc) {
        if (document instanceof EventTarget) {
            EventTarget target = (EventTarget)document;
            target.removeEventListener("DOMNodeInserted", mutationListener, false);
            target.removeEventListener("DOMNodeRemoved", mutationListener, false);
        }
        document = doc;
        if (document instanceof EventTarget) {
            EventTarget target = (EventTarget)document;
            target.addEventListener("DOMNodeInserted", mutationListener, false);
            target.addEventListener("DOMNodeRemoved", mutationListener, false);
        }
        rebuild();
    }

    /**
     * Returns the current document
     *
     * @return the current document, or <code>null</code>
     */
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
     * Returns the tree node that currently shows the DOM node
     *
     * @param node the DOM node
     * @return the tree node, or <code>null</code> if the node is not shown
     */
    public DefaultMutableTreeNode getTreeNode(Node node) {
        return treeNodes.get(node);
    }

    /**
     * Move the DOM node of the tree node before its previous shown sibling.
     * Nothing happens if it is already the first one.
     *
     * @param treeNode the tree node to move
     */
    public void moveNodeUp(DefaultMutableTreeNode treeNode) {
        DefaultMutableTreeNode previous = treeNode.getPreviousSibling();
        if (previous == null) {
            return;
        }
        Node node = (Node)treeNode.getUserObject();
        Node ref = (Node)previous.getUserObject();
        node.getParentNode().insertBefore(node, ref);
    }

    /**
     * Move the DOM node of the tree node after its next shown sibling.
     * Nothing happens if it is already the last one.
     *
     * @param treeNode the tree node to move
     */
    public void moveNodeDown(DefaultMutableTreeNode treeNode) {
        DefaultMutableTreeNode next = treeNode.getNextSibling();
        if (next == null) {
            return;
        }
        Node node = (Node)treeNode.getUserObject();
        Node ref = ((Node)next.getUserObject()).getNextSibling();
        node.getParentNode().insertBefore(node, ref);
    }

    /**
     * Remove the DOM node of the tree node from the document
     *
     * @param treeNode the tree node to remove
     */
    public void removeNode(DefaultMutableTreeNode treeNode) {
        Node node = (Node)treeNode.getUserObject();
        Node parent = node.getParentNode();
        if (parent != null) {
            parent.removeChild(node);
        }
    }

    /**
     * Returns whether the filter accepts the node
     *
     * @param node the DOM node
     * @return <code>true</code> if the node should be shown
     */
    protected boolean isAccepted(Node node) {
        return nodeFilter == null || nodeFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT;
    }

    /**
     * Build the whole tree again from the document
     */
    protected void rebuild() {
        treeNodes.clear();
        if (document == null) {
            setRoot(null);
        } else {
            setRoot(createTreeNode(document));
        }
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

    /**
     * A DOM node has been inserted into the document
     *
     * @param node the inserted node
     */
    protected void nodeInserted(Node node) {
        DefaultMutableTreeNode parentTreeNode = treeNodes.get(node.getParentNode());
        if (parentTreeNode == null || !isAccepted(node)) {
            return;
        }
        // should not happen, the removal event comes first
        nodeRemoving(node);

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
     * A DOM node is about to be removed from the document
     *
     * @param node the node to be removed
     */
    protected void nodeRemoving(Node node) {
        DefaultMutableTreeNode treeNode = treeNodes.get(node);
        if (treeNode == null || treeNode.getParent() == null) {
            return;
        }
        forget(treeNode);
        removeNodeFromParent(treeNode);
    }

    /**
     * Remove the tree node and its descendants from the node map
     *
     * @param treeNode the tree node
     */
    protected void forget(DefaultMutableTreeNode treeNode) {
        Enumeration<TreeNode> e = treeNode.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)e.nextElement();
            treeNodes.remove(child.getUserObject());
        }
    }
}
