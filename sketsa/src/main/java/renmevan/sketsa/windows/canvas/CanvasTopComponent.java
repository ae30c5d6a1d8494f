/*
 * Hosts one SVG drawing in an editor window: a VectorCanvas centred in a scroll pane, optional
 * rulers, an editable zoom box and a status bar showing pointer coordinates. The constructor
 * builds and wires all the UI; setSVGDataObject later binds the data object, creates the rulers,
 * loads the document and creates the undo support. Zoom flows two ways: selections in the combo
 * set the canvas zoom, and canvas resizes write the current zoom back into the combo, with
 * zoomComboInAction stopping that write from being applied again. The popup menu is built from a
 * folder in the default file system and rebuilt lazily after the folder changes. Cut, copy, paste
 * and delete go through the canvas action map, and each edit is wrapped in a named undo
 * transaction.
 */
package renmevan.sketsa.windows.canvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputAdapter;

import renmevan.sketsa.Application;
import renmevan.sketsa.canvas.Ruler;
import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.loaders.SVGDataObject;
import renmevan.sketsa.registration.RegistrationManager;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.swing.statusbar.StatusBar;
import renmevan.swing.statusbar.StatusBarItem;

import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.awt.Actions;
import org.openide.awt.Mnemonics;
import org.openide.awt.UndoRedo;
import org.openide.cookies.CloseCookie;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileAttributeEvent;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileRenameEvent;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.BooleanStateAction;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;
import org.w3c.dom.svg.SVGDocument;

/**
 * Main editor window
 *
 */
public class CanvasTopComponent extends TopComponent {

    /**
     * Returned by preferredID as the identifier of this window.
     */
    private static final String PREFERRED_ID = "CanvasTopComponent";
    /**
     * Folder path under the default file system root whose children become popup entries; it is
     * looked up both when wiring the listener and on each rebuild.
     */
    private static final String POPUP_FOLDER_NAME = "Sketsa/Canvas/Popup";
    /** Associated DataObject */
    private SVGDataObject data;
    /** The canvas */
    private VectorCanvas canvas;
    /**
     * Owns the custom viewport, takes the rulers as its column and row headers, and is scrolled by
     * the custom wheel listener.
     */
    private JScrollPane scrollPane;
    /** The ruler visible status */
    private boolean rulerVisible;
    /**
     * Both rulers stay null until the first setSVGDataObject call, which is why the unit button
     * checks them before use.
     */
    private Ruler horizontalRuler;
    private Ruler verticalRuler;
    /**
     * Current ruler unit, starting at pixels and advanced by the unit button through
     * getNextUnitType.
     */
    private int unitType = Ruler.PIXEL;
    private JButton unitButton;
    /**
     * Editable zoom selector whose items are percent strings in ascending order.
     */
    private JComboBox zoomCombo;
    /**
     * Item 0 shows pointer coordinates and item 1 holds free text set through setStatusText.
     */
    private StatusBar statusBar;
    /** flag to indicate that the zoom combo is in action and for temporary disabling
     * processing in itemStateChanged
     */
    private boolean zoomComboInAction = false;
    /**
     * Null until a data object is bound; getUndoRedo falls back to the inherited manager until
     * then.
     */
    private CanvasUndoRedo undoRedo;
    /** popup menu */
    private JPopupMenu popupMenu;
    /**
     * Cleared by the popup folder listener and checked when a popup is triggered, so a rebuild
     * happens at most once per change.
     */
    private boolean popupMenuValid = false;
    /** listens to the popup folder, which holds it weakly */
    private FileChangeListener popupFolderListener;


    /**
     * The document, rulers and undo support arrive later through setSVGDataObject.
     */
    public CanvasTopComponent() {
        initializeCustom();
    }

    /** Explicitly set persistence type to never. */
    @Override
    public int getPersistenceType() {
        // The window system will not store this window or restore it in a later session.
        return TopComponent.PERSISTENCE_NEVER;
    }

