package renmevan.sketsa.cookies;

import java.io.IOException;

import org.openide.nodes.Node;

/**
 * The cookie to save a document under another name
 */
public interface SaveAsCookie extends Node.Cookie {
    
    /**
     * Ask for the file name and save the document
     * @exception IOException if the document can not be saved
     */
    public void saveAs() throws IOException;
    
    /**
     * Save the document to the given path
     * @param path the file path
     * @param compress true to write gzip compressed (svgz)
     * @exception IOException if the document can not be saved
     */
    public void saveAs(String path, boolean compress) throws IOException;
}
