/*
 * Adapts the canvas's DOMUndoManager to the platform's UndoRedo interface. Every query and
 * presentation name goes straight to the manager, so nothing is cached here. Listeners only learn
 * through ChangeSupport that something moved, and must read canUndo, canRedo and the names again.
 */
package renmevan.sketsa.windows.canvas;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;

import org.openide.awt.UndoRedo;
import org.openide.util.ChangeSupport;

/**
 * The platform's UndoRedo of a canvas window, over the DOMUndoManager of
 * its canvas. The listeners are told after each edit, undo and redo, and
 * when the canvas gets another document.
 */
public class CanvasUndoRedo implements UndoRedo {
    private DOMUndoManager undoManager;
    private ChangeSupport changeSupport = new ChangeSupport(this);

    /**
     * Constructor
     * @param canvas the VectorCanvas
     */
    public CanvasUndoRedo(VectorCanvas canvas) {
        // The manager is taken once at construction and used by every later call.
        undoManager = canvas.getUndoManager();
        undoManager.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent evt) {
                changeSupport.fireChange();
            }
        });
        // A new document changes the undo state without any edit passing through the manager, so
        // only this property listener tells the listeners to read it again.
        canvas.addPropertyChangeListener("document", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                changeSupport.fireChange();
            }
        });
    }

    public boolean canUndo() {
        return undoManager.canUndo();
    }

    public boolean canRedo() {
        return undoManager.canRedo();
    }

    public void undo() throws CannotUndoException {
        // If the manager throws CannotUndoException, the exception leaves before fireChange, so
        // listeners are not told.
        undoManager.undo();
        changeSupport.fireChange();
    }

    public void redo() throws CannotRedoException {
        // Same order as undo: a CannotRedoException skips the notification.
        undoManager.redo();
        changeSupport.fireChange();
    }

    public void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
    }

    public String getUndoPresentationName() {
        return undoManager.getUndoPresentationName();
    }

    public String getRedoPresentationName() {
        return undoManager.getRedoPresentationName();
    }
}
