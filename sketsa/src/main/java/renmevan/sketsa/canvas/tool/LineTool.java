/*
 * Lets the user drag out a straight line and inserts it as an SVG line element. mousePressed puts
 * both ends of the preview line at the press point. Each mouseDragged moves only the second end,
 * locked to 45-degree steps when Shift is held and rounded to the grid when snapping is on, and
 * paint draws this preview with the tool's paints and stroke. On release, a line at least one
 * pixel long goes through createSVGElement, is appended to the model inside one undo edit and
 * selected, and startTool makes the tool ready for the next line.
 */
package renmevan.sketsa.canvas.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.CanvasModel;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.ColorConvertion;
import renmevan.sketsa.util.DOMUtilities;

import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGStylable;

/**
 * A tools to draw Line element
 */
public class LineTool extends AbstractTool {

    /**
     * Canvas this tool works on; set through setVectorCanvas and used by startTool and every mouse
     * handler.
     */
    private VectorCanvas canvas;

    /**
     * Preview line in view (mouse) coordinates; its first end is the press point and its second
     * end follows the drag.
     */
    private Line2D line = new Line2D.Double();

    /**
     * Extent of the preview before the latest drag, joined with the new extent so one repaint
     * erases the old line and shows the new one.
     */
    private Rectangle2D bounds = new Rectangle2D.Double();

    /** the stroke paint */
    private Paint strokePaint;

    /** the fill paint */
    private Paint fillPaint;

    /** the shape stroke */
    private Stroke stroke;

    /** the width of the stroke */
    private float strokeWidth = 1.0f;

    /**
     * Current drag position after the Shift constraint and grid rounding.
     */
    private int x, y;
    /**
     * Position from the previous drag event; the difference x - lastX is added to the line's
     * second end.
     */
    private int lastX, lastY;

    /**
     * Raw press point, the centre for the Shift angle constraint.
     */
    private int startX, startY;

    /** Creates new LineTool */
    public LineTool() {
        // Defaults are a one-unit black stroke and no fill; createSVGElement writes no
        // stroke-width for width 1.
        stroke = new BasicStroke(strokeWidth);
        strokePaint = Color.BLACK;
        fillPaint = null;
    }

    // AbstractTool
    @Override
    public void paint(Graphics2D g2d) {
        // Save the graphics state so painting that follows this call keeps its own paint and
        // stroke.
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();

        // Filling a Line2D covers no pixels because a line has no interior; the draw below is what
        // shows the preview.
        if (fillPaint != null) {
            g2d.setPaint(fillPaint);
            g2d.fill(line);
        }
        g2d.setPaint(strokePaint);
        g2d.setStroke(stroke);
        g2d.draw(line);

        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }

    @Override
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Set the stroke paint
     * @param strokePaint the specified stroke paint
     */
    public void setStrokePaint(Paint strokePaint) {
        this.strokePaint = strokePaint;
    }

    /**
     * Set the fill Paint
     * @param fillPaint the specified fill Paint
     */
    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    /**
     * Set stroke
     * @param stroke the specified stroke
     */
    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    /**
     * Start the tool
     */
    @Override
    public void startTool() {
        // Reconfigures the selection for drawing and parks the preview as a zero-length line at
        // (-1,-1), so no earlier line stays visible.
        canvas.getCanvasSelection().setEnabledVisible(false, true, false);
        line.setLine(-1, -1, -1, -1);
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

        fireMessageReceived(INFORMATION_MESSAGE, "Click and drag to draw Line");
    }

    /**
     * Overrides java.awt.event.MouseAdapter.mouseDragged
     * @param evt the java.awt.event.MouseEvent
     */
    @Override
    public void mouseDragged(MouseEvent evt) {
        // Only left-button drags move the line; other buttons leave all coordinates untouched.
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }

        lastX = x;
        lastY = y;
        x = evt.getX();
        y = evt.getY();

        // Shift locks the direction around the press point to the nearest multiple of 45 degrees;
        // screen y grows downward, so a positive angle points below the start. Example: start
        // (100,100), mouse (150,130): dx=50, dy=30, angle about 31 degrees, which lies in the 22.5
        // to 67.5 band and is at most 45, so the end becomes (150,150).
        if ((evt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK)
                == InputEvent.SHIFT_DOWN_MASK) {
            int dx = x - startX;
            int dy = y - startY;
            // polar coordinate
            double angle = Math.atan2(y - startY, x - startX);
            angle = Math.toDegrees(angle);
            // The diagonal bands copy dx or dy, chosen by which side of the exact diagonal the
            // angle lies on, into both coordinates with the signs of that quadrant.
            if ((angle >= -22.5) && (angle < +22.5)) {
                y = startY;
            } else if ((angle >= +22.5) && (angle < +67.5)) {
                if (angle <= 45d) {
                    x = startX + dx;
                    y = startY + dx;
                } else {
                    x = startX + dy;
                    y = startY + dy;
                }
            } else if ((angle >= +67.5) && (angle < +112.5)) {
                x = startX;
            } else if ((angle >= +112.5) && (angle < +157.5)) {
                if (angle <= 135d) {
                    x = startX - dy;
                    y = startY + dy;
                } else {
                    x = startX + dx;
                    y = startY - dx;
                }
            } else if (((angle >= +157.5) && (angle <= +180))
                    || ((angle >= -180) && (angle < -157.5))) {
                // startX + dx equals the mouse x, so here only y is pinned.
                x = startX + dx;
                y = startY;
            } else if ((angle >= -157.5) && (angle < -112.5)) {
                if (angle <= -135d) {
                    x = startX + dy;
                    y = startY + dy;
                } else {
                    x = startX + dx;
                    y = startY + dx;
                }
            } else if ((angle >= -112.5) && (angle < -67.5)) {
                x = startX;
            } else if ((angle >= -67.5) && (angle < -22.5)) {
                if (angle <= -45d) {
                    x = startX - dy;
                    y = startY + dy;
                } else {
                    x = startX + dx;
                    y = startY - dx;
                }
            }
        }

