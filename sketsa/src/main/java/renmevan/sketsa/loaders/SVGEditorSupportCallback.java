package renmevan.sketsa.loaders;

import java.io.File;

import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.w3c.dom.svg.SVGDocument;

/**
 * An optional hook into SVGEditorSupport, see
 * SVGEditorSupport.setSVGEditorSupportCallback
 */
public interface SVGEditorSupportCallback {
    
    /**
     * Called when the document has been loaded
     * @param doc the loaded document
     */
    public void documentLoaded(SVGDocument doc);
    
    /**
     * Called when the document has been read again from disk
     * @param doc the reverted document
     */
    public void documentReverted(SVGDocument doc);
    
    /**
     * Called when the editor window of the document has been opened
     * @param tc the canvas window
     */
    public void documentOpened(CanvasTopComponent tc);
    
    /**
     * Called when the document has been saved
     * @param file the saved file
     */
    public void documentSaved(File file);
}
