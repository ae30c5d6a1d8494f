package renmevan.sketsa.canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import renmevan.sketsa.canvas.event.ToolMessageEvent;
import renmevan.sketsa.canvas.event.ToolMessageListener;
import renmevan.sketsa.canvas.tool.Tool;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.BridgeException;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.svg12.SVG12BridgeContext;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.ShapeNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.svg.SVGDocument;

/**
 * The canvas: shows an SVG document with Batik's GVT and lets the current
 * tool edit it.
 * <p>
 * The document is rendered with a dynamic BridgeContext, so the DOM edits
 * made on the Swing thread update the GVT tree at once and the canvas
 * repaints. The canvas is as big as the document times the zoom factor.
 * Its mouse events go to the current tool, which paints over the drawing.
 * Changing the document fires the property <code>"document"</code>.
 */
public class VectorCanvas extends JComponent {

    private static final Logger LOGGER = Logger.getLogger(VectorCanvas.class.getName());

    /** the name of the property fired when the document changes */
    public static final String DOCUMENT_PROPERTY = "document";

    /** the name of the property fired when the zoom factor changes */
    public static final String ZOOM_FACTOR_PROPERTY = "zoomFactor";

    /** the mutation events the canvas listens to */
    private static final String[] MUTATION_EVENTS = {
        "DOMAttrModified", "DOMNodeInserted", "DOMNodeRemoved",
        "DOMCharacterDataModified"
    };

    /** the document */
    protected SVGDocument svgDocument;

    /** the bridge context of the document, null when nothing is built */
    protected BridgeContext bridgeContext;

    /** the root of the GVT tree */
    protected GraphicsNode rootNode;

    /** the size of the document in pixels, without zoom */
    protected Dimension2D documentSize;

    /** the message of the last failed build, or null */
    protected String buildError;

    protected EditorUserAgent userAgent;
    protected double zoomFactor = 1.0;
    protected DOMUndoManager undoManager;
    protected CanvasModel model;
    protected CanvasSelection canvasSelection;
    protected CanvasGrid canvasGrid;
    protected boolean snapToGrid = false;

    /** the current tool */
    protected Tool tool;

    /** the last message of a tool */
    protected String toolMessage;

    private ToolMessageListener toolMessageListener;
    private EventListener domListener;

    /** the GVT tree must be built again, the root viewport has changed */
    private boolean rebuildNeeded = false;
    /** the selection must drop the removed elements */
    private boolean selectionCheckNeeded = false;
    /** an update is queued on the event queue */
    private boolean updatePending = false;
    /** the canvas has been disposed */
    private boolean disposed = false;

