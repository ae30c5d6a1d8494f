package renmevan.sketsa.canvas;

/**
 * The grid of the canvas, used by the tools to snap the pointer
 * when the canvas snaps to the grid.
 */
public class CanvasGrid {

    /** the distance between two grid lines, in canvas pixels */
    private int gridSize = 10;

    /** Creates new CanvasGrid */
    public CanvasGrid() {
    }

    /**
     * Returns the distance between two grid lines, in canvas pixels.
     *
     * @return the grid size
     */
    public int getGridSize() {
        return gridSize;
    }

    /**
     * Set the distance between two grid lines, in canvas pixels.
     *
     * @param gridSize the new grid size, greater than 0
     */
    public void setGridSize(int gridSize) {
        if (gridSize <= 0) {
            throw new IllegalArgumentException("gridSize must be greater than 0");
        }
        this.gridSize = gridSize;
    }
}
