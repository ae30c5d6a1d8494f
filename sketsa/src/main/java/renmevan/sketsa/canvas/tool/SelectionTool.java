package renmevan.sketsa.canvas.tool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.CanvasSelection;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Element;

/**
 * The tool to select and move the elements.
 * <p>
 * A click selects the element under the pointer, Shift+click adds it to the
 * selection, a click on empty space clears the selection. Dragging moves
 * the selection: on release the move is one undoable edit, "Move", that
 * puts a translate in front of the transform of each moved element.
 */
public class SelectionTool extends AbstractTool {

    /** how far the pointer must go before a press becomes a move */
    private static final int DRAG_THRESHOLD = 3;

    private static final Pattern LEADING_TRANSLATE = Pattern.compile(
            "\\s*translate\\s*\\(\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)"
            + "(?:\\s*,\\s*|\\s+)?([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)?\\s*\\)\\s*,?\\s*(.*)",
            Pattern.DOTALL);

    private VectorCanvas canvas;

    /** the press point, when a press may become a move */
    private Point pressPoint;

    /** the current pointer while moving */
    private Point dragPoint;

    /** true once the pointer has gone past the drag threshold */
    private boolean moving = false;

    /** the bounds of the moved elements, in canvas pixels, at the press */
    private List<Rectangle2D> movingBounds;

