package renmevan.sketsa.canvas;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.util.Arrays;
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
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.svg.SVGDocument;

/**
 * The canvas: shows an SVG document with Batik's GVT, built with a dynamic
 * BridgeContext so that the DOM edits show, and lets the current tool edit it.
 * The canvas is as big as the document times the zoom factor.
 */
public class VectorCanvas extends JComponent {

    private static final Logger LOGGER = Logger.getLogger(VectorCanvas.class.getName());

    /** the mutation events that repaint the canvas */
    private static final String[] MUTATION_EVENTS = {
        "DOMAttrModified", "DOMNodeInserted", "DOMNodeRemoved", "DOMCharacterDataModified"
    };

    /** the root attributes that change the viewport, the GVT tree is built again */
    private static final List<String> VIEWPORT_ATTRIBUTES =
            Arrays.asList("width", "height", "viewBox", "preserveAspectRatio");

    protected SVGDocument svgDocument;
    protected BridgeContext bridgeContext;
    protected GraphicsNode rootNode;
    /** the size of the document in pixels, without zoom */
    protected Dimension2D documentSize;

    protected EditorUserAgent userAgent = new EditorUserAgent();
    protected double zoomFactor = 1.0;
    protected DOMUndoManager undoManager = new DOMUndoManager();
    protected CanvasModel model = new CanvasModel(this);
    protected CanvasSelection canvasSelection = new CanvasSelection(this);
    protected CanvasGrid canvasGrid = new CanvasGrid();
    protected Tool tool;

    /** the last message of a tool */
    protected String toolMessage;

    private boolean rebuildNeeded = false;

    private ToolMessageListener toolMessageListener = new ToolMessageListener() {
        public void messageReceived(ToolMessageEvent evt) {
            toolMessage = evt.getMessage();
            showToolMessage();
        }
    };

    private EventListener domListener = new EventListener() {
        public void handleEvent(Event evt) {
            documentChanged((MutationEvent) evt);
        }
    };

