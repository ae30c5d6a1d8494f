package renmevan.sketsa.canvas;

/**
 * The grid of the canvas, used by the tools to snap the pointer
 * when the canvas snaps to the grid (it does not).
 */
public class CanvasGrid {

    /** the distance between two grid lines, in canvas pixels */
    private final int gridSize = 10;

    /**
     * Returns the distance between two grid lines, in canvas pixels.
     *
     * @return the grid size
     */
    public int getGridSize() {
        return gridSize;
    }
}
