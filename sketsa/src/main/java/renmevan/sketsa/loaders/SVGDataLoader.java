package renmevan.sketsa.loaders;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.ExtensionList;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.NbBundle;

/**
 * The SVG data loader, recognizes .svg and .svgz files
 * and creates SVGDataObject for them.
 */
public class SVGDataLoader extends UniFileLoader {
    /** The SVG MIME type */
    public static final String REQUIRED_MIME = "image/svg+xml";
    
    private static final long serialVersionUID = 1L;
    
    /** Creates a new instance of SVGDataLoader */
    public SVGDataLoader() {
        super("renmevan.sketsa.loaders.SVGDataObject");
    }
    
    @Override
    protected String defaultDisplayName() {
        return NbBundle.getMessage(SVGDataLoader.class, "LBL_SVG_loader_name");
    }
    
    @Override
    protected void initialize() {
        super.initialize();
        ExtensionList extensions = new ExtensionList();
        extensions.addExtension("svg");
        extensions.addExtension("svgz");
        // also any file the MIME resolver gives as SVG, eg: upper case extension
        extensions.addMimeType(REQUIRED_MIME);
        setExtensions(extensions);
    }
    
    @Override
    protected String actionsContext() {
        return "Loaders/" + REQUIRED_MIME + "/Actions";
    }
    
    @Override
    protected MultiDataObject createMultiObject(FileObject primaryFile) throws DataObjectExistsException, IOException {
        return new SVGDataObject(primaryFile, this);
    }
}
