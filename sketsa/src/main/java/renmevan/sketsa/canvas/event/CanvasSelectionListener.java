package renmevan.sketsa.canvas.event;

import java.util.EventListener;

/**
 * The listener that is notified when the selection of the canvas changes.
 */
public interface CanvasSelectionListener extends EventListener {

    /**
     * Called when the selection has changed.
     *
     * @param evt the event holding the new selection
     */
    public void valueChanged(CanvasSelectionEvent evt);
}
