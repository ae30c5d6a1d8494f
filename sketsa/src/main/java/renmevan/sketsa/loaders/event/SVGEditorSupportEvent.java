package renmevan.sketsa.loaders.event;

import java.util.EventObject;

import org.openide.windows.TopComponent;
import org.w3c.dom.svg.SVGDocument;

/**
 * The event fired by SVGEditorSupport when a document is
 * loaded, reverted, opened or saved
 */
public class SVGEditorSupportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    /** The document */
    private transient SVGDocument svgDocument;
    /** The editor window */
    private transient TopComponent topComponent;
    
    /**
     * Creates a new instance of SVGEditorSupportEvent
     * @param source the source, the SVGEditorSupport
     * @param doc the document
     * @param tc the editor window, may be null
     */
    public SVGEditorSupportEvent(Object source, SVGDocument doc, TopComponent tc) {
        super(source);
        this.svgDocument = doc;
        this.topComponent = tc;
    }
    
    /**
     * Get the document
     * @return the SVGDocument
     */
    public SVGDocument getSVGDocument() {
        return svgDocument;
    }
    
    /**
     * Get the editor window
     * @return the TopComponent, may be null
     */
    public TopComponent getTopComponent() {
        return topComponent;
    }
}
