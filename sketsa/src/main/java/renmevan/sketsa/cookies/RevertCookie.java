package renmevan.sketsa.cookies;

import org.openide.nodes.Node;

/**
 * The cookie to read a document again from disk,
 * dropping the unsaved changes
 */
public interface RevertCookie extends Node.Cookie {
    
    /**
     * Revert the document
     */
    public void revert();
}
