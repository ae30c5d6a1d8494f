/*
 * Editor support for an SVG data object. Opening posts an SVGDocumentLoader to the default
 * RequestProcessor, which parses the file with Batik off the calling thread and then builds and
 * shows a CanvasTopComponent on the event thread. Saving writes the in-memory document through
 * SVGWriter, gzip-compressed for .svgz paths, and save-as can move this support onto the data
 * object of the new file and dispose of the old one. The save and revert cookies are added and
 * removed as the data object's modified state and document URI change. Load, revert, open and save
 * events go to one static listener registry shared by all instances, and to an optional
 * per-instance callback.
 */
package renmevan.sketsa.loaders;

import java.awt.EventQueue;
import java.awt.Frame;
import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import renmevan.sketsa.Application;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.cookies.RevertCookie;
import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.cookies.SaveAsCookie;
import renmevan.sketsa.io.DefaultFileFilter;
import renmevan.sketsa.io.SVGWriter;
import renmevan.sketsa.loaders.event.SVGEditorSupportEvent;
import renmevan.sketsa.loaders.event.SVGEditorSupportListener;
import renmevan.sketsa.options.MRUFilesOptions;
import renmevan.sketsa.registration.RegistrationManager;
import renmevan.sketsa.util.IOUtilities;
import renmevan.sketsa.windows.canvas.CanvasTopComponent;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.cookies.CloseCookie;
import org.openide.cookies.EditCookie;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.SaveAsCapable;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.util.Cancellable;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.svg.SVGDocument;

/**
 * Editor support for SVG data objects
 * 
 */