    /** Creates new VectorCanvas */
    public VectorCanvas() {
        setOpaque(true);
        setFocusable(true);

        MouseInputAdapter mouseHandler = new MouseInputAdapter() {

            @Override
            public void mousePressed(MouseEvent evt) {
                requestFocusInWindow();
                tool.mousePressed(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                tool.mouseReleased(evt);
            }

            @Override
            public void mouseDragged(MouseEvent evt) {
                tool.mouseDragged(evt);
            }

            @Override
            public void mouseMoved(MouseEvent evt) {
                tool.mouseMoved(evt);
            }
        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        setTransferHandler(new CanvasTransferHandler());

        setTool(canvasSelection.getSelectionTool());
    }

    /**
     * Set the document: the GVT tree is built, the undo manager bound to it
     * with no edits, the selection cleared and the property "document" fired.
     *
     * @param doc the new document
     */
    public void setSVGDocument(SVGDocument doc) {
        if (doc == svgDocument) {
            return;
        }
        SVGDocument old = svgDocument;
        listen(false);
        canvasSelection.clearSelection();
        svgDocument = doc;
        rebuild();
        listen(true);
        undoManager.setSVGDocument(doc);
        undoManager.discardAllEdits();
        if (tool != null) {
            // a tool drawing into the old document starts again
            tool.startTool();
        }

        firePropertyChange("document", old, doc);
    }

    public SVGDocument getSVGDocument() {
        return svgDocument;
    }

    /**
     * Set the zoom factor, 1.0 is 100%.
     *
     * @param zoomFactor the new zoom factor
     */
    public void setZoomFactor(double zoomFactor) {
        this.zoomFactor = zoomFactor;
        revalidate();
        repaint();
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Returns the transform from the user space of the document (inside the
     * viewBox of the root svg element) to the pixels of this canvas.
     *
     * @param zoom <code>true</code> to include the zoom factor
     * @return a new transform
     */
    public AffineTransform getTransform(boolean zoom) {
        AffineTransform at = new AffineTransform();
        if (zoom) {
            at.scale(zoomFactor, zoomFactor);
        }
        if (bridgeContext != null) {
            GraphicsNode node = bridgeContext.getGraphicsNode(svgDocument.getDocumentElement());
            if (node != null && node.getTransform() != null) {
                at.concatenate(node.getTransform());
            }
        }
        return at;
    }

    /**
     * Returns the transform from the user space of the graphics node to the
     * pixels of this canvas, zoom included.
     *
     * @param node a graphics node of the document
     * @return a new transform
     */
    public AffineTransform getTransform(GraphicsNode node) {
        AffineTransform at = AffineTransform.getScaleInstance(zoomFactor, zoomFactor);
        at.concatenate(node.getGlobalTransform());
        return at;
    }

    /**
     * Repaint the canvas; the GVT tree is built again when the root width,
     * height or viewBox has changed.
     */
    public void refresh() {
        if (rebuildNeeded) {
            rebuild();
        }
        repaint();
    }

    /**
     * Dispose the bridge context and stop following the document.
     */
    public void dispose() {
        listen(false);
        undoManager.setSVGDocument(null);
        svgDocument = null;
        rebuild();
    }

    public DOMUndoManager getUndoManager() {
        return undoManager;
    }

    public CanvasModel getModel() {
        return model;
    }

    public CanvasSelection getCanvasSelection() {
        return canvasSelection;
    }

    public CanvasGrid getCanvasGrid() {
        return canvasGrid;
    }

    /**
     * Returns whether the tools snap the pointer to the grid: they do not.
     *
     * @return <code>false</code>
     */
    public boolean isSnapToGrid() {
        return false;
    }

    /**
     * Returns the user agent given to Batik, it keeps the last error Batik reports.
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
     * Remove the selected elements from the document and clear the selection.
     */
    public void deleteSelection() {
        for (Element elt : canvasSelection.getTopLevelSelectionList()) {
            Node parent = elt.getParentNode();
            if (parent != null) {
                parent.removeChild(elt);
            }
        }
        canvasSelection.clearSelection();
    }

    /**
     * Set the current tool: it gets the mouse events of the canvas and its
     * messages go to the status bar of the canvas window.
     *
     * @param tool the new tool
     */
    public void setTool(Tool tool) {
        if (this.tool != null) {
            this.tool.removeToolMessageListener(toolMessageListener);
        }
        this.tool = tool;
        tool.setVectorCanvas(this);
        tool.addToolMessageListener(toolMessageListener);
        tool.startTool();
        repaint();
    }

    public Tool getTool() {
        return tool;
    }

    @Override
    public Dimension getPreferredSize() {
        if (documentSize == null) {
            return new Dimension(0, 0);
        }
        return new Dimension((int) Math.ceil(documentSize.getWidth() * zoomFactor - 1e-6),
                (int) Math.ceil(documentSize.getHeight() * zoomFactor - 1e-6));
    }

    /**
     * Paints the drawing at the zoom factor, the selection and what the
     * current tool shows.
     */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setColor(getBackground());
        g2d.fillRect(0, 0, getWidth(), getHeight());
        if (rootNode != null) {
            Graphics2D gvtGraphics = (Graphics2D) g2d.create();
            gvtGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            gvtGraphics.scale(zoomFactor, zoomFactor);
            rootNode.paint(gvtGraphics);
            gvtGraphics.dispose();
        }
        canvasSelection.paint(g2d);
        tool.paint(g2d);
        g2d.dispose();
    }

    /**
     * Shows the last tool message once the canvas is in its window.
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
        CanvasTopComponent tc = (CanvasTopComponent)
                SwingUtilities.getAncestorOfClass(CanvasTopComponent.class, this);
        if (tc != null && toolMessage != null) {
            tc.setStatusText(toolMessage);
        }
    }

    /**
     * Builds the GVT tree of the document again, with a dynamic bridge context.
     */
    private void rebuild() {
        if (bridgeContext != null) {
            bridgeContext.dispose();
        }
        bridgeContext = null;
        rootNode = null;
        documentSize = null;
        rebuildNeeded = false;
        if (svgDocument != null) {
            BridgeContext ctx = new BridgeContext(userAgent);
            ctx.setDynamicState(BridgeContext.DYNAMIC);
            try {
                rootNode = new GVTBuilder().build(ctx, svgDocument);
                bridgeContext = ctx;
                documentSize = ctx.getDocumentSize();
            } catch (BridgeException ex) {
                LOGGER.log(Level.WARNING, "Unable to render the document", ex);
                ctx.dispose();
            }
            // the errors reported while building are not those of a later edit
            userAgent.exceptionHandled();
        }
        revalidate();
        repaint();
    }

    private void listen(boolean add) {
        for (int i = 0; svgDocument != null && i < MUTATION_EVENTS.length; i++) {
            if (add) {
                ((EventTarget) svgDocument).addEventListener(MUTATION_EVENTS[i], domListener, false);
            } else {
                ((EventTarget) svgDocument).removeEventListener(MUTATION_EVENTS[i], domListener, false);
            }
        }
    }

    /**
     * A DOM mutation: the bridge context has updated the GVT tree, queue a
     * repaint and drop the removed elements from the selection.
     */
    private void documentChanged(MutationEvent evt) {
        if (evt.getTarget() == svgDocument.getDocumentElement()
                && VIEWPORT_ATTRIBUTES.contains(evt.getAttrName())) {
            rebuildNeeded = true;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refresh();
                canvasSelection.removeDetachedElements();
            }
        });
    }
}
