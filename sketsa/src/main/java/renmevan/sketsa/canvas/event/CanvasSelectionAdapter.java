package renmevan.sketsa.canvas.event;

/**
 * An empty implementation of CanvasSelectionListener.
 */
public class CanvasSelectionAdapter implements CanvasSelectionListener {

    public void valueChanged(CanvasSelectionEvent evt) {
    }
}
