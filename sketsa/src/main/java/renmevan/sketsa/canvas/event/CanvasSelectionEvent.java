package renmevan.sketsa.canvas.event;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The event sent when the selection of the canvas changes.
 */
public class CanvasSelectionEvent extends EventObject {

    private List<Element> selectionList;

    /**
     * Creates new CanvasSelectionEvent
     *
     * @param source the CanvasSelection whose value changed
     * @param selectionList the selected elements, in the order of selection
     */
    public CanvasSelectionEvent(Object source, List<Element> selectionList) {
        super(source);
        this.selectionList = Collections.unmodifiableList(selectionList);
    }

    /**
     * Returns the selected elements, in the order of selection.
     *
     * @return the selected elements, never <code>null</code>
     */
    public List<Element> getSelectionList() {
        return selectionList;
    }
}
