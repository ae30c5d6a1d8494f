package renmevan.sketsa.undo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.svg.SVGDocument;

/**
 * DOM Undo Manager
 */
public class DOMUndoManager extends UndoManager {
    /**
     * One listener instance serves all four mutation types, and removal must pass the same
     * instance as registration, so it is created once in the constructor.
     */
    protected EventListener domListener;
    protected SVGDocument document;
    protected EventListenerList listenerList = new EventListenerList();
    /** maximum stack limit */
    protected int limit;
    /** undo stacks */
    protected List<Entry> undoList;
    /** redo stacks */
    protected List<Entry> redoList;
    /** the current compound edit */
    protected Entry currentEntry;
    /** represents the end of editing if the value is true */
    protected boolean end = true;
    /** inProgress property when undo and redo is in progress */
    protected boolean inProgress = false;

    /**
     * Constructor
     */
    public DOMUndoManager() {
        // Default limit of 100 batches for the undo and redo stacks.
        this(100);
    }

    /**
     * Constructor
     * @param limit the maximum stack size for undo and redo
     */
    public DOMUndoManager(int limit) {
        this.limit = limit;
        // The constructor argument is only an initial capacity; the lists themselves do not cap
        // their size, and end() and setLimit enforce the limit.
        this.undoList = new ArrayList<>(limit);
        this.redoList = new ArrayList<>(limit);
        domListener = new EventListener(){
            public void handleEvent(Event evt) {
                domNodeHandleEvent(evt);
            }
        };
    }

    /**
     * Adds an <code>UndoableEditListener</code>.
     * The listener will receive an <code>UndoableEditEvent</code>
     * when a recorded batch of edits ends with at least one undoable edit.
     * @param  l the <code>UndoableEditListener</code> 
     */
    public void addUndoableEditListener(UndoableEditListener l) {
        listenerList.add(UndoableEditListener.class, l);
    }

    /**
     * Removes an <code>UndoableEditListener</code>.
     * @param  l the <code>UndoableEditListener</code>
     */
    public void removeUndoableEditListener(UndoableEditListener l) {
        listenerList.remove(UndoableEditListener.class, l);
    }

