package renmevan.sketsa.windows.canvas;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import renmevan.sketsa.canvas.CanvasSelection;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;

import org.openide.awt.UndoRedo;
import org.openide.util.ChangeSupport;
import org.w3c.dom.Node;

/**
 * The platform's UndoRedo for a canvas window, it works on the
 * DOMUndoManager of the VectorCanvas. The listeners are told whenever
 * an edit happens, after undo and redo, and when the canvas document changes,
 * so the Undo and Redo actions of the platform follow.
 * It is used on the Swing thread.
 */
public class CanvasUndoRedo implements UndoRedo {
    private VectorCanvas canvas;
    /** the undo manager the edit listener is added to */
    private DOMUndoManager undoManager;
    private ChangeSupport changeSupport = new ChangeSupport(this);
    private UndoableEditListener editListener;

    /**
     * Constructor
     * @param canvas the VectorCanvas
     */
    public CanvasUndoRedo(VectorCanvas canvas) {
        this.canvas = canvas;

        editListener = new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent evt) {
                fireChange();
            }
        };
        updateUndoManager();

        canvas.addPropertyChangeListener("document", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateUndoManager();
                fireChange();
                // the edits of the old document may be dropped after this event,
                // so tell the listeners again once the document change is over
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        fireChange();
                    }
                });
            }
        });
    }

    /**
     * Returns the undo manager of the canvas, and makes sure the
     * edit listener is added to it
     * @return the DOMUndoManager, can be null
     */
    private DOMUndoManager updateUndoManager() {
        DOMUndoManager manager = canvas.getUndoManager();
        if (manager != undoManager) {
            if (undoManager != null) {
                undoManager.removeUndoableEditListener(editListener);
            }
            undoManager = manager;
            if (undoManager != null) {
                undoManager.addUndoableEditListener(editListener);
            }
        }
        return manager;
    }

    /**
     * Test whether the undo manager can undo
     * @return true if undo is possible
     */
    public boolean canUndo() {
        DOMUndoManager manager = updateUndoManager();
        return manager != null && manager.canUndo();
    }

    /**
     * Test whether the undo manager can redo
     * @return true if redo is possible
     */
    public boolean canRedo() {
        DOMUndoManager manager = updateUndoManager();
        return manager != null && manager.canRedo();
    }

    /**
     * Undo the last edit and refresh the canvas
     * @throws CannotUndoException if there is nothing to undo or the undo fails
     */
    public void undo() throws CannotUndoException {
        DOMUndoManager manager = updateUndoManager();
        if (manager == null || !manager.canUndo()) {
            fireChange();
            throw new CannotUndoException();
        }
        try {
            manager.undo();
        } finally {
            updateCanvas();
            fireChange();
        }
    }

    /**
     * Redo the last undone edit and refresh the canvas
     * @throws CannotRedoException if there is nothing to redo or the redo fails
     */
    public void redo() throws CannotRedoException {
        DOMUndoManager manager = updateUndoManager();
        if (manager == null || !manager.canRedo()) {
            fireChange();
            throw new CannotRedoException();
        }
        try {
            manager.redo();
        } finally {
            updateCanvas();
            fireChange();
        }
    }

    /**
     * Add a listener that is told when the undo or redo state changes
     * @param l the ChangeListener
     */
    public void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
    }

    /**
     * Remove a ChangeListener
     * @param l the ChangeListener
     */
    public void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
    }

    /**
     * Returns the name of the edit to undo, the name given to DOMUndoManager.start
     * @return the name, or an empty string if there is nothing to undo
     */
    public String getUndoPresentationName() {
        DOMUndoManager manager = updateUndoManager();
        if (manager == null) {
            return "";
        }
        return manager.getUndoPresentationName();
    }

    /**
     * Returns the name of the edit to redo, the name given to DOMUndoManager.start
     * @return the name, or an empty string if there is nothing to redo
     */
    public String getRedoPresentationName() {
        DOMUndoManager manager = updateUndoManager();
        if (manager == null) {
            return "";
        }
        return manager.getRedoPresentationName();
    }

    /**
     * Tell the listeners the undo or redo state has changed, on the Swing thread
     */
    protected void fireChange() {
        if (EventQueue.isDispatchThread()) {
            changeSupport.fireChange();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    changeSupport.fireChange();
                }
            });
        }
    }

    /**
     * Drop the selected elements that are no longer in the document
     * (an undo or redo may remove them) and refresh the canvas
     */
    @SuppressWarnings("unchecked")
    private void updateCanvas() {
        CanvasSelection selection = canvas.getCanvasSelection();
        if (selection != null) {
            List list = selection.getSelectionList();
            if (list != null && !list.isEmpty()) {
                List<Object> newList = new ArrayList<Object>(list.size());
                for (Object obj : list) {
                    if (obj instanceof Node && isInDocument((Node) obj)) {
                        newList.add(obj);
                    }
                }
                if (newList.size() != list.size()) {
                    selection.setSelectionList(new ArrayList(newList));
                }
            }
        }
        canvas.refresh();
    }

    /**
     * Test whether the node is attached to the canvas document
     * @param node the node
     * @return true if the node is in the document
     */
    private boolean isInDocument(Node node) {
        Node doc = canvas.getSVGDocument();
        while (node != null) {
            if (node == doc) {
                return true;
            }
            node = node.getParentNode();
        }
        return false;
    }
}
