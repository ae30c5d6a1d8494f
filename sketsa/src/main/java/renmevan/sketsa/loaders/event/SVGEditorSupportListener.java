package renmevan.sketsa.loaders.event;

import java.util.EventListener;

/**
 * The listener of SVGEditorSupport events, see
 * SVGEditorSupport.getListenerRegistry
 */
public interface SVGEditorSupportListener extends EventListener {
    
    /**
     * Called when a document has been loaded
     * @param evt the event
     */
    public void documentLoaded(SVGEditorSupportEvent evt);
    
    /**
     * Called when a document has been read again from disk
     * @param evt the event
     */
    public void documentReverted(SVGEditorSupportEvent evt);
    
    /**
     * Called when the editor window of a document has been opened
     * @param evt the event
     */
    public void documentOpened(SVGEditorSupportEvent evt);
    
    /**
     * Called when a document has been saved
     * @param evt the event
     */
    public void documentSaved(SVGEditorSupportEvent evt);
}
