/*
 * Builds an SVG path of cubic Bézier segments from a series of press-drag-release gestures. The
 * first press creates the path with a moveto, inserts it in an undo edit and selects it; each
 * later press ends the segment being edited at the press point and starts a new one there.
 * Dragging places the new segment's first control point and mirrors it through the anchor to give
 * the previous segment's second control point, keeping the curve smooth there. Releases append
 * finished segments, and releasing inside the start marker closes the path and resets.
 */
package renmevan.sketsa.canvas.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.CanvasModel;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.options.CanvasOptions;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.ColorConvertion;
import renmevan.sketsa.util.DOMUtilities;

import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGPathElement;
import org.w3c.dom.svg.SVGPathSeg;
import org.w3c.dom.svg.SVGPathSegClosePath;
import org.w3c.dom.svg.SVGStylable;

/**
 * A tools to draw Path element
 */
public class PenTool extends AbstractTool {

    /**
     * Canvas the tool draws on; set through setVectorCanvas and used by startTool and every mouse
     * handler.
     */
    protected VectorCanvas canvas;

    /** the stroke paint */
    protected Paint strokePaint;

    /** the fill paint */
    protected Paint fillPaint;

    /** the shape stroke */
    protected Stroke stroke;

    /** the width of the stroke */
    protected float strokeWidth = 1.0f;

    /** the current mouse coordinate */
    private int x, y;

    /** the press point used to constrain the drag when shift key is down */
    private int startX, startY;

    /**
     * Square marker around the first point of the path; null until the first press, and a release
     * inside it closes the path.
     */
    private Rectangle2D initHandle;

    /** the dashed stroke */
    private Stroke dashed;

    /**
     * Segment being finished, in view coordinates, running from the previous anchor to the last
     * pressed point; dragging updates its second control point, paint shows it, and a release
     * appends it.
     */
    private CubicCurve2D lastCubic;

    /**
     * Next segment: it starts at the newest anchor, its first control point follows the drag, and
     * the next press sets its end.
     */
    private CubicCurve2D cubic;

    /**
     * Area repainted for the previous drag, joined with the new area so the old handles are
     * erased.
     */
    private Rectangle2D bounds = new Rectangle2D.Double();

    /**
     * Becomes true when a press after the first turns lastCubic into a real segment; only then
     * does a release append a curveto. Whenever it is true initHandle is non-null, since reset
     * clears both and only the branch with a marker sets it.
     */
    private boolean appendFlag;

    /**
     * Path element being built; its segment list grows with each appending release.
     */
    private SVGElement element;

    /** Creates new PenTool */
    public PenTool() {
        stroke = new BasicStroke(strokeWidth);
        strokePaint = Color.BLACK;
        fillPaint = null;

        // reset gives both curves initial objects so paint can run before the first press.
        reset();

        float[] dash1 = { 4.0f };

        // One-unit stroke with 4-unit dashes and gaps, used for the lines joining each control
        // point to its mirror.
        dashed = new BasicStroke(1.0f, 
            BasicStroke.CAP_BUTT, 
            BasicStroke.JOIN_MITER, 
            10.0f, dash1, 0.0f);
    }

