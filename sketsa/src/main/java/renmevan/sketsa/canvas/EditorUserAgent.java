package renmevan.sketsa.canvas;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.batik.bridge.UserAgentAdapter;

/**
 * The user agent the canvas gives to Batik. It keeps the last error that
 * Batik reports, so that an editor can tell whether the DOM edit it has just
 * made was refused by the bridge (for example a <code>rect</code> with a
 * <code>width</code> of <code>abc</code>).
 */
public class EditorUserAgent extends UserAgentAdapter {

    private static final Logger LOGGER = Logger.getLogger(EditorUserAgent.class.getName());

    /** the last reported exception, or null */
    private Exception exception;

    /** the viewport used to resolve percentage lengths of the outermost svg */
    private Dimension viewportSize = new Dimension(400, 400);

    /** Creates new EditorUserAgent */
    public EditorUserAgent() {
    }

    /**
     * Returns the last exception reported by Batik, or <code>null</code>
     * if there is none since the last {@link #exceptionHandled()}.
     *
     * @return the last reported exception or <code>null</code>
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Clears the kept exception, once the caller has dealt with it.
     */
    public void exceptionHandled() {
        exception = null;
    }

    /**
     * Keeps the exception reported by Batik.
     *
     * @param ex the reported exception
     */
    @Override
    public void displayError(Exception ex) {
        exception = ex;
        LOGGER.log(Level.FINE, "Batik reported an error", ex);
    }

    /**
     * Keeps the error message reported by Batik as an exception.
     *
     * @param message the reported message
     */
    @Override
    public void displayError(String message) {
        exception = new Exception(message);
        LOGGER.log(Level.FINE, message);
    }

    /**
     * Logs an information message reported by Batik.
     *
     * @param message the message
     */
    @Override
    public void displayMessage(String message) {
        LOGGER.log(Level.FINE, message);
    }

    /**
     * Returns the size of the viewport in which the outermost svg element
     * resolves its percentage width and height.
     *
     * @return the viewport size
     */
    @Override
    public Dimension2D getViewportSize() {
        return viewportSize;
    }

    /**
     * Set the size of the viewport in which the outermost svg element
     * resolves its percentage width and height.
     *
     * @param size the new viewport size
     */
    public void setViewportSize(Dimension size) {
        this.viewportSize = new Dimension(size);
    }
}
