package renmevan.sketsa.canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import renmevan.sketsa.canvas.event.CanvasSelectionEvent;
import renmevan.sketsa.canvas.event.CanvasSelectionListener;
import renmevan.sketsa.canvas.tool.SelectionTool;
import renmevan.sketsa.canvas.tool.Tool;
import renmevan.sketsa.options.CanvasOptions;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The selected elements of the canvas. It paints, in canvas pixels, the
 * bounding box of each selected element and handles on its corners and
 * the middle of its sides.
 */
public class CanvasSelection {

    private static final Color SELECTION_COLOR = new Color(0, 102, 204);

    private static final Stroke BOUNDS_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, new float[] {4.0f, 2.0f}, 0.0f);

    private VectorCanvas canvas;

    /** the selected elements, in the order of selection */
    private List<Element> selectionList = new ArrayList<Element>();

    private EventListenerList listenerList = new EventListenerList();

    private boolean visible = true;
    private boolean handleVisible = true;

    private SelectionTool selectionTool = new SelectionTool();

    /**
     * Creates new CanvasSelection
     *
     * @param canvas the canvas of this selection
     */
    public CanvasSelection(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Returns the tool that selects and moves the elements on the canvas.
     *
     * @return the selection tool
     */
    public Tool getSelectionTool() {
        return selectionTool;
    }

    /**
     * Set the selected elements and notify the listeners if they changed.
     *
     * @param list the elements to select
     */
    public void setSelectionList(List<? extends Element> list) {
        if (list.equals(selectionList)) {
            return;
        }
        selectionList = new ArrayList<Element>(list);
        fireValueChanged();
        canvas.repaint();
    }

    /**
     * Returns a copy of the selected elements, in the order of selection.
     *
     * @return the selected elements
     */
    public List<Element> getSelectionList() {
        return new ArrayList<Element>(selectionList);
    }

    /**
     * Returns the selected elements that have no selected ancestor, those
     * to move, copy or remove as a whole.
     *
     * @return the top level selected elements
     */
    public List<Element> getTopLevelSelectionList() {
        List<Element> list = new ArrayList<Element>();
        for (Element elt : selectionList) {
            Node n = elt.getParentNode();
            while (n != null && !selectionList.contains(n)) {
                n = n.getParentNode();
            }
            if (n == null) {
                list.add(elt);
            }
        }
        return list;
    }

    public boolean isEmpty() {
        return selectionList.isEmpty();
    }

    public void clearSelection() {
        setSelectionList(new ArrayList<Element>());
    }

    /**
     * Drop the selected elements that are no longer in the document.
     */
    public void removeDetachedElements() {
        List<Element> list = new ArrayList<Element>();
        for (Element elt : selectionList) {
            if (CanvasUtilities.isAttached(elt)) {
                list.add(elt);
            }
        }
        setSelectionList(list);
    }

    public void addSelectionListener(CanvasSelectionListener l) {
        listenerList.add(CanvasSelectionListener.class, l);
    }

    protected void fireValueChanged() {
        CanvasSelectionEvent evt = new CanvasSelectionEvent(this, getSelectionList());
        for (CanvasSelectionListener l : listenerList.getListeners(CanvasSelectionListener.class)) {
            l.valueChanged(evt);
        }
    }

    /**
     * Set what is painted: the bounding boxes and the handles.
     *
     * @param visible <code>true</code> to paint the bounding boxes
     * @param handleVisible <code>true</code> to paint the handles
     */
    public void setVisible(boolean visible, boolean handleVisible) {
        this.visible = visible;
        this.handleVisible = handleVisible;
        canvas.repaint();
    }

    /**
     * Set what is painted. Only the current tool gets the mouse events,
     * so the selection needs no enabled state of its own.
     *
     * @param enabled not used
     * @param visible <code>true</code> to paint the bounding boxes
     * @param handleVisible <code>true</code> to paint the handles
     */
    public void setEnabledVisible(boolean enabled, boolean visible, boolean handleVisible) {
        setVisible(visible, handleVisible);
    }

    /**
     * Returns the bounding box of the element in canvas pixels, zoom included.
     *
     * @param element the element
     * @return the bounds, or <code>null</code> if the element is not rendered
     */
    public Rectangle2D getBounds(Element element) {
        BridgeContext ctx = canvas.getBridgeContext();
        GraphicsNode node = (ctx == null) ? null : ctx.getGraphicsNode(element);
        if (node == null || node.getBounds() == null) {
            return null;
        }
        return canvas.getTransform(node).createTransformedShape(node.getBounds()).getBounds2D();
    }

    /**
     * Paints the selection in canvas pixels.
     *
     * @param g2d the graphics of the canvas
     */
    public void paint(Graphics2D g2d) {
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();
        int handleSize = CanvasOptions.getInstance().getHandleSize();

        for (Element elt : selectionList) {
            Rectangle2D r = getBounds(elt);
            if (r == null) {
                continue;
            }
            // on whole pixels, so that the lines are sharp
            int x = (int) Math.floor(r.getX());
            int y = (int) Math.floor(r.getY());
            int w = (int) Math.ceil(r.getMaxX()) - x;
            int h = (int) Math.ceil(r.getMaxY()) - y;

            g2d.setPaint(SELECTION_COLOR);
            if (visible) {
                g2d.setStroke(BOUNDS_STROKE);
                g2d.drawRect(x, y, w, h);
            }
            g2d.setStroke(new BasicStroke(1.0f));
            for (int i = 0; handleVisible && i < 9; i++) {
                if (i != 4) {
                    int hx = x + (i % 3) * w / 2 - handleSize / 2;
                    int hy = y + (i / 3) * h / 2 - handleSize / 2;
                    g2d.setPaint(Color.WHITE);
                    g2d.fillRect(hx, hy, handleSize - 1, handleSize - 1);
                    g2d.setPaint(SELECTION_COLOR);
                    g2d.drawRect(hx, hy, handleSize - 1, handleSize - 1);
                }
            }
        }
        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }
}
