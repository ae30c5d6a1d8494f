package renmevan.sketsa.loaders;

import org.openide.loaders.DataNode;
import org.openide.nodes.Children;

/**
 * The node of the SVG data object
 */
public class SVGDataNode extends DataNode {
    
    /**
     * Creates a new instance of SVGDataNode
     * @param obj the SVGDataObject
     */
    public SVGDataNode(SVGDataObject obj) {
        super(obj, Children.LEAF);
    }
}
