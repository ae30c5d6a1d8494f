/*
 * Shows the active drawing in a modal dialog whose only button is OK, working on a deep copy of
 * the document so the preview pane gets its own DOM rather than the one being edited.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.cookies.SVGEditorCookie;
import renmevan.sketsa.tool.PreviewPane;
import renmevan.sketsa.util.DOMUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;
import org.w3c.dom.svg.SVGDocument;

/**
 * Shows a copy of the active drawing in a preview dialog
 */
public final class PreviewAction extends SVGEditorAction {

    protected void performAction(SVGEditorCookie editor) {
        SVGDocument doc = editor.getVectorCanvas().getSVGDocument();
        // No document loaded means there is nothing to preview.
        if (doc == null) {
            return;
        }
        SVGDocument copy = (SVGDocument) DOMUtilities.deepCloneDocument(doc);
        if (doc.getDocumentURI() != null) {
            copy.setDocumentURI(doc.getDocumentURI()); // resolve the relative links
        }

        PreviewPane pane = new PreviewPane();
        pane.setSVGDocument(copy);

        String title = NbBundle.getMessage(PreviewAction.class, "CTL_PreviewTitle");
        DialogDescriptor dd = new DialogDescriptor(pane, title, true,
                new Object[] { DialogDescriptor.OK_OPTION }, DialogDescriptor.OK_OPTION,
                DialogDescriptor.DEFAULT_ALIGN, null, null);
        // notify blocks until the modal dialog closes, so the cleanup below runs only after the
        // user dismisses it.
        DialogDisplayer.getDefault().notify(dd);

        pane.setSVGDocument(null); // stop the preview's update manager
    }

    public String getName() {
        return NbBundle.getMessage(PreviewAction.class, "CTL_PreviewAction");
    }
}
