package renmevan.sketsa.canvas.tool;

import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.canvas.event.ToolMessageListener;

/**
 * A tool of the canvas. The canvas gives the current tool its mouse events
 * (in canvas pixels) and lets it paint over the drawing.
 */
public interface Tool extends MouseListener, MouseMotionListener {

    /** the type of a plain information message */
    public static final int INFORMATION_MESSAGE = 0;

    /**
     * Set the canvas this tool works on.
     *
     * @param canvas the canvas
     */
    public void setVectorCanvas(VectorCanvas canvas);

    /**
     * Start the tool, called by the canvas when the tool becomes
     * the current tool.
     */
    public void startTool();

    /**
     * Paint what the tool shows over the drawing, in canvas pixels.
     *
     * @param g2d the graphics of the canvas
     */
    public void paint(Graphics2D g2d);

    /**
     * Adds a listener for the messages of this tool.
     *
     * @param l the listener
     */
    public void addToolMessageListener(ToolMessageListener l);

    /**
     * Removes a listener for the messages of this tool.
     *
     * @param l the listener
     */
    public void removeToolMessageListener(ToolMessageListener l);
}
