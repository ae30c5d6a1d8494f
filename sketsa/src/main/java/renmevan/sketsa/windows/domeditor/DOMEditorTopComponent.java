/*
 * A single window that follows the platform's activated node and shows the DOM tree of that node's
 * canvas. Exactly one activated node with an opened SVGEditorCookie is needed to pick a canvas.
 * Its CanvasDOMTree is built on first use and kept in a map per canvas, so the same tree object
 * comes back when the user returns to that canvas. The tree on view drives the ElementEditor
 * through its selection, and the buttons act on that selection. Closing a canvas window drops its
 * tree from the map and clears the view if it was showing.
 */
package renmevan.sketsa.windows.domeditor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;
import org.w3c.dom.Element;

/**
 * DOM editor window: the CanvasDOMTree of the active canvas, the buttons
 * to edit the tree and the ElementEditor of the selected element.
 */
public final class DOMEditorTopComponent extends TopComponent {

    /**
     * Built lazily by findInstance under the class lock; the constructor is private, so this is
     * the only instance.
     */
    private static DOMEditorTopComponent instance;

    private ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getName());
    /** one tree per canvas, kept while the canvas window lives */
    private Map<VectorCanvas, CanvasDOMTree> trees = new HashMap<VectorCanvas, CanvasDOMTree>();
    /**
     * The tree on view, null until a canvas is shown or after its window closes; only showTree
     * assigns it.
     */
    private CanvasDOMTree tree;
    private JScrollPane treeScrollPane = new JScrollPane();
    private ElementEditor elementEditor = new ElementEditor();
    private JSplitPane splitPane;

    private DOMEditorTopComponent() {
        setName(bundle.getString("CTL_DOMEditorTopComponent"));
        setLayout(new BorderLayout());

        // Zero rows with three columns lets the rows grow as needed: five buttons give two rows,
        // the second holding two buttons.
        JPanel buttonPane = new JPanel(new GridLayout(0, 3, 4, 4));
        String[] keys = {"CTL_Add", "CTL_AddAbove", "CTL_MoveUp", "CTL_MoveDown", "CTL_Remove"};
        // The final loop variable is captured by each listener, so every button passes its own
        // key.
        for (final String key : keys) {
            JButton button = new JButton(bundle.getString(key));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    buttonPressed(key);
                }
            });
            buttonPane.add(button);
        }

        JPanel treePane = new JPanel(new BorderLayout(0, 4));
        treePane.add(treeScrollPane, BorderLayout.CENTER);
        treePane.add(buttonPane, BorderLayout.SOUTH);

        elementEditor.setVisible(false);
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treePane, elementEditor);
        splitPane.setResizeWeight(0.5);
        add(splitPane, BorderLayout.CENTER);

        // This listener is added once for the singleton. It also hears events while the window is
        // closed; updateTree ignores those, and componentOpened catches up.
        TopComponent.getRegistry().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                registryChanged(evt);
            }
        });
    }

    /** Returns the single DOM editor window */
    public static synchronized DOMEditorTopComponent findInstance() {
        if (instance == null) {
            instance = new DOMEditorTopComponent();
        }
        return instance;
    }

    /** Opens the window in the explorer mode and activates it */
    public void openEditor() {
        // Docking is done only on the first open; if no explorer mode is found, open places the
        // window itself.
        if (isOpened() == false) {
            Mode mode = WindowManager.getDefault().findMode("explorer");
            if (mode != null) {
                mode.dockInto(this);
            }
            open();
        }
        requestActive();
    }

    @Override
    public int getPersistenceType() {
        // The window is not stored by the window system, so findInstance builds it again in each
        // session.
        return TopComponent.PERSISTENCE_NEVER;
    }

    @Override
    protected String preferredID() {
        return "DOMEditorTopComponent";
    }

    @Override
    protected void componentOpened() {
        // Activated nodes that changed while the window was closed were ignored, so the tree is
        // chosen here.
        updateTree();
    }

    /** Does what the button says to the selected node; an error is shown */
    private void buttonPressed(String key) {
        // With no tree on view or no selection, a button does nothing and shows no message.
        if (tree == null || tree.getSelectionPath() == null) {
            return;
        }
        try {
            if (key.equals("CTL_MoveUp")) {
                tree.moveSelectedUp();
            } else if (key.equals("CTL_MoveDown")) {
                tree.moveSelectedDown();
            } else if (key.equals("CTL_Remove")) {
                tree.removeSelected();
            } else {
                // Both add buttons ask for a name; Cancel or a blank name returns with no change.
                NotifyDescriptor.InputLine nd = new NotifyDescriptor.InputLine(
                        bundle.getString("MSG_ElementName.Text"), bundle.getString("MSG_ElementName.Title"));
                if (DialogDisplayer.getDefault().notify(nd) != NotifyDescriptor.OK_OPTION
                        || nd.getInputText().trim().length() == 0) {
                    return;
                }
                // The name is trimmed (" rect " becomes "rect") and created in the SVG namespace;
                // a bad name makes createElementNS throw, and the catch below reports it.
                Element element = tree.getSVGDocument().createElementNS(
                        SVGDOMImplementation.SVG_NAMESPACE_URI, nd.getInputText().trim());
                if (key.equals("CTL_Add")) {
                    tree.addToSelected(element);
                } else {
                    tree.addAboveSelected(element);
                }
            }
        } catch (Exception ex) {
            // Some exceptions carry no message; toString at least gives the class name.
            String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE));
        }
    }

    private void registryChanged(PropertyChangeEvent evt) {
        if (TopComponent.Registry.PROP_TC_CLOSED.equals(evt.getPropertyName())) {
            if (evt.getNewValue() instanceof CanvasTopComponent) {
                VectorCanvas canvas = ((CanvasTopComponent) evt.getNewValue()).getVectorCanvas();
                // remove returns the closed canvas's tree or null; only when that equals the tree
                // on view is the view cleared. If the canvas had no tree and none is on view, both
                // are null and showTree returns at once.
                if (trees.remove(canvas) == tree) {
                    showTree(null);
                }
            }
        } else if (TopComponent.Registry.PROP_ACTIVATED_NODES.equals(evt.getPropertyName())) {
            updateTree();
        }
    }

    /** Shows the tree of the canvas of the activated node */
    private void updateTree() {
        Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
        // No node or several nodes keeps the current tree on view instead of clearing it.
        if (isOpened() == false || nodes.length != 1) {
            return;
        }
        SVGEditorCookie editor = nodes[0].getCookie(SVGEditorCookie.class);
        // A node whose editor is not open has no canvas to show.
        if (editor == null || editor.isOpened() == false) {
            return;
        }

        final VectorCanvas canvas = editor.getVectorCanvas();
        if (trees.get(canvas) == null) {
            final CanvasDOMTree newTree = new CanvasDOMTree(canvas);
            newTree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent evt) {
                    // Every cached tree keeps this listener, but only the tree on view may update
                    // the editor; selections in hidden trees are ignored.
                    if (newTree == tree) {
                        updateElementEditor();
                    }
                }
            });
            // follow the document after a revert
            canvas.addPropertyChangeListener("document", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Without this, the tree would keep showing the old document after the canvas
                    // loads a new one.
                    newTree.setSVGDocument(canvas.getSVGDocument());
                }
            });
            trees.put(canvas, newTree);
        }
        showTree(trees.get(canvas));
    }

    private void showTree(CanvasDOMTree canvasTree) {
        // Re-activating the canvas already on view leaves the tree and the editor as they are.
        if (canvasTree == tree) {
            return;
        }
        tree = canvasTree;
        treeScrollPane.setViewportView(tree);
        // The editor gets its canvas before updateElementEditor hands it an element.
        elementEditor.setVectorCanvas(tree == null ? null : tree.getVectorCanvas());
        updateElementEditor();
    }

    /** Shows the element selected in the tree in the element editor, hidden without one */
    private void updateElementEditor() {
        Element element = null;
        if (tree != null) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            if (treeNode != null && treeNode.getUserObject() instanceof Element) {
                element = (Element) treeNode.getUserObject();
            }
        }
        elementEditor.setElement(element);
        // The divider is reset only when visibility flips, so moving from one selected element to
        // another keeps the divider where the user put it.
        if (elementEditor.isVisible() != (element != null)) {
            elementEditor.setVisible(element != null);
            // The proportional location 0.5 splits the pane's height in half between the tree and
            // the editor.
            splitPane.setDividerLocation(0.5);
        }
    }
}
