package renmevan.sketsa.io;

import java.io.IOException;
import java.io.Writer;

import org.apache.batik.dom.util.DOMUtilities;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

/**
 * Writes an SVG document as XML text, each node by Batik's DOMUtilities.writeNode.
 */
public final class SVGWriter {

    private SVGWriter() {
    }

    /**
     * Write the document. The writer must encode UTF-8, as the XML declaration says.
     * @param doc the document to write
     * @param writer the writer
     * @exception IOException if an I/O error occurs
     */
    public static void write(SVGDocument doc, Writer writer) throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
        for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
                // Batik 1.7 writes the public id in place of the system id
                DocumentType dt = (DocumentType) n;
                writer.write("<!DOCTYPE " + dt.getName());
                if (dt.getPublicId() != null) {
                    writer.write(" PUBLIC \"" + dt.getPublicId() + "\"");
                } else if (dt.getSystemId() != null) {
                    writer.write(" SYSTEM");
                }
                if (dt.getSystemId() != null) {
                    writer.write(" \"" + dt.getSystemId() + "\"");
                }
                writer.write(">");
            } else {
                DOMUtilities.writeNode(n, writer);
            }
            writer.write("\n");
        }
        writer.flush();
    }
}