    @Override
    public void paint(Graphics2D g2d) {
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();

        // Everything below uses the stroke paint, including the filled start marker and the handle
        // squares.
        g2d.setPaint(strokePaint);
        g2d.setStroke(stroke);

        if (initHandle != null) {
            g2d.fill(initHandle);
        }
        
        g2d.draw(lastCubic);

        Rectangle2D r = new Rectangle2D.Float();
        // initial point
        double dx1 = lastCubic.getX1();
        double dy1 = lastCubic.getY1();

        // anchor point
        double dx2 = lastCubic.getX2();
        double dy2 = lastCubic.getY2();

        // control point
        double x1 = lastCubic.getCtrlX1();
        double y1 = lastCubic.getCtrlY1();

        double x2 = lastCubic.getCtrlX2();
        double y2 = lastCubic.getCtrlY2();

        // reflect of control point
        double rx1 = reflect(x1, dx1);
        double ry1 = reflect(y1, dy1);
        double rx2 = reflect(x2, dx2);
        double ry2 = reflect(y2, dy2);

        // Each handle square is twice the half-size wide and centred on its point; with an option
        // value of 7, integer division gives 3, so the square is 6 by 6.
        CanvasOptions prefs = CanvasOptions.getInstance();
        int handleSize = prefs.getHandleSize() / 2;

        // Four squares: the first control point and its mirror through the start, and the second
        // control point and its mirror through the end.
        r.setFrameFromCenter(x1, y1, x1 - handleSize, y1 - handleSize);
        g2d.draw(r);

        r.setFrameFromCenter(rx1, ry1, rx1 - handleSize, ry1 - handleSize);
        g2d.draw(r);

        r.setFrameFromCenter(x2, y2, x2 - handleSize, y2 - handleSize);
        g2d.draw(r);

        r.setFrameFromCenter(rx2, ry2, rx2 - handleSize, ry2 - handleSize);
        g2d.draw(r);

        g2d.setStroke(dashed);

        // Each dashed line joins a control point to its mirror and so passes through the anchor,
        // showing the tangent there; coordinates are cut to whole pixels.
        g2d.drawLine((int) x1, (int) y1, (int) rx1, (int) ry1);
        g2d.drawLine((int) x2, (int) y2, (int) rx2, (int) ry2);

        // Restore the graphics state saved at the top.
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
        // reset drops any unfinished path state, so the next press starts a new path instead of
        // extending the previous one.
        reset();
        canvas.getCanvasSelection().setEnabledVisible(false, true, false);
        canvas.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

        fireMessageReceived(INFORMATION_MESSAGE,
                "Click and drag to draw Curve. Click on initial point to close the Curve");
    }

    /**
     * Returns to the state before the first point: no start marker, new zero curves and nothing to
     * append, so the next press creates a new path element.
     */
    private void reset() {
        initHandle = null;
        lastCubic = new CubicCurve2D.Float();
        cubic = new CubicCurve2D.Float();

        appendFlag = false;
    }

    /**
     * Mirrors value through center, giving 2*center - value; for example, value 130 around center
     * 100 gives 70.
     */
    private double reflect(double value, double center) {
        double dist = value - center;
        return center - dist;
    }

    /**
     * Screen area that changes during a drag: the curve's integer bounds plus the squares at the
     * second control point and its mirror through the end. Dragging does not move the first
     * control point's handles, so they are not included.
     */
    private Rectangle2D calculateBounds(CubicCurve2D lastCubic) {
        Area area = new Area();
        area.add(new Area(lastCubic.getBounds()));

        // control point
        Rectangle2D r = new Rectangle2D.Double();
        CanvasOptions prefs = CanvasOptions.getInstance();

        int handleSize = prefs.getHandleSize() / 2;

        // anchor point
        double dx2 = lastCubic.getX2();
        double dy2 = lastCubic.getY2();

        double x2 = lastCubic.getCtrlX2();
        double y2 = lastCubic.getCtrlY2();

        // reflect of control point
        double rx2 = reflect(x2, dx2);
        double ry2 = reflect(y2, dy2);

        r.setFrameFromCenter(x2, y2, x2 - handleSize, y2 - handleSize);
        area.add(new Area(r.getBounds()));

        r.setFrameFromCenter(rx2, ry2, rx2 - handleSize, ry2 - handleSize);
        area.add(new Area(r.getBounds()));

        return area.getBounds2D();
    }

    /**
     * Overrides java.awt.event.MouseAdapter.mouseDragged
     * @param evt the java.awt.event.MouseEvent
     */
    @Override
    public void mouseDragged(MouseEvent evt) {
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }

        x = evt.getX();
        y = evt.getY();

