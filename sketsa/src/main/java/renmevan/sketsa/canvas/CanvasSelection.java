package renmevan.sketsa.canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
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
 * The selected elements of the canvas, and how they are shown.
 * <p>
 * The selection paints, in canvas pixels, the bounding box of each selected
 * element and small handles on the corners and the middle of its sides.
 * Three flags say what is shown and what may be done:
 * <ul>
 * <li><b>enabled</b>: the selection may be changed and moved with the
 * pointer by the selection tool;</li>
 * <li><b>visible</b>: the bounding boxes are painted;</li>
 * <li><b>handle visible</b>: the handles are painted.</li>
 * </ul>
 * The selection tool turns all three on; a drawing tool keeps the boxes of
 * what it has drawn, without handles, and a tool that paints its own
 * feedback turns both off while it works.
 */
public class CanvasSelection {

    private static final Color SELECTION_COLOR = new Color(0, 102, 204);

    private VectorCanvas canvas;

    /** the selected elements, in the order of selection */
    private List<Element> selectionList = new ArrayList<Element>();

    private EventListenerList listenerList = new EventListenerList();

    private boolean enabled = true;
    private boolean visible = true;
    private boolean handleVisible = true;

    private SelectionTool selectionTool;

    private Stroke boundsStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, new float[] {4.0f, 2.0f}, 0.0f);

    /**
     * Creates new CanvasSelection
     *
     * @param canvas the canvas of this selection
     */
    public CanvasSelection(VectorCanvas canvas) {
        this.canvas = canvas;
        this.selectionTool = new SelectionTool();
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
     * Set the selected elements and notify the listeners.
     * Null and repeated entries are left out.
     *
     * @param list the elements to select, <code>null</code> or empty
     * to clear the selection
     */
    public void setSelectionList(List<? extends Element> list) {
        List<Element> newList = new ArrayList<Element>();
        if (list != null) {
            for (Element elt : list) {
                if (elt != null && !newList.contains(elt)) {
                    newList.add(elt);
                }
            }
        }
        if (newList.equals(selectionList)) {
            return;
        }
        selectionList = newList;
        fireValueChanged();
        canvas.repaint();
    }

    /**
     * Returns a copy of the selected elements, in the order of selection.
     *
     * @return the selected elements, never <code>null</code>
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
            boolean nested = false;
            for (Node n = elt.getParentNode(); n != null; n = n.getParentNode()) {
                if (selectionList.contains(n)) {
                    nested = true;
                    break;
                }
            }
            if (!nested) {
                list.add(elt);
            }
        }
        return list;
    }

    /**
     * Returns whether the element is selected.
     *
     * @param element the element
     * @return <code>true</code> if the element is selected
     */
    public boolean isSelected(Element element) {
        return selectionList.contains(element);
    }

    /**
     * Returns whether nothing is selected.
     *
     * @return <code>true</code> if the selection is empty
     */
    public boolean isEmpty() {
        return selectionList.isEmpty();
    }

    /**
     * Clear the selection.
     */
    public void clearSelection() {
        setSelectionList(Collections.<Element>emptyList());
    }

    /**
     * Drop the selected elements that are no longer in their document.
     */
    public void removeDetachedElements() {
        List<Element> list = new ArrayList<Element>();
        for (Element elt : selectionList) {
            if (CanvasUtilities.isAttached(elt)
                    && elt.getOwnerDocument() == canvas.getSVGDocument()) {
                list.add(elt);
            }
        }
        setSelectionList(list);
    }

    /**
     * Adds a listener notified when the selection changes.
     *
     * @param l the listener
     */
    public void addSelectionListener(CanvasSelectionListener l) {
        listenerList.add(CanvasSelectionListener.class, l);
    }

    /**
     * Removes a selection listener.
     *
     * @param l the listener
     */
    public void removeSelectionListener(CanvasSelectionListener l) {
        listenerList.remove(CanvasSelectionListener.class, l);
    }

    /**
     * Notify the listeners that the selection has changed.
     */
    protected void fireValueChanged() {
        Object[] listeners = listenerList.getListenerList();
        CanvasSelectionEvent evt = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CanvasSelectionListener.class) {
                if (evt == null) {
                    evt = new CanvasSelectionEvent(this, getSelectionList());
                }
                ((CanvasSelectionListener) listeners[i + 1]).valueChanged(evt);
            }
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
     * Set whether the selection may be changed and moved with the pointer,
     * and what is painted.
     *
     * @param enabled <code>true</code> if the selection tool may change and
     * move the selection
     * @param visible <code>true</code> to paint the bounding boxes
     * @param handleVisible <code>true</code> to paint the handles
     */
    public void setEnabledVisible(boolean enabled, boolean visible, boolean handleVisible) {
        this.enabled = enabled;
        setVisible(visible, handleVisible);
    }

    /**
     * Returns whether the selection may be changed and moved with the pointer.
     *
     * @return <code>true</code> if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns whether the bounding boxes are painted.
     *
     * @return <code>true</code> if the bounding boxes are painted
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns whether the handles are painted.
     *
     * @return <code>true</code> if the handles are painted
     */
    public boolean isHandleVisible() {
        return handleVisible;
    }

    /**
     * Returns the bounding box of the element in canvas pixels, zoom
     * included, from the bounds of its GVT node and the node's global
     * transform.
     *
     * @param element the element
     * @return the bounds, or <code>null</code> if the element is not rendered
     */
    public Rectangle2D getBounds(Element element) {
        BridgeContext ctx = canvas.getBridgeContext();
        if (ctx == null || element == null) {
            return null;
        }
        GraphicsNode node = ctx.getGraphicsNode(element);
        if (node == null) {
            return null;
        }
        Rectangle2D bounds = node.getBounds();
        if (bounds == null) {
            return null;
        }
        double zoom = canvas.getZoomFactor();
        AffineTransform at = AffineTransform.getScaleInstance(zoom, zoom);
        AffineTransform global = node.getGlobalTransform();
        if (global != null) {
            at.concatenate(global);
        }
        return at.createTransformedShape(bounds).getBounds2D();
    }

    /**
     * Paints the selection in canvas pixels.
     *
     * @param g2d the graphics of the canvas
     */
    public void paint(Graphics2D g2d) {
        if ((!visible && !handleVisible) || selectionList.isEmpty()) {
            return;
        }
        Paint oldPaint = g2d.getPaint();
        Stroke oldStroke = g2d.getStroke();

        int handleSize = Math.max(3, CanvasOptions.getInstance().getHandleSize());
        double half = handleSize / 2.0;
        Rectangle2D handle = new Rectangle2D.Double();

        for (Element elt : selectionList) {
            Rectangle2D r = getBounds(elt);
            if (r == null) {
                continue;
            }
            // snap to the pixel grid so that the lines are sharp
            int x = (int) Math.floor(r.getX());
            int y = (int) Math.floor(r.getY());
            int w = (int) Math.ceil(r.getMaxX()) - x;
            int h = (int) Math.ceil(r.getMaxY()) - y;

            if (visible) {
                g2d.setStroke(boundsStroke);
                g2d.setPaint(SELECTION_COLOR);
                g2d.drawRect(x, y, w, h);
            }

            if (handleVisible) {
                g2d.setStroke(new BasicStroke(1.0f));
                double[] xs = {x, x + w / 2.0, x + w};
                double[] ys = {y, y + h / 2.0, y + h};
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (i == 1 && j == 1) {
                            continue;
                        }
                        handle.setRect(Math.floor(xs[i] - half), Math.floor(ys[j] - half),
                                handleSize - 1, handleSize - 1);
                        g2d.setPaint(Color.WHITE);
                        g2d.fill(handle);
                        g2d.setPaint(SELECTION_COLOR);
                        g2d.draw(handle);
                    }
                }
            }
        }

        g2d.setPaint(oldPaint);
        g2d.setStroke(oldStroke);
    }
}
