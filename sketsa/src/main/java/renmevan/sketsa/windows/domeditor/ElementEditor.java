/*
 * Swing panel that shows an element's node name and lists its attributes in a table, with buttons
 * to add, edit or remove an attribute. Add, Edit and a double-click on the table all lead to one
 * dialog method that prefills an AttributeEditor, validates the entered value against SVG rules
 * and applies it inside an undo transaction taken from the canvas. If validation fails or the
 * canvas's user agent records an error, the DOM change is rolled back, the transaction is
 * cancelled and the message is shown. setElement and setVectorCanvas must both be called before an
 * add or edit is confirmed, because that path dereferences both fields.
 */
package renmevan.sketsa.windows.domeditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import renmevan.sketsa.canvas.VectorCanvas;
import renmevan.sketsa.undo.DOMUndoManager;
import renmevan.sketsa.util.DataTypeUtilities;
import renmevan.swing.table.dom.AttributeTable;

import org.apache.batik.css.engine.CSSStylableElement;
import org.apache.batik.css.engine.SVGCSSEngine;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.parser.PreserveAspectRatioParser;
import org.apache.batik.parser.TransformListParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGCircleElement;
import org.w3c.dom.svg.SVGEllipseElement;
import org.w3c.dom.svg.SVGForeignObjectElement;
import org.w3c.dom.svg.SVGImageElement;
import org.w3c.dom.svg.SVGLineElement;
import org.w3c.dom.svg.SVGPathElement;
import org.w3c.dom.svg.SVGPolygonElement;
import org.w3c.dom.svg.SVGPolylineElement;
import org.w3c.dom.svg.SVGRectElement;
import org.w3c.dom.svg.SVGSVGElement;
import org.w3c.dom.svg.SVGTransformable;
import org.w3c.dom.svg.SVGUseElement;

/**
 * ElementEditor, provides a GUI to modify a target Element node.
 */
public class ElementEditor extends JPanel {   
    public static final int ADD_TYPE = 1; 
    public static final int EDIT_TYPE = 2; 
        
    /**
     * Buttons dispatch on these commands, matched case-insensitively, not on their localized
     * labels, so translating the bundle text does not affect which action runs.
     */
    private static final String ADD_ACTION_COMMAND = "Add";
    private static final String EDIT_ACTION_COMMAND = "Edit";
    private static final String REMOVE_ACTION_COMMAND = "Remove";
    
    /**
     * Looked up by the runtime class name, so a subclass would load a bundle named after itself;
     * every CTL_ and MSG_ key used below must exist there.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getName());
    
    /**
     * Shows the target element's attributes and is refreshed after each add, edit, rollback or
     * removal so the table matches the DOM.
     */
    private AttributeTable attributeTable;
    private Element element;
    /**
     * Supplies both the undo manager and the editor user agent whose recorded error drives
     * rollback.
     */
    private VectorCanvas canvas; // used for DOMUndoManager 
    
    private JButton addButton;
    private JButton editButton;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JTextField nameField;
    private JButton removeButton;
    private JScrollPane scrollPane;
    
    /** Creates new form ElementEditor */
    public ElementEditor() {
        initComponents();
        initCustomComponents();
    }
    