    /** Creates new VectorCanvas */
    public VectorCanvas() {
        setOpaque(true);
        setFocusable(true);
        setBackground(Color.WHITE);

        userAgent = new EditorUserAgent();
        undoManager = new DOMUndoManager();
        model = new CanvasModel(this);
        canvasGrid = new CanvasGrid();
        canvasSelection = new CanvasSelection(this);

        toolMessageListener = new ToolMessageListener() {
            public void messageReceived(ToolMessageEvent evt) {
                toolMessage = evt.getMessage();
                showToolMessage();
            }
        };

        domListener = new EventListener() {
            public void handleEvent(Event evt) {
                documentChanged(evt);
            }
        };

        MouseInputAdapter mouseHandler = new MouseInputAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                if (!hasFocus()) {
                    requestFocusInWindow();
                }
                if (tool != null) {
                    tool.mousePressed(evt);
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                if (tool != null) {
                    tool.mouseReleased(evt);
                }
            }

            @Override
            public void mouseClicked(MouseEvent evt) {
                if (tool != null) {
                    tool.mouseClicked(evt);
                }
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                if (tool != null) {
                    tool.mouseEntered(evt);
                }
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                if (tool != null) {
                    tool.mouseExited(evt);
                }
            }

            @Override
            public void mouseDragged(MouseEvent evt) {
                if (tool != null) {
                    tool.mouseDragged(evt);
                }
            }

            @Override
            public void mouseMoved(MouseEvent evt) {
                if (tool != null) {
                    tool.mouseMoved(evt);
                }
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        setTransferHandler(new CanvasTransferHandler());

        setTool(canvasSelection.getSelectionTool());
    }

    /**
     * Set the document shown by this canvas. The old bridge context is
     * disposed, the new GVT tree built, the undo manager bound to the new
     * document with no edits, the selection cleared, and the property
     * <code>"document"</code> fired.
     *
     * @param doc the new document, or <code>null</code>
     */
    public void setSVGDocument(SVGDocument doc) {
        if (doc != null && doc == svgDocument && bridgeContext != null) {
            return;
        }

        SVGDocument old = svgDocument;
        if (old != null) {
            removeDOMListener(old);
        }
        disposeBridgeContext();
        canvasSelection.clearSelection();

        svgDocument = doc;
        disposed = false;
        documentSize = null;
        buildError = null;
        rebuildNeeded = false;

        if (svgDocument != null) {
            buildGVTTree();
            addDOMListener(svgDocument);
        }

        undoManager.setSVGDocument(svgDocument);
        undoManager.discardAllEdits();

        revalidate();
        repaint();

        firePropertyChange(DOCUMENT_PROPERTY, old, svgDocument);
    }

    /**
     * Returns the document shown by this canvas.
     *
     * @return the document, or <code>null</code>
     */
    public SVGDocument getSVGDocument() {
        return svgDocument;
    }

    /**
     * Set the zoom factor, 1.0 is 100%.
     *
     * @param zoomFactor the new zoom factor, greater than 0
     */
    public void setZoomFactor(double zoomFactor) {
        if (!(zoomFactor > 0) || Double.isInfinite(zoomFactor)) {
            throw new IllegalArgumentException("Invalid zoom factor: " + zoomFactor);
        }
        double old = this.zoomFactor;
        if (old == zoomFactor) {
            return;
        }
        this.zoomFactor = zoomFactor;

        revalidate();
        repaint();

        firePropertyChange(ZOOM_FACTOR_PROPERTY, old, zoomFactor);
    }

    /**
     * Returns the zoom factor, 1.0 is 100%.
     *
     * @return the zoom factor
     */
    public double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Returns the transform from the user space of the document (the
     * user space of the root svg element, inside its viewBox) to the
     * pixels of this canvas.
     *
     * @param zoom <code>true</code> to include the zoom factor
     * @return a new transform
     */
    public AffineTransform getTransform(boolean zoom) {
        AffineTransform at = new AffineTransform();
        if (zoom) {
            at.scale(zoomFactor, zoomFactor);
        }

        GraphicsNode canvasNode = getCanvasGraphicsNode();
        if (canvasNode != null && canvasNode.getTransform() != null) {
            // the viewBox transform of the root svg element
            at.concatenate(canvasNode.getTransform());
        }
        return at;
    }

    /**
     * Returns the size of the document in pixels, without the zoom.
     *
     * @return the document size, or <code>null</code> if there is none
     */
    public Dimension2D getDocumentSize() {
        return documentSize;
    }

    /**
     * Repaint the canvas. The GVT tree is built again only when the
     * viewport of the document (the root width, height or viewBox)
     * has changed.
     */
    public void refresh() {
        if (svgDocument != null && !disposed && (rebuildNeeded || bridgeContext == null)) {
            rebuild();
        } else if (bridgeContext != null) {
            Dimension2D size = bridgeContext.getDocumentSize();
            if (size != null && !size.equals(documentSize)) {
                documentSize = size;
                revalidate();
            }
        }
        repaint();
    }

    /**
     * Dispose the canvas: the bridge context is disposed and the
     * listeners the canvas and its undo manager put on the document
     * are removed.
     */
    public void dispose() {
        disposed = true;
        if (svgDocument != null) {
            removeDOMListener(svgDocument);
        }
        undoManager.setSVGDocument(null);
        undoManager.discardAllEdits();
        disposeBridgeContext();
        canvasSelection.clearSelection();
    }

    /**
     * Returns the undo manager of this canvas, bound to its document.
     *
     * @return the undo manager
     */
    public DOMUndoManager getUndoManager() {
        return undoManager;
    }

    /**
     * Returns the model of this canvas.
     *
     * @return the model
     */
    public CanvasModel getModel() {
        return model;
    }

    /**
     * Returns the selection of this canvas.
     *
     * @return the selection
     */
    public CanvasSelection getCanvasSelection() {
        return canvasSelection;
    }

    /**
     * Returns the grid of this canvas.
     *
     * @return the grid
     */
    public CanvasGrid getCanvasGrid() {
        return canvasGrid;
    }

    /**
     * Returns whether the tools snap the pointer to the grid.
     * The default value is <code>false</code>
     *
     * @return <code>true</code> if the tools snap to the grid
     */
    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    /**
     * Set whether the tools snap the pointer to the grid.
     *
     * @param snapToGrid <code>true</code> to snap to the grid
     */
    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    /**
     * Returns the user agent given to Batik; it keeps the last error
     * Batik reports.
     *
     * @return the user agent
     */
    public EditorUserAgent getEditorUserAgent() {
        return userAgent;
    }

    /**
     * Returns the bridge context of the document.
     *
     * @return the bridge context, or <code>null</code> if nothing is built
     */
    public BridgeContext getBridgeContext() {
        return bridgeContext;
    }

    /**
     * Returns the root of the GVT tree, painted at the zoom factor.
     *
     * @return the root node, or <code>null</code> if nothing is built
     */
    public GraphicsNode getRootGraphicsNode() {
        return rootNode;
    }

    /**
     * Remove the selected elements from the document and clear the selection.
     */
    public void deleteSelection() {
        List<Element> list = canvasSelection.getTopLevelSelectionList();
        for (Element elt : list) {
            Node parent = elt.getParentNode();
            if (parent != null) {
                parent.removeChild(elt);
            }
        }
        canvasSelection.clearSelection();
        repaint();
    }

    /**
     * Set the current tool. The tool gets this canvas and the mouse events
     * of the canvas, its messages go to the status bar of the canvas window,
     * and it is started.
     *
     * @param tool the new tool
     */
    public void setTool(Tool tool) {
        if (this.tool != null) {
            this.tool.removeToolMessageListener(toolMessageListener);
        }
        this.tool = tool;
        if (tool != null) {
            tool.setVectorCanvas(this);
            tool.addToolMessageListener(toolMessageListener);
            tool.startTool();
        }
        repaint();
    }

    /**
     * Returns the current tool.
     *
     * @return the current tool
     */
    public Tool getTool() {
        return tool;
    }

    /**
     * Returns the topmost selectable element under the point, that is the
     * nearest selectable element up from the GVT node painted at the point.
     * When nothing is painted there, an element whose outline passes within
     * a few pixels of the point is taken.
     *
     * @param point the point in canvas pixels
     * @return the element or <code>null</code>
     */
    public Element getElementAt(Point2D point) {
        if (rootNode == null || bridgeContext == null) {
            return null;
        }
        Point2D p = new Point2D.Double(point.getX() / zoomFactor, point.getY() / zoomFactor);
        GraphicsNode node = null;
        try {
            node = rootNode.nodeHitAt(p);
        } catch (RuntimeException ex) {
            LOGGER.log(Level.FINE, "hit test failed", ex);
        }
        Element elt = getSelectableElement(node);
        if (elt == null) {
            elt = getSelectableElement(findNodeNear(rootNode, point, 3));
        }
        return elt;
    }

    /**
     * Returns the nearest selectable element of the document, up from the node.
     *
     * @param node the GVT node
     * @return the element or <code>null</code>
     */
    protected Element getSelectableElement(GraphicsNode node) {
        while (node != null) {
            Element elt = bridgeContext.getElement(node);
            if (elt != null && elt.getOwnerDocument() == svgDocument
                    && CanvasUtilities.isSelectableElement(elt)
                    && CanvasUtilities.isAttached(elt)) {
                return elt;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Returns the topmost leaf node whose outline passes within
     * <code>tolerance</code> pixels of the point.
     */
    private GraphicsNode findNodeNear(GraphicsNode node, Point2D point, double tolerance) {
        if (node == null || !node.isVisible()) {
            return null;
        }
        if (node instanceof CompositeGraphicsNode) {
            CompositeGraphicsNode cgn = (CompositeGraphicsNode) node;
            for (int i = cgn.size() - 1; i >= 0; i--) {
                GraphicsNode found = findNodeNear((GraphicsNode) cgn.get(i), point, tolerance);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        AffineTransform at = AffineTransform.getScaleInstance(zoomFactor, zoomFactor);
        at.concatenate(node.getGlobalTransform());
        Rectangle2D near = new Rectangle2D.Double(point.getX() - tolerance,
                point.getY() - tolerance, 2 * tolerance, 2 * tolerance);

        if (node instanceof ShapeNode) {
            Shape shape = ((ShapeNode) node).getShape();
            if (shape == null) {
                return null;
            }
            Shape s = at.createTransformedShape(shape);
            if (!s.getBounds2D().intersects(near)) {
                return null;
            }
            Shape outline = new BasicStroke((float) (2 * tolerance)).createStrokedShape(s);
            return outline.contains(point) ? node : null;
        }

        Rectangle2D bounds = node.getBounds();
        if (bounds != null && at.createTransformedShape(bounds).intersects(near)) {
            return node;
        }
        return null;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        if (documentSize == null) {
            return new Dimension(0, 0);
        }
        int w = (int) Math.ceil(documentSize.getWidth() * zoomFactor - 1e-6);
        int h = (int) Math.ceil(documentSize.getHeight() * zoomFactor - 1e-6);
        return new Dimension(Math.max(w, 1), Math.max(h, 1));
    }

    @Override
    public Dimension getMinimumSize() {
        if (isMinimumSizeSet()) {
            return super.getMinimumSize();
        }
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        if (isMaximumSizeSet()) {
            return super.getMaximumSize();
        }
        return getPreferredSize();
    }

    /**
     * Paints the background, the drawing at the zoom factor, the selection
     * and what the current tool shows.
     *
     * @param g the graphics
     */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            if (isOpaque()) {
                g2d.setColor(getBackground());
                g2d.fillRect(0, 0, getWidth(), getHeight());
            }

            if (rootNode != null) {
                Graphics2D gvtGraphics = (Graphics2D) g2d.create();
                try {
                    gvtGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    gvtGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    gvtGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    gvtGraphics.scale(zoomFactor, zoomFactor);
                    rootNode.paint(gvtGraphics);
                } catch (RuntimeException ex) {
                    LOGGER.log(Level.WARNING, "Unable to paint the document", ex);
                } finally {
                    gvtGraphics.dispose();
                }
            } else if (buildError != null) {
                g2d.setColor(Color.RED);
                g2d.drawString(buildError, 5, g2d.getFontMetrics().getAscent() + 5);
            }

            canvasSelection.paint(g2d);

            if (tool != null) {
                tool.paint(g2d);
            }
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Shows the last tool message in the status bar of the window
     * once the canvas is in it.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        showToolMessage();
    }

    /**
     * Shows the last tool message in the status bar of the canvas window.
     */
    protected void showToolMessage() {
        if (toolMessage == null) {
            return;
        }
        CanvasTopComponent tc = (CanvasTopComponent)
                SwingUtilities.getAncestorOfClass(CanvasTopComponent.class, this);
        if (tc != null) {
            String text = toolMessage.length() == 0 ? " " : toolMessage;
            tc.setStatusText(text);
        }
    }

    /**
     * Returns the GVT node of the root svg element, whose transform is
     * the viewBox transform.
     */
    private GraphicsNode getCanvasGraphicsNode() {
        if (bridgeContext == null || svgDocument == null) {
            return null;
        }
        Element root = svgDocument.getDocumentElement();
        if (root == null) {
            return null;
        }
        return bridgeContext.getGraphicsNode(root);
    }

    /**
     * Builds the GVT tree of the document with a dynamic bridge context.
     */
    private void buildGVTTree() {
        userAgent.setViewportSize(computeViewportSize(svgDocument));

        BridgeContext ctx;
        if (svgDocument instanceof SVGOMDocument && ((SVGOMDocument) svgDocument).isSVG12()) {
            ctx = new SVG12BridgeContext(userAgent);
        } else {
            ctx = new BridgeContext(userAgent);
        }
        ctx.setDynamicState(BridgeContext.DYNAMIC);

        try {
            GVTBuilder builder = new GVTBuilder();
            rootNode = builder.build(ctx, svgDocument);
            bridgeContext = ctx;
            documentSize = ctx.getDocumentSize();
            buildError = null;
        } catch (BridgeException ex) {
            LOGGER.log(Level.WARNING, "Unable to render the document", ex);
            ctx.dispose();
            rootNode = null;
            bridgeContext = null;
            documentSize = userAgent.getViewportSize();
            buildError = ex.getMessage();
        }
        if (documentSize == null) {
            documentSize = userAgent.getViewportSize();
        }
        // the errors reported while building are not those of a later edit
        userAgent.exceptionHandled();
        rebuildNeeded = false;
    }

    /**
     * Builds the GVT tree again for the same document, keeping the selection.
     */
    private void rebuild() {
        disposeBridgeContext();
        if (svgDocument != null) {
            buildGVTTree();
        }
        revalidate();
        repaint();
    }

    private void disposeBridgeContext() {
        if (bridgeContext != null) {
            try {
                bridgeContext.dispose();
            } catch (RuntimeException ex) {
                LOGGER.log(Level.FINE, "dispose failed", ex);
            }
        }
        bridgeContext = null;
        rootNode = null;
    }

    /**
     * The viewport in which the root svg resolves a percentage (or missing)
     * width and height: the size of its viewBox, or 400 x 400.
     */
    private static Dimension computeViewportSize(SVGDocument doc) {
        Dimension size = new Dimension(400, 400);
        Element root = doc.getDocumentElement();
        if (root == null) {
            return size;
        }
        String viewBox = root.getAttributeNS(null, "viewBox").trim();
        if (viewBox.length() > 0) {
            String[] values = viewBox.split("[\\s,]+");
            if (values.length == 4) {
                try {
                    double w = Double.parseDouble(values[2]);
                    double h = Double.parseDouble(values[3]);
                    if (w > 0 && h > 0) {
                        size.setSize(Math.ceil(w), Math.ceil(h));
                    }
                } catch (NumberFormatException ex) {
                    // keep the default
                }
            }
        }
        return size;
    }

    private void addDOMListener(SVGDocument doc) {
        EventTarget et = (EventTarget) doc;
        for (int i = 0; i < MUTATION_EVENTS.length; i++) {
            et.addEventListener(MUTATION_EVENTS[i], domListener, false);
        }
    }

    private void removeDOMListener(SVGDocument doc) {
        EventTarget et = (EventTarget) doc;
        for (int i = 0; i < MUTATION_EVENTS.length; i++) {
            et.removeEventListener(MUTATION_EVENTS[i], domListener, false);
        }
    }

    /**
     * A DOM mutation: the GVT tree is already updated by the bridge
     * context, queue a repaint (and what else the change needs).
     */
    private void documentChanged(Event evt) {
        String type = evt.getType();
        if ("DOMAttrModified".equals(type)) {
            MutationEvent me = (MutationEvent) evt;
            if (svgDocument != null && me.getTarget() == svgDocument.getDocumentElement()) {
                String name = me.getAttrName();
                if ("width".equals(name) || "height".equals(name)
                        || "viewBox".equals(name) || "preserveAspectRatio".equals(name)
                        || "x".equals(name) || "y".equals(name)) {
                    rebuildNeeded = true;
                }
            }
        } else if ("DOMNodeRemoved".equals(type)) {
            selectionCheckNeeded = true;
        }

        if (!updatePending) {
            updatePending = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updatePending = false;
                    if (svgDocument != null && !disposed
                            && (rebuildNeeded || bridgeContext == null)) {
                        rebuild();
                    }
                    if (selectionCheckNeeded) {
                        selectionCheckNeeded = false;
                        canvasSelection.removeDetachedElements();
                    }
                    repaint();
                }
            });
        }
    }
}
