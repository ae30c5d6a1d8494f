package renmevan.sketsa.undo;

import javax.swing.undo.AbstractUndoableEdit;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * An undoable edit of one DOM mutation event (DOMAttrModified, DOMNodeInserted,
 * DOMNodeRemoved or DOMCharacterDataModified), recorded by the DOMUndoManager.
 * <p>
 * The edits of a batch are undone in reverse order and redone in order, so
 * an edit is undone on the DOM as it was just after its event, and redone on
 * the DOM as it was just before. So the next sibling of an inserted or
 * removed node, kept here, is in its place then.
 */
public class DOMUndoableEdit extends AbstractUndoableEdit {
    protected String type;
    protected Node target;
    /** the Attr of DOMAttrModified, the parent of DOMNodeInserted and DOMNodeRemoved */
    protected Node relatedNode;
    protected String prevValue;
    protected String newValue;
    protected short attrChange;
    /** the next sibling of the inserted or removed node */
    protected Node nextSibling;

    /**
     * Constructor, with the values of a DOM mutation event
     * @param type the event type, for example DOMNodeInserted
     * @param target the event target
     * @param relatedNode the related node of the event
     * @param prevValue the previous value
     * @param newValue the new value
     * @param attrName the attribute name (DOMAttrModified only)
     * @param attrChange the attribute change (DOMAttrModified only)
     */
    public DOMUndoableEdit(String type, Node target, Node relatedNode, String prevValue, String newValue,
            String attrName, short attrChange) {
        this.type = type;
        this.target = target;
        this.relatedNode = relatedNode;
        this.prevValue = prevValue;
        this.newValue = newValue;
        this.attrChange = attrChange;
        // DOMNodeInserted comes after the insertion and DOMNodeRemoved before the removal
        nextSibling = target.getNextSibling();
    }

    @Override
    public void undo() {
        super.undo();
        if (type.equals("DOMAttrModified")) {
            setAttribute(attrChange == MutationEvent.ADDITION ? null : prevValue);
        } else if (type.equals("DOMNodeInserted")) {
            relatedNode.removeChild(target);
        } else if (type.equals("DOMNodeRemoved")) {
            relatedNode.insertBefore(target, nextSibling);
        } else {
            ((CharacterData) target).setData(prevValue);
        }
    }

    @Override
    public void redo() {
        super.redo();
        if (type.equals("DOMAttrModified")) {
            setAttribute(attrChange == MutationEvent.REMOVAL ? null : newValue);
        } else if (type.equals("DOMNodeInserted")) {
            relatedNode.insertBefore(target, nextSibling);
        } else if (type.equals("DOMNodeRemoved")) {
            relatedNode.removeChild(target);
        } else {
            ((CharacterData) target).setData(newValue);
        }
    }

    /**
     * Set the attribute of the target element to the value, or remove it if the value is null
     */
    private void setAttribute(String value) {
        Element element = (Element) target;
        Attr attr = (Attr) relatedNode;
        if (attr.getLocalName() == null) {
            if (value == null) {
                element.removeAttribute(attr.getName());
            } else {
                element.setAttribute(attr.getName(), value);
            }
        } else if (value == null) {
            element.removeAttributeNS(attr.getNamespaceURI(), attr.getLocalName());
        } else {
            element.setAttributeNS(attr.getNamespaceURI(), attr.getName(), value);
        }
    }
}