    /**
     * Builds two rows: the read-only name row at gridy 0, and at gridy 1 the table's scroll pane
     * beside a column of buttons, which takes all extra vertical space through weighty 1.0.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        nameField = new JTextField();
        jPanel2 = new JPanel();
        scrollPane = new JScrollPane();
        jPanel3 = new JPanel();
        addButton = new JButton();
        editButton = new JButton();
        removeButton = new JButton();

        setLayout(new java.awt.GridBagLayout());

        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText(bundle.getString("CTL_Name.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 15);
        jPanel1.add(jLabel1, gridBagConstraints);

        // Only setElement writes this field; users cannot rename an element here.
        nameField.setEditable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(nameField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        add(jPanel1, gridBagConstraints);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel2.add(scrollPane, gridBagConstraints);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        addButton.setText(bundle.getString("CTL_Add.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel3.add(addButton, gridBagConstraints);

        editButton.setText(bundle.getString("CTL_Edit.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel3.add(editButton, gridBagConstraints);

        removeButton.setText(bundle.getString("CTL_Remove.Text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(6, 0, 0, 0);
        jPanel3.add(removeButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        jPanel2.add(jPanel3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        add(jPanel2, gridBagConstraints);

    }//GEN-END:initComponents
    
    /**
     * Must run after initComponents, because it fills the scroll pane and wires the buttons
     * created there.
     */
    private void initCustomComponents() {
        attributeTable = new AttributeTable();
        scrollPane.setViewportView(attributeTable);
        
        attributeTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double-click takes the same path as the Edit button, including the warning
                // when no row is selected.
                if (evt.getClickCount() == 2) {
                    editAttribute();
                }
            }
        });
        
        // manage button action
        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                String command = evt.getActionCommand();
                if (command.equalsIgnoreCase(ADD_ACTION_COMMAND)) {
                    addAttribute();
                } else if (command.equalsIgnoreCase(EDIT_ACTION_COMMAND)) {
                    editAttribute();
                } else if (command.equalsIgnoreCase(REMOVE_ACTION_COMMAND)) {
                    removeAttribute();
                }
            }
        };
        addButton.setActionCommand(ADD_ACTION_COMMAND);
        addButton.addActionListener(buttonListener);
        
        editButton.setActionCommand(EDIT_ACTION_COMMAND);
        editButton.addActionListener(buttonListener);

        removeButton.setActionCommand(REMOVE_ACTION_COMMAND);
        removeButton.addActionListener(buttonListener);
        
        // Preferred size for the panel when it is packed into a dialog.
        this.setPreferredSize(new Dimension(350, 250));
    }
    
    /**
     * Set the vector canvas, this will be used for suspending
     * updatable on a DOMUndoManager
     * @param canvas VectorCanvas
     */
    public void setVectorCanvas(VectorCanvas canvas) {
        this.canvas = canvas;
    }
                
    /**
     * Set the target element
     * @param element target element
     */
    public void setElement(Element element) {
        // The table receives null too so it can clear itself, but the name field is left showing
        // the previous element's name.
        this.element = element;
        this.attributeTable.setElement(element);
        if (element == null) {
            return;
        }
        this.nameField.setText(element.getNodeName());
    }
    
    /**
     * Get the target element
     * @return Element the target element
     */
    public Element getElement() {
        return this.element;
    }
                
    /**
     * Edit the attribute
     * @param attr the attribute
     */
    private void editAttribute(Attr attr) { // Attr to edit (or add)
        // attr doubles as the mode flag: non-null means edit in place, null means add.
        boolean editMode = false;
        if (attr != null) {
            editMode = true;
        } else {
            editMode = false;
            // create a new 'empty' Attr
            attr = element.getOwnerDocument().createAttributeNS(null, "attr_name");
        }
        
        AttributeEditor editor = new AttributeEditor();
        String ns = attr.getNamespaceURI();
        // The namespace field is enabled only when the attribute already has a namespace, so a new
        // attribute starts without one.
        editor.setNamespaceURIEnabled(false);
        if (ns != null) {
            editor.setNamespaceURI(attr.getNamespaceURI());
            editor.setNamespaceURIEnabled(true);
        }
        editor.setAttributeName(attr.getName());
        editor.setAttributeValue(attr.getValue());
        editor.setEditMode(editMode);
        
        // edit the AttributeNodeNS
        int choice = JOptionPane.showOptionDialog(this, editor, 
                bundle.getString("MSG_EditAttribute.Title"), 
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null); 
        
        if (choice == JOptionPane.OK_OPTION) {
            DOMUndoManager undoManager = canvas.getUndoManager();
            // Everything from here to the finally block is one undo transaction: end always runs,
            // and cancel runs first on failure so the partial change is not recorded.
            undoManager.start("Change Element Attribute"); // TODO add to resource bundle
            // Saved before any change so edit mode can restore it on failure.
            String oldValue = attr.getValue();
            Attr oldAttr = null; // the attribute of the same name that an added one replaces
            try {                                
                ns = editor.getNamespaceURI(true);
                // TODO check/validate the ns ???
                String name = editor.getAttributeName();
                String value = editor.getAttributeValue();
                /* validate string according to the spec on target element
                 * if invalid, then will throw an exception and 
                 * it will back the value to the old one
                 */
                validateAttribute(element, ns, name, value);
                
                // In edit mode only the value is applied; a name or namespace typed into the
                // editor is ignored in this branch.
                if (editMode) {
                    attr.setValue(value);
                } else { // create a new
                    Attr newAttr = element.getOwnerDocument().createAttributeNS(ns, name);
                    newAttr.setValue(value); 
                    // setAttributeNodeNS returns the attribute with the same namespace and local
                    // name that it displaced, or null; keeping it lets a failed add put the
                    // original back.
                    oldAttr = element.setAttributeNodeNS(newAttr);
                    
                    // Reassigned so that both the table selection and the rollback act on the node
                    // now attached.
                    attr = newAttr;
                }
                attributeTable.refresh();
                attributeTable.setSelectedAttribute(attr);

                // Check if batik internal exception
                Exception exception = canvas.getEditorUserAgent().getException();
                if (exception != null) { // Throw to outer
                    throw exception;    // back to old value
                }
                // Let's update the canvas
                if (canvas != null) {
                    canvas.refresh(); // TODO to be replace with something more appropriate
                }
            } catch (Exception ex) {
                // cancel undomanager
                undoManager.cancel();
                // clear the exception from user agent
                canvas.getEditorUserAgent().exceptionHandled();
                // resume old value
                if (editMode) {
                    attr.setValue(oldValue);
                } else if (oldAttr != null) {
                    element.setAttributeNodeNS(oldAttr);
                } else if (attr.getOwnerElement() != null) {
                    element.removeAttributeNode(attr);
                }
                attributeTable.refresh();
                attributeTable.setSelectedAttribute(attr);
                
                JOptionPane.showMessageDialog(this, ex.getMessage(), bundle.getString("MSG_Exception.Title"), JOptionPane.ERROR_MESSAGE);
            } finally {
                undoManager.end();
            }
        }
    }
    
    /**
     * Edit the selected attribute in the attribute table
     */
    private void editAttribute() {
        // Needs a selected row; with none, a warning is shown and no dialog opens.
        Attr attr = attributeTable.getSelectedAttribute();
        if (attr == null) {
            JOptionPane.showMessageDialog(this, 
                    bundle.getString("MSG_NoAttributeSelected.Text"), 
                    bundle.getString("MSG_NoAttributeSelected.Title"), 
                    JOptionPane.ERROR_MESSAGE); 
            return;
        }
        editAttribute(attr);
    }
    
    /**
     * Add an attribute
     */
    private void addAttribute() {
        // null selects add mode in editAttribute.
        editAttribute(null); // null creates a new attribute
    }
    
    /**
     * Remove the selected attribute in the attribute table
     */
    private void removeAttribute() {
        // Confirmation is asked before the selection is checked, so with no row selected a Yes
        // changes nothing.
        int result = JOptionPane.showConfirmDialog(this, 
                bundle.getString("MSG_ConfirmRemove.Text"), 
                bundle.getString("MSG_ConfirmRemove.Title"), 
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            Attr attr = attributeTable.getSelectedAttribute();
            if (attr != null) {
                // Removal runs without validation and without starting an undo manager
                // transaction.
                element.removeAttributeNode(attr);
                attributeTable.refresh();
            }
        }
    }
    
    /**
     * Validate the attribute before it is set to the Element
     * @param element - the element to operate on
     * @param ns - the namespace URI of the attribute
     * @param name - the name of the attibute
     * @param value - the value of the attribute
     * @throws ParseException - throw exception if the value is not valid
     */
    private void validateAttribute(Element element, String ns, String name, String value)
    throws ParseException {
        // Check for type
        if (element instanceof SVGRectElement) {
            // Geometry attributes of basic shapes must be SVG lengths; a bad value raises
            // ParseException from DataTypeUtilities.
            if (name.equals("x") || name.equals("y") || name.equals("width") 
            || name.equals("height") || name.equals("rx") || name.equals("ry")) {
                DataTypeUtilities.validateLength(value);
            }
        } else if (element instanceof SVGCircleElement) {
            if (name.equals("cx") || name.equals("cy") || name.equals("r")) {
                DataTypeUtilities.validateLength(value);
            }
        } else if (element instanceof SVGEllipseElement) {
            if (name.equals("cx") || name.equals("cy") || name.equals("rx") || name.equals("ry")) {
                DataTypeUtilities.validateLength(value);
            }
        } else if (element instanceof SVGLineElement) {
            if (name.equals("x1") || name.equals("y1") || name.equals("x2") || name.equals("y2")) {
                DataTypeUtilities.validateLength(value);
            }
        } else if (element instanceof SVGImageElement || element instanceof SVGUseElement) {
            if (name.equals("x") || name.equals("y") || name.equals("width") || name.equals("height")) {
                DataTypeUtilities.validateLength(value);
            }
        } else if (element instanceof SVGPolygonElement || element instanceof SVGPolylineElement) {
            // Polygon and polyline share one "points" syntax, so one validator covers both.
            if (name.equals("points")) {
                DataTypeUtilities.validatePointList(value);
            }
        } else if (element instanceof SVGPathElement) {
            // Only "d" is validated for a path; other path attributes fall through to the later
            // checks.
            if (name.equals("d")) {
                DataTypeUtilities.validatePathData(value);
            }
        }
        
        // @TODO add other element
        // Check transform attribute
        if (element instanceof SVGTransformable && name.equals("transform")) {
            // use batik transform list parser
            try {
                TransformListParser parser = new TransformListParser();
                parser.parse(value);
            } catch (Exception ex) {
                // Every parser error is reduced to one message with offset -1, so the user does
                // not see where the value failed.
                throw new ParseException("Invalid transform value", -1);
            }
        }
        
        // Check preserveAspectRatio attribute
        if (element instanceof SVGImageElement || element instanceof SVGUseElement 
        || element instanceof SVGSVGElement || element instanceof SVGForeignObjectElement) {
            if (name.equals("preserveAspectRatio")) {
                // use batik PreserveAspectRatio parser
                try {
                    PreserveAspectRatioParser parser = new PreserveAspectRatioParser();
                    parser.parse(value);
                } catch (Exception ex) {
                    throw new ParseException("Invalid preserveAspectRatio value", -1);
                }
            }
        }

        // Check for style declaration
        if (element instanceof CSSStylableElement) {
            CSSStylableElement cssElement = (CSSStylableElement) element;
            // Assumes an SVGOMDocument with an SVGCSSEngine; a failed cast surfaces as an
            // exception that editAttribute catches and reports like a validation error.
            SVGOMDocument svgDoc = (SVGOMDocument) element.getOwnerDocument();
            SVGCSSEngine cssEngine = (SVGCSSEngine) svgDoc.getCSSEngine();
            if (name.equalsIgnoreCase("style")) {
                // Check if the style value is valid CSS value
                cssEngine.parseStyleDeclaration(cssElement, value);
                // @FIXME we could not throw exception here, 
                // otherwise the BatikExceptionEvent  will not be catched
                // on the setAttributeNodeNS event
            } else { // check if the property is known in SVGCSSEngine
                // getPropertyIndex returns -1 for names the engine does not know, so a known
                // property such as "fill" is parsed as CSS, while an unknown name passes with no
                // check.
                if (cssEngine.getPropertyIndex(name) != -1) {
                    cssEngine.parsePropertyValue(cssElement, name, value);
                }
            }
        }
    }

}
