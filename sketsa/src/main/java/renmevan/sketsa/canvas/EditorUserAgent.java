package renmevan.sketsa.canvas;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;

import org.apache.batik.bridge.UserAgentAdapter;

/**
 * The user agent the canvas gives to Batik. It keeps the last error that
 * Batik reports, so that an editor can tell whether the DOM edit it has just
 * made was refused by the bridge (for example a <code>rect</code> with a
 * <code>width</code> of <code>abc</code>).
 */
public class EditorUserAgent extends UserAgentAdapter {

    /** the last reported exception, or null */
    private Exception exception;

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
    }

    /**
     * Keeps the error message reported by Batik as an exception.
     *
     * @param message the reported message
     */
    @Override
    public void displayError(String message) {
        exception = new Exception(message);
    }

    /**
     * Returns the viewport in which an outermost svg element without width
     * and height (or with percentages) resolves them: 400 x 400.
     *
     * @return the viewport size
     */
    @Override
    public Dimension2D getViewportSize() {
        return new Dimension(400, 400);
    }
}
