package renmevan.sketsa.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * An undoable edit of a single DOM mutation event, recorded by the DOMUndoManager.
 * It handles the DOMAttrModified, DOMNodeInserted, DOMNodeRemoved and
 * DOMCharacterDataModified events.
 * <p>
 * The edits of a batch are undone in reverse order and redone in order, so
 * every edit is undone on the DOM as it was just after the event, and redone
 * on the DOM as it was just before the event. That is why the next sibling
 * of an inserted or removed node is kept when the edit is constructed.
 */
public class DOMUndoableEdit extends AbstractUndoableEdit {
    public static final String ATTR_MODIFIED = "DOMAttrModified";
    public static final String NODE_INSERTED = "DOMNodeInserted";
    public static final String NODE_REMOVED = "DOMNodeRemoved";
    public static final String CHARACTER_DATA_MODIFIED = "DOMCharacterDataModified";

    /** the mutation event type */
    protected String type;
    /** the event target */
    protected Node target;
    /** the related node, the Attr node or the parent node */
    protected Node relatedNode;
    protected String prevValue;
    protected String newValue;
    protected String attrName;
    protected short attrChange;
    /** the parent of the inserted or removed node */
    protected Node parent;
    /** the next sibling of the inserted or removed node, null if it is the last child */
    protected Node nextSibling;

    /**
     * Constructor, with the values of a DOM mutation event
     * @param type the event type, for example DOMNodeInserted
     * @param target the event target
     * @param relatedNode the related node of the event
     * @param prevValue the previous value
     * @param newValue the new value
     * @param attrName the attribute name (DOMAttrModified only)
     * @param attrChange the attribute change (DOMAttrModified only), one of
     * MutationEvent.MODIFICATION, MutationEvent.ADDITION or MutationEvent.REMOVAL
     */
    public DOMUndoableEdit(String type, Node target, Node relatedNode, String prevValue, String newValue,
            String attrName, short attrChange) {
        this.type = type;
        this.target = target;
        this.relatedNode = relatedNode;
        this.prevValue = prevValue;
        this.newValue = newValue;
        this.attrName = attrName;
        this.attrChange = attrChange;

        if (NODE_INSERTED.equals(type) || NODE_REMOVED.equals(type)) {
            // DOMNodeInserted is fired after the insertion and DOMNodeRemoved
            // before the removal, so the node is still in its place here
            parent = target.getParentNode();
            if (parent == null) {
                parent = relatedNode;
            }
            nextSibling = target.getNextSibling();
        }
    }

    /**
     * Undo the DOM mutation
     * @throws CannotUndoException if the edit can not be undone
     */
    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        try {
            if (ATTR_MODIFIED.equals(type)) {
                if (attrChange == MutationEvent.ADDITION) {
                    removeAttribute();
                } else {
                    setAttribute(prevValue);
                }
            } else if (NODE_INSERTED.equals(type)) {
                removeNode();
            } else if (NODE_REMOVED.equals(type)) {
                insertNode();
            } else if (CHARACTER_DATA_MODIFIED.equals(type)) {
                ((CharacterData) target).setData(prevValue);
            }
        } catch (DOMException ex) {
            CannotUndoException cue = new CannotUndoException();
            cue.initCause(ex);
            throw cue;
        }
    }

    /**
     * Redo the DOM mutation
     * @throws CannotRedoException if the edit can not be redone
     */
    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            if (ATTR_MODIFIED.equals(type)) {
                if (attrChange == MutationEvent.REMOVAL) {
                    removeAttribute();
                } else {
                    setAttribute(newValue);
                }
            } else if (NODE_INSERTED.equals(type)) {
                insertNode();
            } else if (NODE_REMOVED.equals(type)) {
                removeNode();
            } else if (CHARACTER_DATA_MODIFIED.equals(type)) {
                ((CharacterData) target).setData(newValue);
            }
        } catch (DOMException ex) {
            CannotRedoException cre = new CannotRedoException();
            cre.initCause(ex);
            throw cre;
        }
    }

    /**
     * Returns the event type as the presentation name
     * @return the event type
     */
    @Override
    public String getPresentationName() {
        return type;
    }

    /**
     * Insert the target node back into its parent, before the remembered next sibling
     */
    protected void insertNode() {
        if (nextSibling != null && nextSibling.getParentNode() == parent) {
            parent.insertBefore(target, nextSibling);
        } else {
            parent.appendChild(target);
        }
    }

    /**
     * Remove the target node from its parent
     */
    protected void removeNode() {
        Node p = target.getParentNode();
        if (p != null) {
            p.removeChild(target);
        }
    }

    /**
     * Set the attribute of the target element to the value
     * @param value the attribute value
     */
    protected void setAttribute(String value) {
        Element element = (Element) target;
        String localName = getAttrLocalName();
        if (localName == null) {
            element.setAttribute(getAttrQualifiedName(), value);
        } else {
            element.setAttributeNS(getAttrNamespaceURI(), getAttrQualifiedName(), value);
        }
    }

    /**
     * Remove the attribute from the target element
     */
    protected void removeAttribute() {
        Element element = (Element) target;
        String localName = getAttrLocalName();
        if (localName == null) {
            element.removeAttribute(getAttrQualifiedName());
        } else {
            element.removeAttributeNS(getAttrNamespaceURI(), localName);
        }
    }

    private String getAttrNamespaceURI() {
        if (relatedNode instanceof Attr) {
            return relatedNode.getNamespaceURI();
        }
        return null;
    }

    private String getAttrLocalName() {
        if (relatedNode instanceof Attr) {
            return relatedNode.getLocalName();
        }
        return null;
    }

    private String getAttrQualifiedName() {
        if (relatedNode instanceof Attr) {
            return relatedNode.getNodeName();
        }
        return attrName;
    }
}
