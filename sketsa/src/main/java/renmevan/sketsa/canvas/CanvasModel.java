package renmevan.sketsa.canvas;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * The model of the canvas: the drawing, that is the SVG document shown
 * by the canvas.
 */
public class CanvasModel {

    private VectorCanvas canvas;

    /**
     * Creates new CanvasModel
     *
     * @param canvas the canvas that shows this model
     */
    public CanvasModel(VectorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Returns the SVG document of the canvas.
     *
     * @return the SVG document, or <code>null</code> if there is none
     */
    public SVGDocument getSVGDocument() {
        return canvas.getSVGDocument();
    }

    /**
     * Append the element to the drawing, as the last child of the root
     * svg element.
     *
     * @param element the element to append
     */
    public void appendChild(Element element) {
        getSVGDocument().getRootElement().appendChild(element);
    }
}
