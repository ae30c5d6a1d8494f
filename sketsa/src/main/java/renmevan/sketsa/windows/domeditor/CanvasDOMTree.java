package renmevan.sketsa.windows.domeditor;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.event.CanvasSelectionAdapter;
import renmevan.sketsa.canvas.event.CanvasSelectionEvent;
import renmevan.sketsa.canvas.tool.Tool;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.EmptyTextNodeFilter;
import renmevan.swing.tree.dom.DOMTree;
import renmevan.swing.tree.dom.DOMTreeModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.traversal.NodeFilter;

/**
 * CanvasDOMTree extends DOMTree to make it tightly integrated with VectorCanvas
 *
 */
public class CanvasDOMTree extends DOMTree {

    protected VectorCanvas canvas;

    /**
     * Each flag is true only while this tree is pushing a selection to the other side, so the
     * listener that echoes the change back returns at once instead of looping.
     */
    protected boolean treeSelectionInProgress = false;
    protected boolean canvasSelectionInProgress = false;

    protected NodeFilter nodeFilter;
    protected boolean emptyTextVisible;


    public CanvasDOMTree(VectorCanvas canvas) {

        this.canvas = canvas;

        canvas.getCanvasSelection().addSelectionListener(new CanvasSelectionAdapter() {
            @Override
            public void valueChanged(CanvasSelectionEvent evt) {
                CanvasDOMTree.this.canvasSelectionValueChanged(evt);
            }
        });

        TreeSelectionModel selectionModel = getSelectionModel();
        selectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        selectionModel.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                selectionValueChanged(evt);
            }
        });

        // The flag is set to the opposite value first, so the call below is not stopped by its
        // equality check and does install the EmptyTextNodeFilter on the model.
        emptyTextVisible = true;
        setEmptyTextVisible(false);

        setIdVisible(true);

        setDocument(canvas.getSVGDocument());
    }
    
    public VectorCanvas getVectorCanvas() {
        return canvas;
    }

    /**
     * Set the svg document to this tree
     *
     * @param doc the new document
     */
    public void setSVGDocument(SVGDocument doc) {
        setDocument(doc);
    }

    /**
     * Returns the current svg document
     *
     * @return the current svg document
     */
    public SVGDocument getSVGDocument() {
        return (SVGDocument)getDocument();
    }

    /**
     * Set whether the text node that has empty string text should displayed.
     * The default value is <code>false</code>
     *
     * @param visible <code>true</code> if the text node that has empty
     * string text should displayed, otherwise <code>false</code>
     */
    public void setEmptyTextVisible(boolean visible) {
        if (visible == emptyTextVisible) {
            return;
        }

        emptyTextVisible = visible;
        if (emptyTextVisible) {
            nodeFilter = null;
        } else {
            nodeFilter = new EmptyTextNodeFilter();
        }
        DOMTreeModel model = (DOMTreeModel)getModel();
        model.setNodeFilter(nodeFilter);
    }

    /**
     * Returns whether the text node that has empty string text should displayed
     *
     * @return <code>true</code> if the text node that has empty
     * string text should displayed, otherwise <code>false</code>
     */
    public boolean isEmptyTextVisible() {
        return emptyTextVisible;
    }

    /**
     * The VectorCanvas selection has changed
     *
     * @param evt the CanvasSelectionEvent
     */
    protected synchronized void canvasSelectionValueChanged(CanvasSelectionEvent evt) {
        // Ignores canvas events caused by selectionValueChanged's own setSelectionList call.
        if (treeSelectionInProgress) {
            return;
        }
        List list = evt.getSelectionList();
        if (list == null) {
            return;
        }
        // An empty canvas selection leaves the tree selection as it is rather than clearing it.
        if (list.size() == 0) {
            return;
        }

        // One path per canvas item, in the canvas order; an entry stays null when the model has no
        // tree node for that DOM node.
        TreePath[] treePaths = new TreePath[list.size()];
        for (int i=0; i< list.size(); i++) {
            Node node = (Node)list.get(i);
            DOMTreeModel treeModel = (DOMTreeModel)getModel();
            TreeNode treeNode = treeModel.getTreeNode(node);
            if (treeNode != null) {
                TreeNode[] treeNodes = treeModel.getPathToRoot(treeNode);
                treePaths[i] = new TreePath(treeNodes);
            }
        }

        // Set before setSelectionPaths so the tree selection listener returns without writing the
        // selection back to the canvas; the finally clears it even when setting the paths throws.
        canvasSelectionInProgress = true;

        try {
            setSelectionPaths(treePaths);
        } finally {
            canvasSelectionInProgress = false;
        }

        // scroll the last selected node into view
        final TreePath lastPath = treePaths[treePaths.length-1];
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(lastPath);
            }
        });
    }

    /**
     * The tree selection has changed
     *
     * @param evt the TreeSelectionEvent
     */
    protected synchronized void selectionValueChanged(TreeSelectionEvent evt) {
        if (canvasSelectionInProgress) {
            return;
        }

        List<SVGElement> list = new ArrayList<SVGElement>();
        TreePath[] treePaths = getSelectionPaths();
        // No tree selection leaves the canvas selection unchanged.
        if (treePaths == null) {
            return;
        }
        for (int i=0; i<treePaths.length; i++) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePaths[i].getLastPathComponent();
            Object node = treeNode.getUserObject();

            // Only elements passing isSelectableElement reach the canvas; text, comment and other
            // non-element nodes in the selection are dropped.
            if (node instanceof Element) {
                Element elt = (Element)node;
                if (CanvasUtilities.isSelectableElement(elt)) {
                    list.add((SVGElement)elt);
                }
            }
        }

        treeSelectionInProgress = true; // prevent selection loop

        // reverse the order of the tree selection
        Collections.reverse(list);

        try {
            canvas.getCanvasSelection().setSelectionList(list);
            // activate the selection tool
            Tool selectionTool = canvas.getCanvasSelection().getSelectionTool();
            // The current tool stays when the canvas selection offers no selection tool.
            if (selectionTool != null) {
                canvas.setTool(selectionTool);
            }
        } finally {
            treeSelectionInProgress = false;
        }
        canvas.repaint();
    }

    /**
     * Add the Node to selected element (XML context)
     *
     * @param domNode the new DOM Node
     * @throws Exception if fails
     */
    public void addToSelected(Node domNode) throws Exception {
        // Appends as the last child of the last selected node inside one "Add Node" undo edit. A
        // failure cancels the edit, detaches domNode and clears the user agent's exception before
        // rethrowing; end() still runs after cancel(). With nothing selected, nothing happens.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
        if (treeNode != null) {
            Node node = (Node)treeNode.getUserObject();
            DOMUndoManager undoManager = canvas.getUndoManager();
            undoManager.start("Add Node");

            try {
                node.appendChild(domNode);
                // see if there is an exception
                Exception exception = canvas.getEditorUserAgent().getException();
                if (exception != null) {
                    // rethrow the exception reported by the user agent
                    throw exception;
                }
            } catch(Exception ex) {
                undoManager.cancel();
                // The parent is null when the insertion itself failed before domNode was attached.
                Node parent = domNode.getParentNode();
                if (parent != null) {
                    parent.removeChild(domNode);
                }
                // clear out the exception
                canvas.getEditorUserAgent().exceptionHandled();

                throw ex;
            } finally {
                undoManager.end();
            }

            DOMTreeModel model = (DOMTreeModel)getModel();
            // The tree node is looked up again from the model after the insertion.
            treeNode = model.getTreeNode(domNode);
            final TreePath treePath = new TreePath(treeNode.getPath());

            setSelectionPath(treePath);

            // scroll the new path into view
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    scrollPathToVisible(treePath);
                }
            });

            canvas.refresh();
        }
    }

    /**
     * Add the Node above the selected element (XML context)
     *
     * @param domNode the new DOM Node
     * @throws Exception if fails
     */
    public void addAboveSelected(Node domNode) throws Exception {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
        if (treeNode != null) {
            Node node = (Node)treeNode.getUserObject();
            Node parentNode = node.getParentNode();
            // Without a parent there is no place to insert a sibling, so this fails before any
            // undo edit is started.
            if (parentNode == null) {
                throw new NullPointerException("No parent found");
            }
            DOMUndoManager undoManager = canvas.getUndoManager();
            undoManager.start("Add Node");
            try {
                // domNode becomes the sibling right before the selected node.
                parentNode.insertBefore(domNode, node);
                Exception exception = canvas.getEditorUserAgent().getException();
                if (exception != null) {
                    // rethrow the exception reported by the user agent
                    throw exception;
                }
            } catch(Exception ex) {
                undoManager.cancel();
                Node parent = domNode.getParentNode();
                if (parent != null) {
                    parent.removeChild(domNode);
                }
                // clear out the exception
                canvas.getEditorUserAgent().exceptionHandled();
                throw ex;
            } finally {
                undoManager.end();
            }

            DOMTreeModel model = (DOMTreeModel)getModel();
            treeNode = model.getTreeNode(domNode);
            final TreePath treePath = new TreePath(treeNode.getPath());

            setSelectionPath(treePath);

            // scroll the new path into view
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    scrollPathToVisible(treePath);
                }
            });

            canvas.refresh();
        }
    }

    /**
     * Move the selected XML up
     */
    public void moveSelectedUp() {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
        DOMTreeModel model = (DOMTreeModel)getModel();
        // The root element is never moved; a selection is required.
        if (treeNode.getUserObject() == ((SVGDocument)model.getDocument()).getRootElement()) {
            return;
        }
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Move Node");
        try {
            model.moveNodeUp(treeNode);
        } finally {
            undoManager.end();
        }
        // get the new treePath

        Node domNode = (Node)treeNode.getUserObject();
        treeNode = model.getTreeNode(domNode);
        final TreePath treePath = new TreePath(treeNode.getPath());

        setSelectionPath(treePath);

        // scroll the moved path into view
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(treePath);
            }
        });

        canvas.refresh();
    }

    /**
     * Move the selected XML down
     */
    public void moveSelectedDown() {
        final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
        DOMTreeModel model = (DOMTreeModel)getModel();
        if (treeNode.getUserObject() == ((SVGDocument)model.getDocument()).getRootElement()) {
            return;
        }
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Move Node");
        try {
            model.moveNodeDown(treeNode);
        } finally {
            undoManager.end();
        }
        // get the new treePath

        Node domNode = (Node)treeNode.getUserObject();
        DefaultMutableTreeNode newTreeNode = model.getTreeNode(domNode);
        final TreePath treePath = new TreePath(newTreeNode.getPath());

        setSelectionPath(treePath);

        // scroll the moved path into view
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(treePath);
            }
        });

        canvas.refresh();
    }

    /**
     * Remove the selected XML
     */
    public void removeSelected() {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
        DOMTreeModel model = (DOMTreeModel)getModel();
        // The root element is never removed.
        if (treeNode.getUserObject() == ((SVGDocument)model.getDocument()).getRootElement()) {
            return;
        }
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Remove Node");
        try {
            model.removeNode(treeNode);
        } finally {
            undoManager.end();
        }
        // No new selection is set after removal.
        canvas.refresh();
    }
}
