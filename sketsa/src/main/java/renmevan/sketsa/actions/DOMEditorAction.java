/*
 * Menu action that asks DOMEditorTopComponent for its instance and opens the editor there; it runs
 * on the calling thread because asynchronous() returns false, and its label comes from the
 * CTL_DOMEditorAction bundle key.
 */
package renmevan.sketsa.actions;

import renmevan.sketsa.windows.domeditor.DOMEditorTopComponent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * Opens the DOM editor window
 */
public final class DOMEditorAction extends CallableSystemAction {

    public void performAction() {
        DOMEditorTopComponent.findInstance().openEditor();
    }

    public String getName() {
        return NbBundle.getMessage(DOMEditorAction.class, "CTL_DOMEditorAction");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