    private Stroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, new float[] {3.0f, 3.0f}, 0.0f);

    /** Creates new SelectionTool */
    public SelectionTool() {
    }

    @Override
    public void setVectorCanvas(VectorCanvas canvas) {
        super.setVectorCanvas(canvas);
        this.canvas = canvas;
    }

    /**
     * Start the tool
     */
    @Override
    public void startTool() {
        reset();
        canvas.getCanvasSelection().setEnabledVisible(true, true, true);
        canvas.setCursor(Cursor.getDefaultCursor());

        fireMessageReceived(INFORMATION_MESSAGE,
                "Click to select, Shift+Click to add to the selection, drag to move the selection");
    }

    private void reset() {
        pressPoint = null;
        dragPoint = null;
        moving = false;
        movingBounds = null;
    }

    @Override
    public void paint(Graphics2D g2d) {
        if (!moving || movingBounds == null) {
            return;
        }
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();

        int dx = dragPoint.x - pressPoint.x;
        int dy = dragPoint.y - pressPoint.y;

        g2d.setPaint(Color.BLACK);
        g2d.setStroke(dashed);
        for (Rectangle2D r : movingBounds) {
            g2d.drawRect((int) Math.floor(r.getX()) + dx, (int) Math.floor(r.getY()) + dy,
                    (int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()));
        }

        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }

    /**
     * Overrides java.awt.event.MouseAdapter.mousePressed
     * @param evt the java.awt.event.MouseEvent
     */
    @Override
    public void mousePressed(MouseEvent evt) {
        reset();
        if (canvas.getSVGDocument() == null) {
            return;
        }
        CanvasSelection selection = canvas.getCanvasSelection();
        if (!selection.isEnabled()) {
            return;
        }

        Point p = evt.getPoint();
        Element elt = canvas.getElementAt(p);
        boolean shift = evt.isShiftDown();
        List<Element> list = selection.getSelectionList();

        if (!SwingUtilities.isLeftMouseButton(evt)) {
            // a popup menu acts on what is under the pointer
            if (elt != null && !list.contains(elt)) {
                List<Element> newList = new ArrayList<Element>();
                if (shift) {
                    newList.addAll(list);
                }
                newList.add(elt);
                selection.setSelectionList(newList);
            }
            return;
        }

        if (elt == null) {
            if (!shift && isInSelectionBounds(p)) {
                // drag the selection from inside its bounds
                pressPoint = p;
            } else if (!shift) {
                selection.clearSelection();
            }
            return;
        }

        if (shift) {
            if (!list.contains(elt)) {
                list.add(elt);
                selection.setSelectionList(list);
            }
        } else if (!list.contains(elt)) {
            List<Element> newList = new ArrayList<Element>(1);
            newList.add(elt);
            selection.setSelectionList(newList);
        }
        pressPoint = p;
    }

    /**
     * Overrides java.awt.event.MouseAdapter.mouseDragged
     * @param evt the java.awt.event.MouseEvent
     */
    @Override
    public void mouseDragged(MouseEvent evt) {
        if (pressPoint == null || !SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        Point p = evt.getPoint();
        if (!moving) {
            if (Math.abs(p.x - pressPoint.x) < DRAG_THRESHOLD
                    && Math.abs(p.y - pressPoint.y) < DRAG_THRESHOLD) {
                return;
            }
            CanvasSelection selection = canvas.getCanvasSelection();
            movingBounds = new ArrayList<Rectangle2D>();
            for (Element elt : selection.getTopLevelSelectionList()) {
                Rectangle2D r = selection.getBounds(elt);
                if (r != null) {
                    movingBounds.add(r);
                }
            }
            if (selection.isEmpty()) {
                pressPoint = null;
                return;
            }
            moving = true;
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }
        dragPoint = p;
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
        if (moving && pressPoint != null) {
            int dx = evt.getX() - pressPoint.x;
            int dy = evt.getY() - pressPoint.y;
            if (dx != 0 || dy != 0) {
                moveSelection(dx, dy);
            }
            canvas.setCursor(Cursor.getDefaultCursor());
        }
        reset();
        canvas.repaint();
    }

    /**
     * Overrides java.awt.event.MouseAdapter.mouseMoved
     * @param evt the java.awt.event.MouseEvent
     */
    @Override
    public void mouseMoved(MouseEvent evt) {
        if (canvas.getCanvasSelection().isEnabled() && isInSelectionBounds(evt.getPoint())) {
            canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        } else {
            canvas.setCursor(Cursor.getDefaultCursor());
        }
    }

    private boolean isInSelectionBounds(Point p) {
        CanvasSelection selection = canvas.getCanvasSelection();
        for (Element elt : selection.getSelectionList()) {
            Rectangle2D r = selection.getBounds(elt);
            if (r != null) {
                r.add(new Rectangle2D.Double(r.getX() - 1, r.getY() - 1,
                        r.getWidth() + 2, r.getHeight() + 2));
                if (r.contains(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Move the selected elements by the distance in canvas pixels,
     * as one undoable edit named "Move".
     *
     * @param dx the horizontal distance in canvas pixels
     * @param dy the vertical distance in canvas pixels
     */
    public void moveSelection(int dx, int dy) {
        List<Element> list = canvas.getCanvasSelection().getTopLevelSelectionList();
        if (list.isEmpty()) {
            return;
        }
        DOMUndoManager undoManager = canvas.getUndoManager();
        undoManager.start("Move");
        try {
            for (Element elt : list) {
                Point2D d = toParentUserSpace(elt, dx, dy);
                if (d == null) {
                    continue;
                }
                String old = elt.getAttributeNS(null, "transform");
                elt.setAttributeNS(null, "transform", prependTranslate(old, d.getX(), d.getY()));
            }
        } finally {
            undoManager.end();
        }
        canvas.refresh();
    }

    /**
     * Returns the distance in the user space of the element's parent,
     * where its transform attribute applies.
     */
    private Point2D toParentUserSpace(Element elt, int dx, int dy) {
        double zoom = canvas.getZoomFactor();
        AffineTransform at = canvas.getTransform(true);

        BridgeContext ctx = canvas.getBridgeContext();
        GraphicsNode node = (ctx == null) ? null : ctx.getGraphicsNode(elt);
        if (node != null) {
            AffineTransform parent = AffineTransform.getScaleInstance(zoom, zoom);
            parent.concatenate(node.getGlobalTransform());
            AffineTransform own = node.getTransform();
            try {
                if (own != null) {
                    parent.concatenate(own.createInverse());
                }
                at = parent;
            } catch (NoninvertibleTransformException ex) {
                // keep the transform of the root
            }
        }
        try {
            return at.createInverse().deltaTransform(new Point2D.Double(dx, dy), null);
        } catch (NoninvertibleTransformException ex) {
            return null;
        }
    }

    /**
     * Returns the transform list with a translate in front; a leading
     * translate is added to rather than repeated.
     *
     * @param transform the transform attribute, may be empty
     * @param tx the translation along x
     * @param ty the translation along y
     * @return the new transform attribute value
     */
    static String prependTranslate(String transform, double tx, double ty) {
        String rest = (transform == null) ? "" : transform.trim();
        Matcher m = LEADING_TRANSLATE.matcher(rest);
        if (m.matches()) {
            tx += Double.parseDouble(m.group(1));
            if (m.group(2) != null) {
                ty += Double.parseDouble(m.group(2));
            }
            rest = m.group(3).trim();
        }
        String translate = "translate(" + format(tx) + "," + format(ty) + ")";
        if (rest.length() == 0) {
            return translate;
        }
        return translate + " " + rest;
    }

    private static String format(double value) {
        BigDecimal bd = new BigDecimal(value).round(new MathContext(7));
        if (bd.abs().compareTo(new BigDecimal("1e-6")) < 0) {
            return "0";
        }
        String s = bd.stripTrailingZeros().toPlainString();
        return s;
    }
}
