package renmevan.sketsa.cookies;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.loaders.SVGDataObject;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.openide.awt.UndoRedo;
import org.openide.nodes.Node;

/**
 * The cookie to reach the SVG editor of a data object
 */
public interface SVGEditorCookie extends Node.Cookie {
    
    /**
     * Get the canvas
     * @return the VectorCanvas, null if not opened
     */
    public VectorCanvas getVectorCanvas();
    
    /**
     * Get the canvas window
     * @return the CanvasTopComponent, null if not opened
     */
    public CanvasTopComponent getVectorCanvasTopComponent();
    
    /**
     * Get the undo redo of the canvas window
     * @return the UndoRedo, null if not opened
     */
    public UndoRedo getUndoRedo();
    
    /**
     * Is the editor opened
     * @return true if opened
     */
    public boolean isOpened();
    
    /**
     * Get the data object shown in the editor
     * @return the SVGDataObject, null if not opened
     */
    public SVGDataObject getSVGDataObject();
}