    protected void initializeCustom() {
        canvas = new VectorCanvas();
        canvas.setBackground(Color.WHITE);
        canvas.setBorder(new LineBorder(Color.BLACK, 1, false));

        setLayout(new BorderLayout()); // Using BorderLayout

        // A GridBagLayout with default constraints keeps the canvas at its preferred size and
        // centres it when the viewport is larger. The pane is not opaque, so the viewport
        // background shows around the canvas.
        JPanel pane = new JPanel();
        pane.setLayout(new GridBagLayout());
        pane.add(canvas, new GridBagConstraints());
        pane.setOpaque(false);

        // The subclass is used instead of a plain viewport so that its paintChildren overlay is
        // drawn on top of the canvas.
        CanvasViewport vp = new CanvasViewport();
        vp.setView(pane);

        scrollPane = new JScrollPane();
        scrollPane.setViewport(vp);

        // This button sits in the corner where the two rulers meet, and its label always matches
        // unitType.
        unitButton = new JButton(unitTypeToString(unitType));
        unitButton.setFont(new Font("Monospaced", Font.PLAIN, 10));
        unitButton.setMargin(new Insets(0, 0, 0, 0));
        unitButton.setFocusPainted(false);
        unitButton.setFocusable(false);
        unitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Advances the unit, relabels the button, and passes the new unit to any rulers
                // that exist.
                unitType = getNextUnitType();
                unitButton.setText(unitTypeToString(unitType));
                if (horizontalRuler != null) {
                    horizontalRuler.setUnitType(unitType);
                }
                if (verticalRuler != null) {
                    verticalRuler.setUnitType(unitType);
                }
            }
        });
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, unitButton);

        add(scrollPane, BorderLayout.CENTER);

        // The ascending order matters: the Ctrl+wheel handler zooms by moving one index up or down
        // this list.
        String[] zoomValues = { "5%", "10%", "25%", "50%", "75%", "100%", "150%", "200%", "300%", "400%", "600%", "800%" };
        zoomCombo = new JComboBox(zoomValues);
        // The prototype sizes the combo for the widest expected text, and that size is then pinned
        // as the preferred size.
        zoomCombo.setPrototypeDisplayValue("9999%");
        Dimension dim = zoomCombo.getPreferredSize();
        zoomCombo.setPreferredSize(dim);
        zoomCombo.setMaximumRowCount(zoomValues.length);
        zoomCombo.setFocusable(false);
        // Editing lets users type values outside the list, such as "125" or "125%", which
        // zoomComboItemStateChanged parses.
        zoomCombo.setEditable(true);
        // the editor takes the combo's focusable flag: keep it typable
        zoomCombo.getEditor().getEditorComponent().setFocusable(true);
        zoomCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                zoomComboItemStateChanged(evt);
            }
        });

        statusBar = new StatusBar();
        // Coordinate cell, 75 pixels wide and centred; a single space keeps it from collapsing
        // when it is empty.
        StatusBarItem item = new StatusBarItem(" ", 75, SwingConstants.CENTER);
        statusBar.addItem(item);

        item = new StatusBarItem(" ", 200, SwingConstants.LEFT);
        statusBar.addItem(item);

        JPanel bottomPane = new JPanel();
        bottomPane.setLayout(new BorderLayout());
        bottomPane.add(zoomCombo, BorderLayout.WEST);
        bottomPane.add(statusBar, BorderLayout.CENTER);

        add(bottomPane, BorderLayout.SOUTH);

        // Rulers start hidden; setRulerVisible installs them as scroll pane headers.
        rulerVisible = false;

        // Shows the zoom-corrected pointer position while the mouse moves or drags over the
        // canvas.
        canvas.addMouseMotionListener(new MouseInputAdapter() {

            public @Override void mouseMoved(MouseEvent evt) {
                canvasMouseMoved(evt);
            }

            public @Override void mouseDragged(MouseEvent evt) {
                canvasMouseDragged(evt);
            }

            public @Override void mouseExited(MouseEvent evt) {
                canvasMouseExited(evt);
            }
        });

        // Exit events are delivered to MouseListeners, so this registration clears the coordinate
        // cell when the pointer leaves the canvas.
        canvas.addMouseListener(new MouseInputAdapter() {

            public @Override void mouseExited(MouseEvent evt) {
                canvasMouseExited(evt);
            }
        });

        canvas.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent evt) {

                if (scrollPane != null) {
                    // Scroll steps are one fiftieth of the canvas size, rounded up. For example, a
                    // canvas 1000 pixels wide scrolls 20 pixels per unit, and one 1001 pixels wide
                    // scrolls 21.
                    int hInc = (int)Math.ceil(canvas.getWidth()/50.0);
                    int vInc = (int)Math.ceil(canvas.getHeight()/50.0);

                    scrollPane.getHorizontalScrollBar().setUnitIncrement(hInc);
                    scrollPane.getVerticalScrollBar().setUnitIncrement(vInc);
                }

                double zoom = canvas.getZoomFactor();
                // The percent format multiplies by 100, and the pattern allows up to two decimals.
                // A zoom of 1.255 shows as "125.5%", and 12.5 shows as "1,250%" with locale
                // separators.
                NumberFormat nf  = NumberFormat.getPercentInstance();

                // check for decimal format
                if (nf instanceof DecimalFormat) {
                    ((DecimalFormat)nf).applyPattern("#,###.##%");
                }

                // Without the flag, setSelectedItem would fire an item event that parses the text
                // back and calls setZoomFactor again.
                zoomComboInAction = true;
                zoomCombo.setSelectedItem(nf.format(zoom));
                zoomComboInAction = false;

                repaint();
            }
         });

        // Whenever the canvas replaces its document, the bound data object is given the same
        // document; this relies on a data object having been set.
        canvas.addPropertyChangeListener("document",
                new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                data.setSVGDocument(canvas.getSVGDocument());
            }
        });


        // add an intention mousewheel listener
        scrollPane.setWheelScrollingEnabled(false);
        // Wheel handling replaces the default. Ctrl zooms by stepping the combo, Shift scrolls
        // horizontally, and plain wheel scrolls vertically, each step using the unit increments
        // set on resize.
        scrollPane.addMouseWheelListener(new MouseWheelListener() {

            public void mouseWheelMoved(MouseWheelEvent evt) {
                // Block-scroll wheel events are ignored entirely.
                if (evt.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                    return;
                }
                int modifiers = evt.getModifiersEx();

                if ((modifiers & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
                    int val = evt.getWheelRotation();

                    // A positive rotation steps to a smaller zoom and stops at index 0 (5%). A
                    // typed value outside the list gives index -1: zoom out then does nothing,
                    // while zoom in moves to index 0.
                    if (val > 0) {
                        // zoom out
                        int index = zoomCombo.getSelectedIndex();
                        if (index > 0) {
                            // Changing the index fires an item event, and
                            // zoomComboItemStateChanged applies the new zoom.
                            zoomCombo.setSelectedIndex(--index);
                        }
                    } else if (val < 0) {
                        // zoom in
                        int index = zoomCombo.getSelectedIndex();
                        if (index < zoomCombo.getItemCount() - 1) {
                            zoomCombo.setSelectedIndex(++index);
                        }
                    }
                } else if ((modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
                    // scroll horizontal
                    JScrollBar hBar = scrollPane.getHorizontalScrollBar();
                    // For example, 3 units times an increment of 20 moves the bar 60 pixels; the
                    // bar's model clamps the value to its range.
                    int totalScrollAmount = evt.getUnitsToScroll() * hBar.getUnitIncrement();
                    hBar.setValue(hBar.getValue() + totalScrollAmount);
                } else {
                    // scroll vertical
                    JScrollBar vBar = scrollPane.getVerticalScrollBar();
                    int totalScrollAmount = evt.getUnitsToScroll() * vBar.getUnitIncrement();
                    vBar.setValue(vBar.getValue() + totalScrollAmount);
                }
            }
        });

        // hooking up actions
        ActionMap tcActionMap = getActionMap();
        // With the canvas map as parent, lookups of the global cut, copy, paste and delete keys in
        // this window's map reach the canvas actions below while this window is active.
        ActionMap editorActionMap = canvas.getActionMap();

        tcActionMap.setParent(editorActionMap);

        // Each global callback action's map key is bound to the matching canvas action.
        CallbackSystemAction callCutAction = (CallbackSystemAction) SystemAction.get(CutAction.class);
        editorActionMap.put(callCutAction.getActionMapKey(), new CanvasCutAction());

        CallbackSystemAction callCopyAction = (CallbackSystemAction) SystemAction.get(CopyAction.class);
        editorActionMap.put(callCopyAction.getActionMapKey(), new CanvasCopyAction());

        CallbackSystemAction callPasteAction = (CallbackSystemAction) SystemAction.get(PasteAction.class);
        editorActionMap.put(callPasteAction.getActionMapKey(), new CanvasPasteAction());

        CallbackSystemAction callDeleteAction = (CallbackSystemAction) SystemAction.get(DeleteAction.class);
        editorActionMap.put(callDeleteAction.getActionMapKey(), new CanvasDeleteAction());

        // invalidate the canvas popup menu when the folder containing the popup menu items changes
        FileSystem fs = Repository.getDefault().getDefaultFileSystem();
        // If the folder does not exist, no listener is attached and no popup is ever shown.
        FileObject fo = fs.getRoot().getFileObject(POPUP_FOLDER_NAME);

        if (fo != null) {
            // Every kind of folder change only marks the menu stale; the rebuild waits until the
            // next popup trigger.
            popupFolderListener = new FileChangeAdapter() {

                @Override
                public void fileFolderCreated(FileEvent fe) {
                    popupMenuValid = false;
                }

                @Override
                public void fileDataCreated(FileEvent fe) {
                    popupMenuValid = false;
                }

                @Override
                public void fileChanged(FileEvent fe) {
                    popupMenuValid = false;
                }

                @Override
                public void fileDeleted(FileEvent fe) {
                    popupMenuValid = false;
                }

                @Override
                public void fileRenamed(FileRenameEvent fe) {
                    popupMenuValid = false;
                }

                @Override
                public void fileAttributeChanged(FileAttributeEvent fe) {
                    popupMenuValid = false;
                }
            };
            // The weak wrapper does not keep the listener alive, so the popupFolderListener field
            // holds it for as long as this component exists; otherwise it could be collected and
            // the menu would never be marked stale.
            fo.addFileChangeListener(FileUtil.weakFileChangeListener(popupFolderListener, fo));

            // The first build happens eagerly, so the first right-click shows the menu at once.
            createPopupMenu();
        }

        // Popup triggers are checked on both press and release because platforms differ on which
        // event carries the trigger.
        canvas.addMouseListener(new MouseInputAdapter() {
            public @Override void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopup(evt);
                }
            }

            public @Override void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopup(evt);
                }
            }

            private void showPopup(MouseEvent evt) {
                if (popupMenuValid == false) {
                    createPopupMenu();
                }

                // Null when the folder is missing or produced no items.
                if (popupMenu == null) {
                    return;
                }

                popupMenu.validate(); // just in case
                // The menu opens at the click position relative to the component that received the
                // event.
                popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        });

    }

    /** create popup menu, but does not display */
    protected void createPopupMenu() {
        // The menu is marked valid before building, so a missing or empty folder is not rescanned
        // on every trigger until a folder event clears the flag.
        popupMenuValid = true;

        FileSystem fs = Repository.getDefault().getDefaultFileSystem();
        FileObject fo = fs.getRoot().getFileObject(POPUP_FOLDER_NAME);

        if (fo == null) {
            popupMenu = null;
            return;
        }

        popupMenu = new JPopupMenu();

        // build popup menu
        buildPopup(fo, popupMenu);

        // An empty menu is dropped, so showPopup shows nothing rather than an empty box.
        if (popupMenu.getComponentCount() <= 0) {
            popupMenu = null;
        }
    }

    /**
     * Walks the folder recursively, in the order the DataFolder returns its children. Subfolders
     * become submenus, and files are turned into instances: separators, checkbox items for
     * boolean-state actions, and plain items for other actions. Other kinds of objects are
     * skipped. Any exception while creating an instance, including one from a file with no
     * InstanceCookie, is reported and that entry is skipped.
     */
    private void buildPopup(FileObject fo, JComponent comp) {
        DataFolder df = DataFolder.findFolder(fo);
        DataObject[] childs = df.getChildren();

        for (int i = 0; i < childs.length; i++) {

            DataObject dob = childs[i];

            if (dob.getPrimaryFile().isFolder() == true) {
                FileObject childFo = childs[i].getPrimaryFile();

                JMenu menu = new JMenu();
                // setLocalizedText reads an ampersand in the display name as the mnemonic marker.
                Mnemonics.setLocalizedText(menu, dob.getNodeDelegate().getDisplayName());
                comp.add(menu);

                buildPopup(childFo, menu);
            } else {
                // create instance of action and bind it to menu item
                InstanceCookie ck = dob.getCookie(InstanceCookie.class);

                Object o;
                try {
                    o = ck.instanceCreate();
                } catch (Exception ex) {
                    o = null;
                    ErrorManager.getDefault().notify(ErrorManager.EXCEPTION, ex);
                }

                if (o != null) {
                    if (o instanceof JSeparator) {
                        // A new separator is added instead of the created instance, so that
                        // instance is never placed into this menu.
                        comp.add(new JSeparator());
                    } else if (o instanceof BooleanStateAction) {
                        JCheckBoxMenuItem mi = new JCheckBoxMenuItem();
                        // Connecting with the popup flag set binds the item's text, enabled state
                        // and check state to the action.
                        Actions.connect(mi, (BooleanStateAction) o, true);

                        comp.add(mi);
                    } else if (o instanceof Action) {
                        JMenuItem mi = new JMenuItem();
                        Actions.connect(mi, (Action) o, true);

                        comp.add(mi);
                    }
                }
            }
        }
    }


    public String preferredID() {
        return PREFERRED_ID;
    }

    @Override
    protected void componentActivated() {
        super.componentActivated();

        if (data != null) {
            // Publishing the data node as the activated node lets node-sensitive actions work on
            // this document.
            setActivatedNodes(new Node[]{data.getNodeDelegate()});
        }

        // Focus goes to the canvas so that key bindings resolved through its action map respond.
        canvas.requestFocusInWindow();
    }

    public @Override boolean canClose() {
        // The inherited check runs first; only if it allows closing is the data object's
        // CloseCookie asked, and a false from either keeps the window open.
        boolean b = super.canClose();

        if (b == true) {
            CloseCookie cookie = data.getCookie(CloseCookie.class);
            b = cookie.close();
        }

        return b;
    }

    @Override
    protected void componentClosed() {
        super.componentClosed();
        // Closing disposes the canvas, so a closed instance is not reopened with the same canvas.
        dispose();
    }

    protected void dispose() {
        canvas.dispose();
    }

    public @Override UndoRedo getUndoRedo() {
        // The inherited manager is returned until setSVGDataObject has created the canvas undo
        // support.
        if (undoRedo == null) {
            return super.getUndoRedo();
        } else {
            return undoRedo;
        }
    }

    public void setSVGDataObject(SVGDataObject data) {
        SVGDataObject old = this.data;
        // The reference is always replaced, but rulers, document and undo support are set up only
        // on the first call, when the previous data object was null. Later calls only swap the
        // reference.
        this.data = data;

        if (old != null) {
            return;

        }
        // Rulers are created with the unit currently chosen on the button.
        horizontalRuler = new Ruler(canvas, Ruler.HORIZONTAL, unitType);
        verticalRuler = new Ruler(canvas, Ruler.VERTICAL, unitType);

        SVGDocument doc = data.getSVGDocument();

        // A data object without a document leaves the canvas as it is.
        if (doc != null) {
            canvas.setSVGDocument(doc);
        }

        // The undo support is created after the document is loaded onto the canvas.
        undoRedo = new CanvasUndoRedo(canvas);
    }

    public SVGDataObject getSVGDataObject() {
        return data;
    }

    public VectorCanvas getVectorCanvas() {
        return canvas;
    }

    public void refresh() {
        if (canvas != null) {
            // The canvas is refreshed first, then the whole window is repainted.
            canvas.refresh();
        }

        repaint();
    }

    public void setStatusText(String text) {
        statusBar.getItem(1).setText(text);
    }

    public void setRulerVisible(boolean rulerVisible) {
        this.rulerVisible = rulerVisible;

        // Showing installs the rulers as header views, which assumes setSVGDataObject has created
        // them; hiding removes the header viewports. Revalidation then lays out the scroll pane
        // again.
        if (rulerVisible == true) {
            scrollPane.setColumnHeaderView(horizontalRuler);
            scrollPane.setRowHeaderView(verticalRuler);

        } else {
            scrollPane.setColumnHeader(null);
            scrollPane.setRowHeader(null);
        }

        scrollPane.revalidate();
    }

    public boolean isRulerVisible() {
        return rulerVisible;
    }

    /**
     * Pixels fall into the default branch, so any value not matched below also moves to inches.
     */
    private int getNextUnitType() {
        int nextUnitType;

        // cycle px -> in -> cm -> mm -> px
        switch (unitType) {
            case Ruler.MILLIMETER:
                nextUnitType = Ruler.PIXEL;
                break;
            case Ruler.CENTIMETER:
                nextUnitType = Ruler.MILLIMETER;
                break;
            case Ruler.INCH:
                nextUnitType = Ruler.CENTIMETER;
                break;
            default:
                nextUnitType = Ruler.INCH;
                break;
        }
        return nextUnitType;
    }

    /**
     * Any unknown unit is labelled as pixels, the same as the default.
     */
    private String unitTypeToString(int unitType) {
        String str;

        switch (unitType) {
            case Ruler.MILLIMETER:
                str = "mm";
                break;
            case Ruler.CENTIMETER:
                str = "cm";
                break;
            case Ruler.INCH:
                str = "in";
                break;
            default:
                str = "px";
        }

        return str;
    }

    private Point convertMousePoint(Point point) {

        // The event's point is cloned so the original is not changed.
        Point canvasPoint = (Point)point.clone();
        double zoom = canvas.getZoomFactor();

        // Component coordinates are divided by the zoom, and Point rounds to the nearest integer.
        // For example, (300,151) at a zoom of 1.5 becomes (200,101).
        canvasPoint.setLocation(
                canvasPoint.getX() / zoom,
                canvasPoint.getY() / zoom);


        return canvasPoint;
    }

    private void canvasMouseMoved(MouseEvent evt) {
        Point p = convertMousePoint(evt.getPoint());
        statusBar.getItem(0).setText(p.x + "," + p.y);
    }

    private void canvasMouseDragged(MouseEvent evt) {
        Point p = convertMousePoint(evt.getPoint());
        statusBar.getItem(0).setText(p.x + "," + p.y);
    }

    private void canvasMouseExited(MouseEvent evt) {
        statusBar.getItem(0).setText(" ");
    }

    private void zoomComboItemStateChanged(ItemEvent evt) {
        // Programmatic updates from the resize listener are skipped here.
        if (zoomComboInAction == true) {
            return;
        }

        // A selection change fires a DESELECTED event and then a SELECTED one; only the second is
        // processed.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }

        // The editable combo returns the typed or chosen String, and every list item is a String.
        String value = ((String) zoomCombo.getSelectedItem()).trim();
        boolean valid = true;
        double zoom = 1.0f;

        // "150%" is parsed by the percent format to 1.5, and plain "150" is divided by 100 to give
        // the same value; text that cannot be parsed, such as "abc", is marked invalid.
        if (value.endsWith("%") == true) {
            try {
                NumberFormat nf = NumberFormat.getPercentInstance();
                Number number = nf.parse(value);
                zoom = number.doubleValue();
            } catch (Exception ex) {
                valid = false;
            }
        } else {
            try {
                zoom = Double.parseDouble(value)/100.0f;
            } catch (Exception ex) {
                valid = false;
            }
        }

        // Zero and negative values, such as "0%" or "-50", are rejected along with unparsable
        // input.
        if (valid == true && zoom <= 0.0f) {
            valid = false;
        }

        if (valid == true) {

            try {
                // An OutOfMemoryError thrown while applying the zoom is shown as an error dialog
                // instead of propagating.
                canvas.setZoomFactor(zoom);
            } catch (OutOfMemoryError ex) {

                String msg = Application.getMessage("MSG_OutOfMemoryError.Text");
                NotifyDescriptor nd = new NotifyDescriptor.Message(msg,NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
            }

        } else {

            // Invalid input brings up an error dialog and leaves the canvas zoom unchanged.
            String msg = NbBundle.getMessage(CanvasTopComponent.class, "MSG_InvalidZoomValue.Text");
            NotifyDescriptor nd = new NotifyDescriptor.Message(msg,NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
        }
    }

    /**
     * extends JViewport for painting the unregistered image over the children
     */
    private class CanvasViewport extends JViewport {

        public @Override void paintChildren(Graphics g) {
            super.paintChildren(g);
            // Painting after the children puts the registration overlay on top of the drawing.
            RegistrationManager.getInstance().paintUnregisteredImage((JViewport)this, g);
        }
    }

    /**
     * Moves the selection to the system clipboard inside an undo transaction named "Cut". If an
     * exception occurs, the transaction is cancelled and the message is shown, and end still runs
     * in the finally block.
     */
    public class CanvasCutAction extends AbstractAction {

        public void actionPerformed(ActionEvent evt) {

            TransferHandler th = canvas.getTransferHandler();
            DOMUndoManager undoManager = canvas.getUndoManager();

            undoManager.start("Cut");
            try {
                th.exportToClipboard(canvas, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.MOVE);
            } catch(Exception ex) {
                undoManager.cancel();

                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(),NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                return;
            } finally {
                undoManager.end();
            }
        }
    }

    /**
     * Exports the selection with COPY semantics and opens no undo transaction; any exception is
     * shown in a dialog.
     */
    public class CanvasCopyAction extends AbstractAction {

        public void actionPerformed(ActionEvent evt) {

            TransferHandler th = canvas.getTransferHandler();

            try {
                th.exportToClipboard(canvas, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.COPY);
            } catch(Exception ex) {
                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(),NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
            }
        }
    }

    /**
     * Imports the current system clipboard contents into the canvas inside a "Paste" undo
     * transaction. Only a NullPointerException leads to cancel and a dialog, and end runs in every
     * case.
     */
    public class CanvasPasteAction extends AbstractAction {

        public void actionPerformed(ActionEvent evt) {

            TransferHandler th = canvas.getTransferHandler();
            DOMUndoManager undoManager = canvas.getUndoManager();

            undoManager.start("Paste");

            try {
                th.importData(canvas,
                        Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null));
            } catch (NullPointerException ex) {
                undoManager.cancel();

                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(),NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                return;
            } finally {
                undoManager.end();
            }
        }
    }

    /**
     * Deletes the canvas selection inside a "Delete Selection" undo transaction. A
     * NullPointerException cancels the transaction and is reported, and end runs in every case.
     */
    public class CanvasDeleteAction extends AbstractAction {

        public void actionPerformed(ActionEvent evt) {
            DOMUndoManager undoManager = canvas.getUndoManager();

            undoManager.start("Delete Selection");
            try {
                canvas.deleteSelection();
            } catch(NullPointerException ex) {
                undoManager.cancel();

                NotifyDescriptor nd = new NotifyDescriptor.Message(ex.getMessage(),NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                return;
            } finally {
                undoManager.end();
            }
        }
    }
}