   /**
    * Notifies all listeners that have registered interest for
    * notification on this event type.
    */
    protected void fireUndoableEditHappened() {
        // The array holds pairs laid out flat: a listener class at each even index and its
        // listener at the following odd index.
        Object[] listeners = listenerList.getListenerList();
        // add the current compound edit
        UndoableEditEvent event = new UndoableEditEvent(this, this.currentEntry.getCompoundEdit());
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // i always points at a class slot, so i+1 is the matching listener.
            if (listeners[i]==UndoableEditListener.class) {
                ((UndoableEditListener)listeners[i+1]).undoableEditHappened(event);
            }
        }
    }

    /**
     * Returns the limit of the undo and redo stacks.
     * Unless setLimit is invoked this method always returns the 
     * same value, the one specified in the 
     * constructor.
     *
     * @return the maximum number of edits the undo and redo stacks can hold
     */
    @Override
    public int getLimit() {
        return limit;
    }

    /**
     * Sets the limit on the maximum number of undo and redo edits
     * this 
     * manager keeps.
     *
     * @param limit the new limit to set to
     */
    @Override
    public void setLimit(int limit) {
        this.limit = limit;
        // Only undoList is trimmed here. Its oldest batches sit at index 0 and are killed with
        // die() as they are dropped.
        while (undoList.size() > limit) {
            Entry entry = undoList.remove(0);
            CompoundEdit edit = entry.getCompoundEdit();
            edit.die();
        }
    }

    /**
     * Starts the recording/batch of edits, if invoked in the middle
     * any recorded elements will be cancelled
     * @param name the presentation name of the recorded edits
     */
    public void start(String name) {
        // Any entry already open is replaced without being ended, so edits recorded since the
        // previous start are lost.
        this.end = false;
        CompoundEdit compoundEdit = new ExtendedCompoundEdit();
        this.currentEntry = new Entry(name, compoundEdit);
    }

    /**
     * Ends the recording/batch of edits
     */
    @Override
    public void end() {
        // This makes a second end() a no-op. In particular, end() after cancel() returns here,
        // which is what the actions' finally blocks rely on.
        if (end) {
            return;
        }
        this.end = true;
        ExtendedCompoundEdit compoundEdit = (ExtendedCompoundEdit) this.currentEntry.getCompoundEdit();
        // invoke the end first, so we can notify the listener
        compoundEdit.end();
        // Batches with no recorded mutation are neither pushed nor allowed to clear redo, so a
        // start/end pair that changed nothing leaves the history as it was.
        if (compoundEdit.size() > 0) {
            // A new undoable batch invalidates everything that could have been redone.
            redoList.clear();
            // Add the current edit to the undoList
            undoList.add(this.currentEntry);
            // Notify the listeners
            this.fireUndoableEditHappened();
        }
        this.currentEntry = null;

        // enforce limit
        while (undoList.size() > limit) {
           // Enforces the limit by dropping the oldest batch first. For example, with limit 100
           // and 101 entries, the entry at index 0 is removed and killed.
           Entry entry = undoList.remove(0);
            CompoundEdit edit = entry.getCompoundEdit();
            edit.die();
        }
    }

    /**
     * Cancels/stop the recording/batch of edits
     */
    public void cancel() {
        // DOM changes already made stay applied but are no longer recorded. Setting end also stops
        // domNodeHandleEvent from touching the null entry.
        this.end = true;
        this.currentEntry = null;
    }
    
    /**
     * Clears all redoable and undoable edits from this manager.
     */
    @Override
    public void discardAllEdits() {
        undoList.clear();
        redoList.clear();
        // Closing any open batch stops further mutations from being recorded until the next
        // start().
        end = true;
        inProgress = false;
    }

    /**
     * Returns true if there are undoable edits
     * available in the undoList.
     *
     * @return true if a call to undo will succeed
     */
    @Override
    public boolean canUndo() {
        return !undoList.isEmpty();
    }

    /**
     * Returns true if there are redoable edits
     * available in the redoList.
     *
     * @return true if a call to redo will succeed
     */
    @Override
    public boolean canRedo() {
        return !redoList.isEmpty();
    }

    /**
     * Undoes the last undoable edit and add it to the redoList.
     * For information on how DOMUndoManager decides
     * what can be undone, see {@link #canUndo canUndo}.
     *
     * @exception CannotUndoException if there are no undoable edits
     *                made
     */
    @Override
    public synchronized void undo() throws CannotUndoException {
        if (!canUndo()) {
            throw new CannotUndoException();
        }
        // signal the DOMNodeHandleEvents to ignore the event
        inProgress = true;
        try {
            // Reverting the batch changes the DOM and fires mutation events. inProgress keeps
            // those events out of any open batch.
            Entry entry = undoList.remove(undoList.size()-1);
            CompoundEdit edit = entry.getCompoundEdit();
            // If undo() throws, the entry has already left undoList and is not placed on redoList.
            edit.undo();
            redoList.add(entry);
        } finally {
            // signal undo has finished, ready for DOMNodeHandleEvents
            inProgress = false;
        }
    }

    /**
     * Redoes the undoable edit and transfer it back to undoList.
     * For information on how DOMUndoManager decides
     * what can be redone, see {@link #canRedo canRedo}.
     *
     * @exception CannotRedoException if there are no redoable edits
     *                available
     */
    @Override
    public synchronized void redo() throws CannotRedoException {
        if (!canRedo()) {
            throw new CannotRedoException();
        }
        // signal the DOMNodeHandleEvents to ignore the event
        inProgress = true;
        try {
            Entry entry = redoList.remove(redoList.size()-1);
            CompoundEdit edit = entry.getCompoundEdit();
            // As in undo(), the entry is removed before redo() runs and is only pushed back onto
            // undoList if redo() succeeds.
            edit.redo();
            undoList.add(entry);
        } finally {
            // signal the redo has finished, ready for DOMNodeHandleEvents
            inProgress = false;
        }
    }

    /**
     * Listeners move from the old root element to the new one, so only one document is ever
     * observed. A null document only detaches.
     */
    public void setSVGDocument(SVGDocument doc) {
        SVGDocument old = this.document;
        if (old != null) {
            // remove the DOMNodeHandleEvents
            removeDOMEventListener((EventTarget) old.getDocumentElement());
        }
        this.document = doc;
        if (this.document != null) {
            // add the DOMNodeHandleEvents
            addDOMEventListener((EventTarget) this.document.getDocumentElement());
        }
    }

    /**
     * Returns either <code>getRedoPresentationName</code> or
     * <code>getUndoPresentationName</code>, depending on
     * the state of the receiver.
     * This returns the value of calling <code>getUndoPresentationName</code>
     * if the recording of edits has ended,
     * otherwise <code>getRedoPresentationName</code>
     *
     * @return if ended, the value returned by getUndoPresentationName,
     *         otherwise the value returned by getRedoPresentationName
     */
    @Override
    public synchronized String getUndoOrRedoPresentationName() {
        if (end) {
            return getUndoPresentationName();
        } else {
            return getRedoPresentationName();
        }
    }

    /**
     * Returns the presentationName of the next undoable edit,
     * that is it returns <code>getPresentationName</code> on the last 
     * undoable edit. If there are
     * no undoable edits, this returns an empty string.
     *
     * @return presentationName of the next undoable edit
     */
    @Override
    public synchronized String getUndoPresentationName() {
        if (canUndo()) {
            Entry entry = undoList.get(undoList.size()-1);
            return entry.getName();
        }
        // Callers get an empty string, not null, when there is nothing to undo.
        return "";
    }

    /**
     * Returns the presentationName of the next redoable edit,
     * that is it returns <code>getPresentationName</code> on the last 
     * redoable edit. If there are
     * no redoable edits, this returns an empty string.
     *
     * @return presentationName of the next redoable edit
     */
    @Override
    public synchronized String getRedoPresentationName() {
        if (canRedo()) {
            Entry entry = redoList.get(redoList.size()-1);
            return entry.getName();
        }
        return "";
    }

    protected void addDOMEventListener(EventTarget et) {
        // These four mutation events bubble. A non-capturing listener on the root element
        // therefore sees changes on the root and anywhere below it.
        et.addEventListener("DOMAttrModified", domListener, false);
        et.addEventListener("DOMNodeInserted", domListener, false);
        et.addEventListener("DOMNodeRemoved", domListener, false);
        et.addEventListener("DOMCharacterDataModified", domListener, false);
    }

    protected void removeDOMEventListener(EventTarget et) {
        // Type, listener and useCapture must match the values in addDOMEventListener, or the
        // registration stays in place.
        et.removeEventListener("DOMAttrModified", domListener, false);
        et.removeEventListener("DOMNodeInserted", domListener, false);
        et.removeEventListener("DOMNodeRemoved", domListener, false);
        et.removeEventListener("DOMCharacterDataModified", domListener, false);
    }

    protected void domNodeHandleEvent(Event evt) {
        // don't record anything if the undo manager is not started yet
        if (end) {
            return;
        }
        if (inProgress) {
            // ignore, because we should be inProgress due to
            // this is caused by undo or redo
            return;
        }
        
        // The cast holds because only mutation event types are registered in addDOMEventListener.
        MutationEvent me = (MutationEvent) evt;
        EventTarget et = me.getTarget();

        // construct the edit
        DOMUndoableEdit edit = new DOMUndoableEdit(me.getType(),
                (Node) et, me.getRelatedNode(),
                me.getPrevValue(), me.getNewValue(),
                me.getAttrName(), me.getAttrChange());

        // now add into compound edit
        CompoundEdit compoundEdit = this.currentEntry.getCompoundEdit();
        // The compound edit stays open until end(), so it still accepts added edits here.
        compoundEdit.addEdit(edit);
    }

    /**
     * Pairs the presentation name given to start() with the batch of DOM edits it recorded.
     */
    public class Entry {
        private String name;
        private CompoundEdit edit;

        public Entry(String name, CompoundEdit edit) {
            this.name = name;
            this.edit = edit;
        }

        public String getName() {
            return this.name;
        }

        public CompoundEdit getCompoundEdit() {
            return this.edit;
        }
    }

    /**
     * Exposes the count of the protected edits list so end() can skip empty batches.
     */
    public class ExtendedCompoundEdit extends CompoundEdit {
        /**
         * Return the number of edits
         */
        public int size() {
            return edits.size();
        }
    }
}
