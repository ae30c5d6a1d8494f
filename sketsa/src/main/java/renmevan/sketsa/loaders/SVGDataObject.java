package renmevan.sketsa.loaders;

import java.awt.EventQueue;
import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDocument;

/**
 * The SVG DataObject
 */
public class SVGDataObject extends MultiDataObject {
    
    /** The document object */
    protected SVGDocument svgDocument;
    /** The EventListener */
    protected EventListener domListener;
    /** The editor support */
    protected SVGEditorSupport editorSupport;
    
    /** 
     * Creates a new instance of SVGDataObject 
     * @param pf The file object
     * @param loader The data loader
     * @exception DataObjectExistsException 
     * @exception IOException
     */
    public SVGDataObject(FileObject pf, SVGDataLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);
        CookieSet cookies = getCookieSet ();
        setEditorSupport(new SVGEditorSupport(this, cookies));
        // Create DOM Listener
        domListener = new EventListener() {
            public void handleEvent(Event evt) {
                // Mutation events only queue a task, so the flag is always set on the AWT event
                // thread whichever thread edits the DOM. Several queued tasks in a row are
                // harmless because of this check.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        if (!isModified()) {
                            setModified(true);
                        }
                    }
                });
            }
        };
    }

    /** 
     * Create the DataNode delegate
     * @return The Node delegate
     */
    @Override
    protected Node createNodeDelegate() {
        return new SVGDataNode(this);
    }
    
    /** 
     * Set the SVGEditorSupport to this object
     * @param editorSupport The SVGEditorSupport
     */
    void setEditorSupport(SVGEditorSupport editorSupport) {
        CookieSet cookies = getCookieSet ();
        // Drop the previous support so the cookie set never holds two.
        if (this.editorSupport != null)
            cookies.remove(this.editorSupport);
        this.editorSupport = editorSupport;
        if (editorSupport != null) {
            cookies.add(editorSupport);
            editorSupport.updateCookieSet(cookies);
        }
    }

    /**
     * Get the SVGEditorSupport
     * @return The SVGEditorSupport
     */    
    SVGEditorSupport getEditorSupport() {
        return editorSupport;
    }
    
    /**
     * Set the SVG Document instance
     * @param doc The SVGDocument instance
     */
    public void setSVGDocument(SVGDocument doc) {
        SVGDocument old = svgDocument;
        if (old != null) {
            // Detach from the old root first, so edits to a replaced document no longer mark this
            // object modified.
            removeDOMEventListener((EventTarget) old.getDocumentElement());
            // Swapping in a different document, or null, counts as a change. The first document
            // attached from null does not mark the object modified.
            if (!old.equals(doc)) {
                setModified(true);
            }
        }
        svgDocument = doc;

        if (svgDocument != null) {
            addDOMEventListener((EventTarget) svgDocument.
				getDocumentElement());
        }
    }
    
    /** 
     * Get the SVGDocument instance
     * @return The SVGDocument
     */
    public SVGDocument getSVGDocument() {
        return svgDocument;
    }
    
    /**
     * Dispose this object
     */
    @Override
    protected void dispose(){
        // Detach before clearing domListener, because removal needs the same listener instance.
        if(svgDocument != null) {
	    removeDOMEventListener((EventTarget)svgDocument.getDocumentElement());
        }
        svgDocument = null;
        domListener = null;
	super.dispose();
    }    

    /** internal method to add EventListener */
    private void addDOMEventListener(EventTarget et) {
        // Listens on the root element for the four mutation types, with useCapture false. The
        // remove calls must pass the same type, listener and flag, or they will not match.
        et.addEventListener("DOMAttrModified", domListener, false);
        et.addEventListener("DOMNodeInserted", domListener, false);
        et.addEventListener("DOMNodeRemoved", domListener, false);
        et.addEventListener("DOMCharacterDataModified", domListener, false);
    }
    
    /** internal method to remove EventListener */
    private void removeDOMEventListener(EventTarget et) {
        et.removeEventListener("DOMAttrModified", domListener,false);
        et.removeEventListener("DOMNodeInserted", domListener, false);
        et.removeEventListener("DOMNodeRemoved", domListener, false);
        et.removeEventListener("DOMCharacterDataModified", domListener, false);    
    }    
}