        // Rounds each coordinate to the nearest grid multiple: with grid size 10, x = 137 gives
        // round(13.7) = 14, so x = 140.
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            x = gridSize * Math.round((float) x / gridSize);
            y = gridSize * Math.round((float) y / gridSize);
        }

        bounds.setRect(line.getBounds());

        // The second end moves by the change since the last drag rather than being set to (x, y),
        // so it follows the mouse relative to where it already was.
        line.setLine(line.getX1(), line.getY1(),
                line.getX2() + x - lastX, line.getY2() + y - lastY);

        bounds = bounds.createUnion(line.getBounds());

        // The union of the old and new extents, padded by one pixel on each side, is repainted,
        // which avoids repainting the whole canvas.
        canvas.repaint(
                (int) bounds.getX() - 1, (int) bounds.getY() - 1,
                (int) bounds.getWidth() + 2, (int) bounds.getHeight() + 2);
    }

    /**
     * Overrides java.awt.event.MouseAdapter.mousePressed
     * @param evt the java.awt.event.MouseEvent
     */
    @Override
    public void mousePressed(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }

        // startX/startY keep the raw press point for the Shift constraint, while x and y are
        // rounded to the grid below.
        startX = evt.getX();
        startY = evt.getY();
        x = startX;
        y = startY;
        lastX = x;
        lastY = y;

        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            x = gridSize * Math.round((float) x / gridSize);
            y = gridSize * Math.round((float) y / gridSize);
        }

        // Zero-length line at the press point; the full repaint clears anything left from before.
        line.setLine(x, y, x, y);
        canvas.repaint();
    }

    /**
     * Overrides java.awt.event.MouseAdapter.mouseReleased
     * @param evt the java.awt.event.MouseEvent
     */
    @Override
    public void mouseReleased(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }

        // When the ends are less than one pixel apart, nothing is inserted, so a plain click adds
        // no empty line.
        double dist = line.getP1().distance(line.getP2());
        if (dist >= 0d  && dist < 1d) {
            return;
        }

        SVGElement element = createSVGElement();

        CanvasModel model = canvas.getModel();
        DOMUndoManager undoManager = canvas.getUndoManager();
        // The append forms one named undo edit; end sits in finally so the edit is closed even if
        // appendChild throws.
        undoManager.start("Insert Line");
        try {
            model.appendChild(element);
        } finally {
            undoManager.end();
        }

        // make it selected for the ability to be transformed
        List<SVGElement> selectionList = new ArrayList<SVGElement>(1);
        selectionList.add(element);
        canvas.getCanvasSelection().setSelectionList(selectionList);

        // startTool resets the preview for the next line, and refresh redraws the canvas with the
        // inserted element.
        startTool();
        canvas.refresh();
    }

    /**
     * Builds a detached SVG line element from the preview, with its ends mapped from view to
     * document coordinates and its style taken from the tool's stroke and fill; the caller inserts
     * it.
     */
    protected SVGElement createSVGElement() {
        CanvasModel model = canvas.getModel();
        SVGDocument svgDocument = model.getSVGDocument();
        String svgNS = "http://www.w3.org/2000/svg";

        SVGElement element = (SVGElement)
                svgDocument.createElementNS(svgNS, "line");

        double[] srcPts = new double[4];
        double[] dstPts = new double[4];

        srcPts[0] = line.getX1();
        srcPts[1] = line.getY1();
        srcPts[2] = line.getX2();
        srcPts[3] = line.getY2();

        // The inverse of the canvas transform maps mouse coordinates back into document space; for
        // a plain 2x scale, view point (200,100) would map to (100,50).
        AffineTransform at = canvas.getTransform(true);
        try {
            at = at.createInverse();
        } catch (NoninvertibleTransformException ex) {}

        // Both endpoints are transformed in one call: two points, four doubles.
        at.transform(srcPts, 0, dstPts, 0, 2);

        // coordinate
        element.setAttributeNS(null, "x1",
                Float.toString((float) dstPts[0]));
        element.setAttributeNS(null, "y1",
                Float.toString((float) dstPts[1]));
        element.setAttributeNS(null, "x2",
                Float.toString((float) dstPts[2]));
        element.setAttributeNS(null, "y2",
                Float.toString((float) dstPts[3]));

        // style
        SVGStylable stylable = (SVGStylable) element;
        String str;

        // Only a Color paint is written, as a hex string; any other non-null paint sets no stroke
        // property, while null writes stroke none.
        if (strokePaint != null) {
            if (strokePaint instanceof Color){
                str = ColorConvertion.toHexString((Color) strokePaint);
                DOMUtilities.updateProperty(stylable, null, "stroke", str);
            }
        } else {
            DOMUtilities.updateProperty(stylable, null, "stroke", "none");
        }

        // the width of the stroke, unless it is the SVG default of 1
        if ((stroke instanceof BasicStroke) && (((BasicStroke) stroke).getLineWidth() != 1.0f)) {
            str = Float.toString(((BasicStroke) stroke).getLineWidth());
            DOMUtilities.updateProperty(stylable, null, "stroke-width", str);
        }

        // Fill follows the same rules; without a fill paint the line gets fill none.
        if (fillPaint != null) {
            if (fillPaint instanceof Color){
                str = ColorConvertion.toHexString((Color) fillPaint);
                DOMUtilities.updateProperty(stylable, null, "fill", str);
            }
        } else {
            DOMUtilities.updateProperty(stylable, null, "fill", "none");
        }

        return element;
    }

 
}