public class SVGEditorSupport
implements OpenCookie, EditCookie, CloseCookie, SVGEditorCookie, SaveAsCapable, SaveAsCookie,
PropertyChangeListener {
    /**
     * Cookie set that receives the save and revert cookies; updateCookieSet replaces it without
     * moving cookies already added to the old set.
     */
    protected CookieSet cookies;
    protected SVGDataObject dataObject;
    /**
     * Null until the loader creates the component on first open, so the getters below return null
     * or false until then.
     */
    protected CanvasTopComponent editorTC;
    /**
     * One instance each, so removeSaveCookie and removeRevertCookie can tell by equals whether the
     * cookie exposed by the data object is the one this support added.
     */
    protected SaveCookie saveCookie = new SVGSaveCookie();
    protected RevertCookie revertCookie = new SVGRevertCookie();
    /**
     * Optional; every notification checks for null before calling it.
     */
    protected SVGEditorSupportCallback callback;
    /** true while a loader is on its way to open the editor */
    private boolean loading = false;
    /** Creates a new instance of SVGEditorSupport */
    public SVGEditorSupport(SVGDataObject dataObject, CookieSet cookies) {
        this.dataObject = dataObject;
        this.cookies = cookies;
    }
    
    public void setSVGEditorSupportCallback(SVGEditorSupportCallback callback) {
        this.callback = callback;
    }
    
    public SVGEditorSupportCallback getSVGEditorSupportCallback() {
        return callback;
    }
    
    // --- implement SVGEditorCookie methods ---
    public VectorCanvas getVectorCanvas() {
        if (editorTC == null)
            return null;
        return editorTC.getVectorCanvas();
    }
    
    public CanvasTopComponent getVectorCanvasTopComponent() {
        if (editorTC == null)
            return null;
        return editorTC;
    }
    
    public UndoRedo getUndoRedo() {
        if (editorTC == null)
            return null;
        return editorTC.getUndoRedo();
    }
    
    public boolean isOpened() {
        if (editorTC == null)
            return false;
        
        return editorTC.isOpened();
    }
    
    /**
     * Reads the data object from the editor component, not the dataObject field, so it is null
     * before the editor exists.
     */
    public SVGDataObject getSVGDataObject() {
        if (editorTC == null)
            return null;
        
        return editorTC.getSVGDataObject();
    }
    
    // --- implement SaveAsCapable method ---
    // NOTE: don't call saveAs from here
    public void saveAs() throws IOException {
        // Asks the user for a target through the file chooser rather than using a given path.
        saveDocumentAs();
    }
    
    // --- implemeent SaveAsCookie method ---
    public void saveAs(String path, boolean compress) throws IOException {
        saveDocument(path, compress);
    }
    
    public void saveAs(FileObject folder, String fileName) throws IOException {
        File file = FileUtil.toFile(folder);
        // well it is a good practice to guess
        // we just need to know if it need to be compressed
        // the default, unless stated otherwise it will be save
        // without compression...
        boolean compress = false;
        // The suffix test is case-insensitive: "Map.SVGZ" compresses and "map.svg" does not.
        if (fileName.toLowerCase().endsWith("svgz"))
            compress = true;
        
        // Joins the local folder and the name with the platform separator, e.g. folder /home/u and
        // "a.svgz" give "/home/u/a.svgz".
        String path = file.toString() + File.separator + fileName;
        saveDocument(path, compress);
    }
    
    // --- implements OpenCookie ---
    public void open() {
        // A second open just activates the existing editor; the loading flag stops a second loader
        // from being posted while the first one is still running, and the loader clears it on the
        // event thread when it finishes or fails.
        if (editorTC != null) {
            editorTC.requestActive();
            return;
        }
        if (loading)
            return;
        loading = true;
        
        // XXX-for now only listen to the primary file
        dataObject.addPropertyChangeListener(this);
        // Registered before loading so that changes to the modified flag toggle the save cookie
        // and refresh the tab name.
        Runnable runnable = new SVGDocumentLoader();
        RequestProcessor.getDefault().post(runnable);
    }
    
    // --- implements EditCookie ---
    public void edit() {
        open();
    }
    
    // --- revert document ---
    public void revertDocument() {
        // The confirmation text takes the file path from messageToolTip as its single
        // MessageFormat argument.
        Object[] args = { messageToolTip() };
        String msg = MessageFormat.format(
                NbBundle.getMessage(SVGEditorSupport.class, "MSG_ConfirmRevert.Text"), args);
        Object choice = DialogDisplayer.getDefault().notify(
                new NotifyDescriptor.Confirmation(msg, NbBundle.getMessage(SVGEditorSupport.class, "MSG_ConfirmRevert.Title"),
                NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.QUESTION_MESSAGE));
        // Any answer except Yes, including closing the dialog, leaves the document unchanged.
        if (choice != NotifyDescriptor.YES_OPTION)
            return;
        
        // A revert loader reparses the file even though a document is in memory, and reuses the
        // existing editor instead of creating one.
        SVGDocumentLoader loader = new SVGDocumentLoader(true);
        RequestProcessor.getDefault().post(loader);
    }
    

    
    protected TopComponent createTopComponent() {
        // Assigns the editorTC field as a side effect; the loader's open path and later updateName
        // calls depend on it.
        editorTC = new CanvasTopComponent();
        
        editorTC.setIcon(dataObject.getNodeDelegate().getIcon(BeanInfo.ICON_COLOR_16x16));
        updateName(editorTC);
        return editorTC;
    }
    
    
    /** Get the message shown while the object is opening */
    protected String messageOpening() {
        // Both opening messages use the DataObject bundle, with the file's name and extension and
        // its display name as arguments.
        return NbBundle.getMessage(DataObject.class, "CTL_ObjectOpen",
                dataObject.getPrimaryEntry().getFile().getNameExt(),
                FileUtil.getFileDisplayName(dataObject.getPrimaryEntry().getFile()));
    }
    
    /** Get the message shown when the entire object is open */
    protected String messageOpened() {
        return NbBundle.getMessage(DataObject.class, "CTL_ObjectOpened",
                dataObject.getPrimaryEntry().getFile().getNameExt(),
                FileUtil.getFileDisplayName(dataObject.getPrimaryEntry().getFile()));
    }
    
    /** Get the message to ask the user about saving in any situation */
    protected String messageSave() {
        return NbBundle.getMessage(DataObject.class, "MSG_SaveFile",
                dataObject.getPrimaryEntry().getFile().getNameExt());
    }
    
    /** Get the name to display in any situation */
    protected String messageName() {
        // An invalid data object gets an empty name.
        if (!dataObject.isValid())
            return "";     // NOI18N
        return addFlagsToName(dataObject.getNodeDelegate().getDisplayName());
    }
    
    private String addFlagsToName(String name) {
        // Index passed to LAB_EditorName: 3 for unmodified and writable, 1 for modified and
        // writable, 2 for modified and read-only, 0 for unmodified and read-only.
        int version = 3;
        
        if (dataObject.isModified())
            if (!dataObject.getPrimaryFile().canWrite())
                version = 2;
            else
                version = 1;
        else
            if (!dataObject.getPrimaryEntry().getFile().canWrite())
                version = 0;
        return NbBundle.getMessage(DataObject.class, "LAB_EditorName", new Integer(version), name);
    }
    
    /** Generates tooltip for the open component.
     */
    protected String messageToolTip() {
        // Prefers the document URI turned into a local path; without a document or a URI it falls
        // back to the file's display name.
        SVGDocument doc = dataObject.getSVGDocument();
        if (doc == null)
            return FileUtil.getFileDisplayName(dataObject.getPrimaryEntry().getFile());
        
        
        String path = doc.getDocumentURI();
        if (path == null)
            return FileUtil.getFileDisplayName(dataObject.getPrimaryEntry().getFile());
        
        // If the URI cannot be parsed or does not name a local file, the exception is swallowed
        // and the raw URI string is returned.
        try {
            URI uri = new URI(path);
            path = (new File(uri)).toString();
        }
        catch (Exception ex) {
        }
        return path;
    }
    
    // listen to the Primary file
    public void propertyChange(PropertyChangeEvent evt) {
        // Only a "modified" event from this data object toggles the save cookie, but every event
        // received refreshes the name.
        if (evt.getSource().equals(dataObject)) {
            if ("modified".equals(evt.getPropertyName())) {
                if (dataObject.isModified())
                    addSaveCookie();
                else
                    removeSaveCookie();
            }
        }
        updateName(editorTC);
    }
    
    protected void updateName(TopComponent component) {
        // The same flagged string serves as both display name and name; the tooltip carries the
        // full path.
        String name = messageName ();
        component.setDisplayName(name);
        component.setName(name);
        component.setToolTipText(messageToolTip ());
    }
    
    /** Save the document
     */
    protected void saveDocument() throws IOException {
        // With a document URI the file is saved in place; a document without one goes through
        // save-as instead.
        String uriString = dataObject.getSVGDocument().getDocumentURI();
        if (uriString != null) {
            String path = null;
            try {
                URI uri = new URI(uriString);
                path = (new File(uri)).toString();
            }
            catch (URISyntaxException ex) {
                // A malformed URI is reported as an IOException whose message is just the
                // exception name; canClose shows that message in a dialog.
                throw new IOException("URISyntaxException");
            }
            
            boolean compress = false;
            // Keeps the file's own format: a file that ends in ".svgz" is written gzip-compressed
            // again.
            if (path.toLowerCase().endsWith(".svgz"))
                compress = true;
            
            // show the registration reminder
            Frame mainWindow = WindowManager.getDefault().getMainWindow();
            // The reminder is shown before the write on both the save and save-as paths.
            RegistrationManager.getInstance().showReminder(mainWindow);
            
            // ok, do the save
            saveDocument(path, compress);
        }
        else {
            saveDocumentAs();
        }
    }
    
    /** Save the document as.
     */
    protected void saveDocumentAs() throws IOException {
        
        // show the registration reminder
        Frame mainWindow = WindowManager.getDefault().getMainWindow();
        RegistrationManager.getInstance().showReminder(mainWindow);
        
        // Adds both filters on every call and preselects plain SVG.
        JFileChooser fc = IOUtilities.getFileChooser();
        DefaultFileFilter svgFilter = new DefaultFileFilter();
        svgFilter.addExtension("svg");
        svgFilter.setDescription("SVG");
        
        DefaultFileFilter svgzFilter = new DefaultFileFilter();
        svgzFilter.addExtension("svgz");
        svgzFilter.setDescription("SVG Compressed");
        
        fc.addChoosableFileFilter(svgFilter);
        fc.addChoosableFileFilter(svgzFilter);
        fc.setFileFilter(svgFilter);
        
        int choice = fc.showSaveDialog(WindowManager.getDefault().getMainWindow());
        
        if (choice != JFileChooser.APPROVE_OPTION)
            return;
        
        // ensure the file extension matches the chosen filter
        File file = fc.getSelectedFile();
        IOUtilities.setUserDir(file);
        
        // The suffix follows the chosen filter: "map" with the SVG filter becomes "map.svg", and
        // "map.svg" with the compressed filter becomes "map.svg.svgz"; under any other filter
        // ".svg" is added only when neither suffix is present.
        String path = file.toString();
        String str = path.toLowerCase();
        if (fc.getFileFilter() == svgFilter) {
            if (!str.endsWith(".svg"))
                path += ".svg";
        }
        else if (fc.getFileFilter() == svgzFilter) {
            if (!str.endsWith(".svgz"))
                path += ".svgz";
        }
        else {
            if (!(str.endsWith(".svg") || str.endsWith(".svgz")))
                path += ".svg";  // default
        }
        
        // Compression is decided from the final path, after the suffix has been added.
        boolean compress = false;
        if (path.toLowerCase().endsWith(".svgz"))
            compress = true;
        
        // final check before write...
        final SVGDataObject oldDataObject = dataObject;
        
        SVGDocument doc = dataObject.getSVGDocument();
        DataObject dob = null;
        file = new File(path);
        
        // Any failure to look up the target, for example when the file does not exist yet, leaves
        // dob null; the lookup is tried again after the write.
        try {
            dob = DataObject.find(FileUtil.toFileObject(file));
        }
        catch (Exception ex) {
        }
        
        // A target whose data object already holds a loaded document is open elsewhere, so the
        // save is refused with an error dialog and nothing is written.
        if ((dob != null) && (((SVGDataObject) dob).getSVGDocument() != null)) {
            // the target document is already open, reject this operation
            Object[] args = { file.getName() };
            String msg = MessageFormat.format(
                    NbBundle.getMessage(SVGEditorSupport.class, "MSG_DocumentIsOpen.Text"), args);
            NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
            return;
        }
        
        // ok, do the save
        saveDocument(path, compress);
        
        if (dob == null) {
            try {
                dob = DataObject.find(FileUtil.toFileObject(file));
            }
            catch (Exception ex) {
            }
        }
        
        // When the target's data object is found, the old one is released later on the event
        // thread, while this support, its listener, the same in-memory document, the revert cookie
        // and the editor's activated node move to the new one.
        if (dob != null) {
            // release the old data object
            SwingUtilities.invokeLater(new Runnable() {public void run(){
                oldDataObject.setSVGDocument(null);
                oldDataObject.setEditorSupport(null);
                oldDataObject.removePropertyChangeListener(SVGEditorSupport.this);  // remove listener
                try {
                    // A veto is ignored so that disposal still runs.
                    oldDataObject.setValid(false);
                }
                catch (PropertyVetoException ex) {
                }
                oldDataObject.dispose();
                
            }});
            
            dataObject = (SVGDataObject) dob;
            dataObject.setEditorSupport(this);
            dataObject.addPropertyChangeListener(this);
            // The document is shared, not reparsed; saveDocument(path, compress) has already
            // pointed its URI at the new file.
            dataObject.setSVGDocument(doc);
            addRevertCookie();
            editorTC.setSVGDataObject(dataObject);
            editorTC.setActivatedNodes(new Node[] { dataObject.getNodeDelegate() });
            updateName(editorTC);
        }
        
    }
    
    protected void saveDocument(String path, boolean compress) throws IOException {
        SVGDocument doc = dataObject.getSVGDocument();
        // Both a document and a path are required; without either, an IllegalArgumentException is
        // thrown and nothing is written.
        if ((doc != null) && (path != null)) {
            OutputStream outputStream = null;
            try {
                BufferedWriter writer = null;
                // The chain is file, then optional gzip, then a UTF-8 writer, then a buffer.
                // outputStream is reassigned to the gzip wrapper, so the close in finally finishes
                // the gzip stream and closes the file under it.
                outputStream = new FileOutputStream(path);
                if (compress) {
                    outputStream = new GZIPOutputStream(outputStream);
                }
                OutputStreamWriter out = new OutputStreamWriter(outputStream, "UTF-8");
                writer = new BufferedWriter(out);
                SVGWriter.write(doc, writer);
                
                // Pushes the buffered text down into the byte stream before it is closed.
                writer.flush();
            }
            finally {
                if (outputStream != null)
                    outputStream.close();
                outputStream = null;
            }
            
            // rename internal
            File newFile = new File(path);
            // Reached only after a successful write, so a failed write leaves the URI and the
            // modified flag as they were. After it, plain saves and the tooltip use the new file,
            // e.g. /tmp/a.svg gives "file:/tmp/a.svg".
            String uri = newFile.toURI().toString();
            doc.setDocumentURI(uri);
            dataObject.setModified(false);
            updateName(editorTC);
            
            MRUFilesOptions opts = MRUFilesOptions.getInstance();
            // The most-recent-files list records the absolute path.
            opts.addFile(newFile.getAbsolutePath());
            
            // Listeners in the static registry hear about the save first, then the callback
            // receives the written file.
            SVGEditorSupportEvent evt = createEvent(doc, editorTC);
            getListenerRegistry().fireDocumentSaved(evt);
            if (callback != null)
                callback.documentSaved(newFile);
        }
        else {
            throw new IllegalArgumentException("unable to save, parameter path is null");
        }
    }
    
    // update cookieset
    void updateCookieSet(CookieSet cookies) {
        this.cookies = cookies;
    }
    
    protected void addSaveCookie() {
        // Checks the data object's cookies rather than the local set, so any SaveCookie it already
        // exposes prevents adding; adding also marks the data object modified.
        if (dataObject.getCookie(SaveCookie.class) == null) {
            cookies.add(saveCookie);
            dataObject.setModified(true);
        }
    }
    
    protected void removeSaveCookie() {
        Node.Cookie cookie = dataObject.getCookie(SaveCookie.class);
        // Removes the cookie only when the exposed one is this support's own instance.
        if ((cookie != null) && cookie.equals(saveCookie)) {
            cookies.remove(saveCookie);
            dataObject.setModified(false);
        }
    }
    
    protected void addRevertCookie() {
        // Revert is offered only when the document has a URI, since the loader reparses from that
        // URI.
        String uriString = dataObject.getSVGDocument().getDocumentURI();
        if (uriString == null)
            return;
        
        if (dataObject.getCookie(RevertCookie.class) == null) {
            cookies.add(revertCookie);
        }
    }
    
    protected void removeRevertCookie() {
        Node.Cookie cookie = dataObject.getCookie(RevertCookie.class);
        if ((cookie != null) && cookie.equals(revertCookie)) {
            cookies.remove(revertCookie);
        }
    }
    
    
    /** Is called when the document should saved and is allowed to close.
     * If it returns false the document will not be closed.
     *
     */
    protected boolean canClose() {
        // An unmodified document closes without asking; Cancel or closing the dialog keeps it
        // open, and a failed save shows its message and also keeps it open.
        if (dataObject.isModified()) {
            Object choice = DialogDisplayer.getDefault().notify(
                    new NotifyDescriptor.Confirmation(messageSave(),
                    NbBundle.getMessage (SVGEditorSupport.class, "MSG_ConfirmSave.Title"),
                    NotifyDescriptor.YES_NO_CANCEL_OPTION,
                    NotifyDescriptor.QUESTION_MESSAGE));
            if ((choice == NotifyDescriptor.CANCEL_OPTION)
            || (choice == NotifyDescriptor.CLOSED_OPTION))
                return false;
            if (choice == NotifyDescriptor.YES_OPTION) {
                try {
                    this.saveDocument();
                }
                catch (IOException ex) {
                    NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return false;
                }
            }
        }
        return true;
    }
    
    public boolean close() {
        // Closing invalidates the data object, drops its document and removes the revert cookie; a
        // veto on invalidation reports the close as refused.
        boolean closed = canClose();
        if (closed) {
            try {
                dataObject.setValid(false);
                getSVGDataObject().setSVGDocument(null);
                removeRevertCookie();
            }
            catch (PropertyVetoException ex) {
                closed = false;
            }
        }
        return closed;
    }
    
    /**
     * Runs on a RequestProcessor thread and serves both the first open (revert false) and revert
     * (revert true).
     */
    public class SVGDocumentLoader implements Runnable, Cancellable {
        private ProgressHandle handle;
        /**
         * Reported to the progress UI through cancel(); it becomes false once parsing ends.
         * cancel() only returns this flag and does not stop the work.
         */
        private boolean canCancel = true;
        private boolean revert = false;
        
        public SVGDocumentLoader() {
            this(false);
        }
        
        
        public SVGDocumentLoader(boolean revert) {
            this.revert = revert;
        }
        
        public void run() {
            boolean exceptionOccur = false;
            
            // The progress handle is created with this loader as its Cancellable.
            handle = ProgressHandleFactory.createHandle(NbBundle.getMessage(SVGEditorSupport.class, "MSG_LoadingDocument.Text"), this);
            handle.start();
            
            try {
                canCancel = true;
                SVGDocument doc = dataObject.getSVGDocument();
                // Parses only when no document is in memory or when reverting; otherwise the
                // existing document is opened as it is, without a loaded event.
                if ((doc == null) || (revert)) {
                    doc = loadDocument();
                    if (doc != null) {
                        SVGEditorSupportEvent evt = createEvent(doc, editorTC);
                        getListenerRegistry().fireDocumentLoaded(evt);
                        if (callback != null)
                            callback.documentLoaded(doc);
                    }
                }
                canCancel = false;
                // Hands off to the event thread, whose finally finishes the progress handle and
                // clears loading.
                openEditor(doc);
            }
            catch (OutOfMemoryError ex) {
                String msg = Application.getMessage("MSG_OutOfMemoryError.Text");
                NotifyDescriptor nd = new NotifyDescriptor.Message(msg, NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                exceptionOccur = true;
                return;
            }
            catch (Exception ex) {
                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                exceptionOccur = true;
                return;
            }
            finally {
                // Cleanup runs only on failure, because on success the openEditor task does it;
                // resetting loading lets open be tried again.
                if (exceptionOccur) {
                    EventQueue.invokeLater(new Runnable() { public void run() {
                        canCancel = true;
                        loading = false;
                        if (handle != null)
                            handle.finish();
                        handle = null;
                    }});
                }
            }
        }
        
        public boolean cancel() {
            return canCancel;
        }
        
        public SVGDocument loadDocument() throws IOException {
            String uri = null;
            File file = null;
            // The first load reads the normalized primary file and records it in the most-recent
            // list; a revert reparses from the in-memory document's URI, which after save-as names
            // the new file.
            SVGDocument existingDoc = dataObject.getSVGDocument();
            if (existingDoc == null) {
                // XXX-for now load from primary entry
                file = FileUtil.toFile(dataObject.getPrimaryEntry().getFile());
                file = FileUtil.normalizeFile(file);
                uri = file.toURI().toString();
                
                MRUFilesOptions opts = MRUFilesOptions.getInstance();
                opts.addFile(file.getAbsolutePath());
            }
            else {
                uri = existingDoc.getDocumentURI();
            }
            
            // Batik's SAX factory uses the XML parser class configured through
            // XMLResourceDescriptor, and createSVGDocument reads and parses from the URI.
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
            
            // Parse the input file
            handle.progress("Parsing ...");
            SVGDocument loadedDoc = f.createSVGDocument(uri);
            
            // check root element attributes
            Element svgRoot = loadedDoc.getDocumentElement();
            NamedNodeMap attrMap = svgRoot.getAttributes();
            for (int i = 0; i < attrMap.getLength(); i++) {
                Attr attr = (Attr) attrMap.item(i);
                attr.setValue(attr.getValue());
            }
            
            // set baseProfile if none
            Attr attr = svgRoot.getAttributeNodeNS(null, "baseProfile");
            if (attr == null)
                svgRoot.setAttributeNS(null, "baseProfile", "full");
            
            canCancel = false;
            return loadedDoc;
        }
        
        public void openEditor(final SVGDocument doc) {
            // All component work runs on the event thread; finally ends the progress handle and
            // clears loading even when openEditorImpl throws.
            EventQueue.invokeLater(new Runnable() { public void run() {
                try {
                    openEditorImpl();
                }
                finally {
                    canCancel = true;
                    loading = false;
                    if (handle != null)
                        handle.finish();
                    handle = null;
                }
            }
            public void openEditorImpl() {
                handle.progress("Rendering ...");
                CanvasTopComponent editorTC = null;
                // Open path: create the component, set its data object and document, open it, wait
                // until it reports opened, then set its activated node and add the revert cookie.
                if (revert == false) {
                    editorTC = (CanvasTopComponent) createTopComponent();
                    editorTC.setSVGDataObject(dataObject);
                    editorTC.getVectorCanvas().setSVGDocument(doc);
                    editorTC.open();
                    
                    // ensure that canvas has been opened
                    synchronized (editorTC) {
                        while (!editorTC.isOpened()) {
                            // wait releases the component's monitor for up to 200 ms each round;
                            // an interruption is ignored and the loop checks again.
                            try { editorTC.wait(200); }
                            catch (InterruptedException ex) {
                            }
                        }
                    }
                    editorTC.setActivatedNodes(new Node[] { dataObject.getNodeDelegate() });
                    addRevertCookie();
                }
                else {
                    // Revert path: reuses the existing component, swaps in the reparsed document,
                    // clears the modified flag, then fires the reverted event and calls the
                    // callback.
                    editorTC = SVGEditorSupport.this.editorTC;
                    editorTC.getVectorCanvas().setSVGDocument(doc);
                    dataObject.setModified(false);
                    SVGEditorSupportEvent evt = createEvent(doc, editorTC);
                    getListenerRegistry().fireDocumentReverted(evt);
                    if (callback != null)
                        callback.documentReverted(doc);
                }
                
                // The opened event fires on both paths, so a revert reports reverted and then
                // opened.
                SVGEditorSupportEvent evt = createEvent(doc, editorTC);
                getListenerRegistry().fireDocumentOpened(evt);
                
                if (editorTC != null) {
                    editorTC.requestActive();
                    if (callback != null)
                        callback.documentOpened(editorTC);
                }
                else {
                    // Thrown after the opened event has fired; openEditor's finally still ends the
                    // progress handle and clears loading.
                    throw new RuntimeException("CanvasTopComponent is null");
                }
            }});
        }
    }
    
    public class SVGSaveCookie implements SaveCookie {
        public void save() throws IOException {
            // save() returns at once; the save runs later on the event thread, and its errors
            // appear as a dialog instead of reaching the caller.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    try {
                        saveDocument();
                    }
                    catch (Exception ex) {
                        NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
                        DialogDisplayer.getDefault().notify(nd);
                    }
                }
            });
            
        }
        
        public SVGEditorSupport getSVGEditorSupport() {
            return SVGEditorSupport.this;
        }
    }
    
    public class SVGRevertCookie implements RevertCookie {
        public void revert() {
            revertDocument();
        }
        
        public SVGEditorSupport getSVGEditorSupport() {
            return SVGEditorSupport.this;
        }
    }
    
    
    /*
     * The listener registry implementation
     */
    private static ListenerRegistry LISTENER_REGISTRY = new ListenerRegistry();
    
    
    /**
     * One registry for the whole class, so listeners receive events for every document; the
     * event's source identifies the support.
     */
    public static ListenerRegistry getListenerRegistry() {
        return LISTENER_REGISTRY;
    }
    
    /**
     * A null document is rejected; the event carries this support, the document and the component,
     * which may be null.
     */
    SVGEditorSupportEvent createEvent(SVGDocument doc, TopComponent tc) {
        if (doc == null)
            throw new IllegalArgumentException("parameter doc should not be null");
        
        return new SVGEditorSupportEvent(this, doc, tc);
    }
    
    
    /**
     * ListenerRegistry
     */
    public final static class ListenerRegistry {
        /**
         * EventListenerList stores class and listener pairs in one flat array.
         */
        private EventListenerList listenerList = new EventListenerList();
        
        /**
         * The private constructor keeps the static instance the only registry.
         */
        private ListenerRegistry() {}
        
        /**
         * Adds an <code>SVGEditorSupportListener</code>
         * @param listener the <code>SVGEditorSupportListener</code> to be added
         */
        public void addListener(SVGEditorSupportListener listener) {
            listenerList.add(SVGEditorSupportListener.class, listener);
        }
        
        /**
         * Removes an <code>SVGEditorSupportListener</code>
         * @param listener the <code>SVGEditorSupportListener</code> to be removed
         */
        public void removeListener(SVGEditorSupportListener listener) {
            listenerList.remove(SVGEditorSupportListener.class, listener);
        }
        
        
        private void fireDocumentLoaded(SVGEditorSupportEvent evt) {
            Object[] listeners = listenerList.getListenerList();
            // Walks the pairs from the end: with A added before B the array is [class, A, class,
            // B], so i = 2 notifies B and then i = 0 notifies A, which means the most recently
            // added listener hears first.
            for (int i = listeners.length - 2; i >= 0; i-=2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener)listeners[i+1]).documentLoaded(evt);
                }
            }
        }
        
        private void fireDocumentReverted(SVGEditorSupportEvent evt) {
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i-=2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener)listeners[i+1]).documentReverted(evt);
                }
            }
        }
        
        private void fireDocumentOpened(SVGEditorSupportEvent evt) {
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i-=2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener)listeners[i+1]).documentOpened(evt);
                }
            }
        }
        
        private void fireDocumentSaved(SVGEditorSupportEvent evt) {
            Object[] listeners = listenerList.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i-=2) {
                if (listeners[i] == SVGEditorSupportListener.class) {
                    ((SVGEditorSupportListener)listeners[i+1]).documentSaved(evt);
                }
            }
        }
    }
    
}
