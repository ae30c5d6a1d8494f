package renmevan.sketsa.canvas.tool;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import renmevan.sketsa.canvas.CanvasSelection;
import renmevan.sketsa.canvas.CanvasUtilities;
import renmevan.sketsa.canvas.VectorCanvas;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Element;

/**
 * The tool to select and move the elements.
 * <p>
 * A click selects the element under the pointer, Shift+click adds it to the
 * selection, a click on empty space clears the selection. Dragging moves
 * the selection, as one undoable edit named "Move" that puts a translate in
 * front of the transform of each moved element.
 */
public class SelectionTool extends AbstractTool {

    private VectorCanvas canvas;

    /** the press point, when a drag moves the selection */
    private Point pressPoint;

    /** the moved elements and their transform before the move */
    private Map<Element, String> moving;

    @Override
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void startTool() {
        canvas.getCanvasSelection().setEnabledVisible(true, true, true);
        canvas.setCursor(Cursor.getDefaultCursor());
        fireMessageReceived(INFORMATION_MESSAGE,
                "Click to select, Shift+Click to add to the selection, drag to move the selection");
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        pressPoint = null;
        if (!SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        CanvasSelection selection = canvas.getCanvasSelection();
        List<Element> list = selection.getSelectionList();
        Element elt = getElementAt(evt.getPoint());
        if (elt == null) {
            if (!evt.isShiftDown()) {
                selection.clearSelection();
            }
            return;
        }
        if (!list.contains(elt)) {
            if (!evt.isShiftDown()) {
                list.clear();
            }
            list.add(elt);
            selection.setSelectionList(list);
        }
        pressPoint = evt.getPoint();
    }

    @Override
    public void mouseDragged(MouseEvent evt) {
        if (pressPoint == null) {
            return;
        }
        if (moving == null) {
            moving = new HashMap<Element, String>();
            for (Element elt : canvas.getCanvasSelection().getTopLevelSelectionList()) {
                moving.put(elt, elt.getAttributeNS(null, "transform"));
            }
            canvas.getUndoManager().start("Move");
        }
        for (Map.Entry<Element, String> entry : moving.entrySet()) {
            Point2D d = toParentUserSpace(entry.getKey(), evt.getX() - pressPoint.x, evt.getY() - pressPoint.y);
            if (d != null) {
                String translate = "translate(" + format(d.getX()) + "," + format(d.getY()) + ")";
                entry.getKey().setAttributeNS(null, "transform", (translate + " " + entry.getValue()).trim());
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        if (moving != null) {
            canvas.getUndoManager().end();
        }
        moving = null;
        pressPoint = null;
    }

    /**
     * Returns the topmost selectable element painted within 3 pixels of the point.
     */
    private Element getElementAt(Point p) {
        BridgeContext ctx = canvas.getBridgeContext();
        if (ctx == null) {
            return null;
        }
        Rectangle2D near = new Rectangle2D.Double(p.x - 3, p.y - 3, 6, 6);
        GraphicsNode node = ctx.getGraphicsNode(canvas.getSVGDocument().getDocumentElement());
        for (node = findNodeNear(node, near); node != null; node = node.getParent()) {
            Element elt = ctx.getElement(node);
            if (CanvasUtilities.isSelectableElement(elt) && CanvasUtilities.isAttached(elt)) {
                return elt;
            }
        }
        return null;
    }

    private GraphicsNode findNodeNear(GraphicsNode node, Rectangle2D near) {
        if (node instanceof CompositeGraphicsNode) {
            List<?> children = (CompositeGraphicsNode) node;
            for (int i = children.size() - 1; i >= 0; i--) {
                GraphicsNode found = findNodeNear((GraphicsNode) children.get(i), near);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        Shape outline = node.getOutline();
        return outline != null && canvas.getTransform(node).createTransformedShape(outline).intersects(near) ? node : null;
    }

    /**
     * Returns the distance in canvas pixels as a distance in the user space
     * of the element's parent, where its transform attribute applies.
     */
    private Point2D toParentUserSpace(Element elt, int dx, int dy) {
        GraphicsNode node = canvas.getBridgeContext().getGraphicsNode(elt);
        if (node == null) {
            return null;
        }
        try {
            return canvas.getTransform(node.getParent()).createInverse().deltaTransform(new Point2D.Double(dx, dy), null);
        } catch (NoninvertibleTransformException ex) {
            return null;
        }
    }

    private static String format(double value) {
        return new BigDecimal(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