        // Shift locks the direction from the raw press point to the nearest 45 degrees: press
        // (100,100), mouse (150,130) gives about 31 degrees, which lies in the 22.5 to 67.5 band
        // and is at most 45, so the point becomes (150,150).
        if ((evt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK)
                == InputEvent.SHIFT_DOWN_MASK) {
            int dx = x - startX;
            int dy = y - startY;
            // polar coordinate
            double angle = Math.atan2(y - startY, x - startX);
            angle = Math.toDegrees(angle);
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

        // Rounds to the grid: with grid size 20, y = 109 gives round(5.45) = 5, so y = 100.
        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            x = gridSize * Math.round((float) x / gridSize);
            y = gridSize * Math.round((float) y / gridSize);
        }

        // The drag point becomes the first control point of the next segment.
        cubic.setCurve(cubic.getX1(), cubic.getY1(),
                x, y,
                cubic.getCtrlX2(), cubic.getCtrlY2(),
                cubic.getX2(), cubic.getY2());

        // Its mirror through the next segment's start, which is also the end of lastCubic, becomes
        // lastCubic's second control point, so both tangents lie on one line. For example, anchor
        // (100,100) and mouse (130,80) give (70,120).
        double reflectX = reflect(x, cubic.getX1());
        double reflectY = reflect(y, cubic.getY1());

        lastCubic.setCurve(lastCubic.getX1(), lastCubic.getY1(),
                lastCubic.getCtrlX1(), lastCubic.getCtrlY1(),
                reflectX, reflectY,
                lastCubic.getX2(), lastCubic.getY2());

        // Repaint the union of the last and new areas, then keep only the new area for the next
        // drag.
        Rectangle2D newBounds = calculateBounds(lastCubic);
        Rectangle2D.union(bounds, newBounds, bounds);
        Rectangle r = bounds.getBounds();
        canvas.repaint(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
        bounds = newBounds;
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

        // startX/startY keep the raw press point for the Shift constraint; x and y are rounded to
        // the grid to form the anchor.
        x = evt.getX();
        y = evt.getY();

        startX = x;
        startY = y;

        if (canvas.isSnapToGrid()) {
            int gridSize = canvas.getCanvasGrid().getGridSize();
            x = gridSize * Math.round((float) x / gridSize);
            y = gridSize * Math.round((float) y / gridSize);
        }

        // First press of a path: mark the start, collapse both curves onto it, then create the
        // element with its moveto, insert it and select it.
        if (initHandle == null) {
            initHandle = new Rectangle2D.Float();

            CanvasOptions prefs = CanvasOptions.getInstance();
            int handleSize = prefs.getHandleSize() / 2;

            initHandle.setFrameFromCenter(x, y, x - handleSize, y - handleSize);

            lastCubic.setCurve(x, y, x, y, x, y, x, y);
            cubic.setCurve(x, y, x, y, x, y, x, y);

            // create the element
            element = createSVGElement();

            // insert the initial point
            SVGPathSeg svgPathSeg = createSVGPathSegMovetoAbs(x, y);
            addSVGSeg(svgPathSeg);

            // insert the element
            DOMUndoManager undoManager = canvas.getUndoManager();
            // Inserting the element is recorded as one named undo edit.
            undoManager.start("Draw Curve");
            CanvasModel model = canvas.getModel();
            model.appendChild(element);
            undoManager.end();
            // make it selected for the ability to be transformed
            List<SVGElement> selectionList = new ArrayList<SVGElement>(1);
            selectionList.add(element);
            // The selection's visibility flags are turned off before the new path is made the
            // selection.
            canvas.getCanvasSelection().setVisible(false, false);
            canvas.getCanvasSelection().setSelectionList(selectionList);
        } else {
            // Later press: the current segment ends at the press point, with its second control
            // point there too until a drag moves it, and it is copied to lastCubic; cubic then
            // restarts with all four points on that anchor.
            cubic.setCurve(cubic.getX1(), cubic.getY1(),
                    cubic.getCtrlX1(), cubic.getCtrlY1(),
                    x, y, x, y);
            // The clone gives lastCubic its own object, so the setCurve on cubic below leaves it
            // unchanged.
            lastCubic = (CubicCurve2D) cubic.clone();

            cubic.setCurve(lastCubic.getX2(), lastCubic.getY2(),
                    x, y, x, y, x, y);

            appendFlag = true;
        }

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

        // appendFlag is still false after the first press, so a release then adds nothing beyond
        // the moveto.
        if (appendFlag) {

            // append path data
            SVGPathElement pathElement = (SVGPathElement) element;
            // lastCubic is mapped into document coordinates and appended as an absolute curveto.
            SVGPathSeg svgPathSeg = createSVGPathSegCurvetoCubicAbs(lastCubic);
            addSVGSeg(svgPathSeg);

            // check for Z ClosePath
            if (initHandle.contains(evt.getPoint())) {
                SVGPathSegClosePath svgClosePath =
                    pathElement.createSVGPathSegClosePath();
                addSVGSeg(svgClosePath);
                reset();
            }

            canvas.refresh();
        }
    }

    /**
     * Creates a detached path element whose style holds the tool's stroke, stroke width and fill;
     * segments are added later through addSVGSeg on the element field.
     */
    private SVGElement createSVGElement() {
        CanvasModel model = canvas.getModel();
        SVGDocument svgDocument = model.getSVGDocument();
        String svgNS = "http://www.w3.org/2000/svg";

        SVGElement elt = (SVGElement)
                svgDocument.createElementNS(svgNS, "path");

        // style
        SVGStylable stylable = (SVGStylable) elt;
        String str;

        if (strokePaint != null) {
            if (strokePaint instanceof Color) {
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

        if (fillPaint != null) {
            if (fillPaint instanceof Color) {
                str = ColorConvertion.toHexString((Color) fillPaint);
                DOMUtilities.updateProperty(stylable, null, "fill", str);
            }
        } else {
            DOMUtilities.updateProperty(stylable, null, "fill", "none");
        }

        return elt;
    }

    /**
     * Appends to the segment list of the element field, so that field must already hold the path.
     */
    private void addSVGSeg(SVGPathSeg svgPathSeg) {
        SVGPathElement pathElement = (SVGPathElement) element;
        pathElement.getPathSegList().appendItem(svgPathSeg);
    }

    /**
     * Maps one view point to document coordinates with the inverse canvas transform and makes an
     * absolute moveto on the current element.
     */
    private SVGPathSeg createSVGPathSegMovetoAbs(float x, float y) {
        double[] srcPts = new double[2];
        double[] dstPts = new double[2];

        srcPts[0] = x;
        srcPts[1] = y;
        AffineTransform at = canvas.getTransform(true);
        try {
            at = at.createInverse();
        } catch (NoninvertibleTransformException e) {
        }

        at.transform(srcPts, 0, dstPts, 0, 1);

        SVGPathElement pathElement = (SVGPathElement) element;
        return pathElement.createSVGPathSegMovetoAbs(
                (float) dstPts[0], (float) dstPts[1]);
    }

    private SVGPathSeg createSVGPathSegCurvetoCubicAbs(
            CubicCurve2D cubicCurve) {
        // An SVG cubic curveto takes its end point first and then the two control points, so the
        // array is filled in that order and all three points are transformed in one call.
        double[] srcPts = new double[6];
        double[] dstPts = new double[6];

        // the anchor point
        srcPts[0] = cubicCurve.getX2();
        srcPts[1] = cubicCurve.getY2();
        // the control point 1
        srcPts[2] = cubicCurve.getCtrlX1();
        srcPts[3] = cubicCurve.getCtrlY1();
        // the control point 2
        srcPts[4] = cubicCurve.getCtrlX2();
        srcPts[5] = cubicCurve.getCtrlY2();

        AffineTransform at = canvas.getTransform(true);
        try {
            at = at.createInverse();
        } catch (NoninvertibleTransformException e) {
        }

        at.transform(srcPts, 0, dstPts, 0, 3);

        SVGPathElement pathElement = (SVGPathElement) element;
        return pathElement.createSVGPathSegCurvetoCubicAbs(
                (float) dstPts[0], (float) dstPts[1],
                (float) dstPts[2], (float) dstPts[3],
                (float) dstPts[4], (float) dstPts[5]);
    }
}
