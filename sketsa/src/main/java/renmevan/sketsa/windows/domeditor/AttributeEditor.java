/*
 * Builds a form panel for an attribute's namespace, name and value, laid out in two GridBagLayout
 * columns with labels on the left and inputs on the right. Callers fill it through the setters and
 * read it back through the getters, which trim the text fields. Edit mode locks the namespace
 * checkbox, the namespace combo and the name, so only the value can change. The namespace combo is
 * enabled only while the checkbox is ticked, and getNamespaceURI can infer a namespace from the
 * name's prefix.
 */
package renmevan.sketsa.windows.domeditor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel for editing the namespace, name and value of an attribute
 *
 */
public class AttributeEditor extends JPanel {
    /**
     * Same value as JOptionPane.OK_OPTION; nothing in this class reads it.
     */
    public static final int OK_OPTION = 0;

    /**
     * Same value as JOptionPane.CANCEL_OPTION; nothing in this class reads it.
     */
    public static final int CANCEL_OPTION = 2;

    /** the current edit mode */
    protected boolean editMode = false;

    // Variables declaration - do not modify
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JTextField nameField;
    private JCheckBox nsURICheck;
    private JComboBox nsURICombo;
    private JTextArea valueArea;
    // End of variables declaration

    /**
     * Creates a new <code>AttributeEditor</code>
     */
    public AttributeEditor() {
        // Passing false leaves the checkbox, name field and combo all editable.
        this(false);
    }

    /**
     * Creates a new <code>AttributeEditor</code>
     *
     * @param mode the edit mode
     */
    public AttributeEditor(boolean mode) {
        // Must run first, because every field used below is null until it has built the
        // components.
        initComponents();

        // A DefaultComboBoxModel built from an array selects its first item, so clearing it here
        // makes the panel start with no namespace chosen.
        nsURICombo.setSelectedIndex(-1);

        // Runs after the checkbox has been ticked in initComponents, so the combo starts enabled
        // unless the mode is true.
        setEditMode(mode);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        jLabel3 = new JLabel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        nsURICombo = new JComboBox();
        nsURICheck = new JCheckBox();
        nameField = new JTextField();
        jScrollPane1 = new JScrollPane();
        valueArea = new JTextArea();

        // Rows run namespace 0, checkbox 1, name 2, value 3.
        setPreferredSize(new java.awt.Dimension(350, 200));
        setLayout(new java.awt.GridBagLayout());

        jLabel3.setText("Namespace");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(jLabel3, gridBagConstraints);

        jLabel1.setText("Name");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
        add(jLabel1, gridBagConstraints);

        jLabel2.setText("Value");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 0);
        add(jLabel2, gridBagConstraints);

        // Being editable lets the user type any URI, and getSelectedItem then returns the typed
        // text.
        nsURICombo.setEditable(true);
        // Order matters: getNamespaceURI maps the "xlink:" prefix to index 0 and the "xmlns:"
        // prefix to index 1.
        nsURICombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "http://www.w3.org/1999/xlink", "http://www.w3.org/2000/xmlns/" }));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 0);
        add(nsURICombo, gridBagConstraints);

        // Starts ticked, so getNamespaceURI reads the combo unless the caller unticks it.
        nsURICheck.setSelected(true);
        nsURICheck.setText("use namespace");
        nsURICheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                nsURICheckItemStateChanged(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 12, 0, 0);
        add(nsURICheck, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // Only the name field has horizontal weight, so it claims the extra width of column 1.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        add(nameField, gridBagConstraints);

        valueArea.setLineWrap(true);
        valueArea.setTabSize(4);
        valueArea.setWrapStyleWord(true);
        jScrollPane1.setViewportView(valueArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // Only the value area has vertical weight, so extra height goes to the value row.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        add(jScrollPane1, gridBagConstraints);

    }//GEN-END:initComponents

    private void nsURICheckItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_nsURICheckItemStateChanged
        // Mirrors the checkbox state onto the combo; it fires on programmatic setSelected calls
        // too.
        nsURICombo.setEnabled(nsURICheck.isSelected());
    }//GEN-LAST:event_nsURICheckItemStateChanged

    public void setEditMode(boolean mode) {
        editMode = mode;
        nsURICheck.setEnabled(!mode);
        nameField.setEnabled(!mode);
        // The combo also needs the checkbox ticked, matching the item listener's rule.
        nsURICombo.setEnabled(!mode && nsURICheck.isSelected());
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * An explicit combo value wins; auto only fills a null result. For example, with the checkbox
     * unticked, auto true and the name " xlink:href ", the trimmed name selects item 0. With the
     * checkbox ticked but nothing selected, the result also falls through to the prefix test. Any
     * other prefix gives null.
     */
    public String getNamespaceURI(boolean auto) {
        String ns = null;
        if (nsURICheck.isSelected()) {
            Object item = nsURICombo.getSelectedItem();
            if (item != null) {
                ns = item.toString();
            }
        }

        if (auto && ns == null) {
            String name = getAttributeName();
            if (name.startsWith("xlink:")) {
                ns = nsURICombo.getItemAt(0).toString();
            } else if (name.startsWith("xmlns:")) {
                ns = nsURICombo.getItemAt(1).toString();
            }
        }

        return ns;
    }

    public void setNamespaceURI(String ns) {
        // The combo is editable, so a URI outside the two presets is still shown as the selection.
        nsURICombo.setSelectedItem(ns);
    }

    public boolean isNamespaceURIEnabled() {
        return nsURICheck.isSelected();
    }

    public void setNamespaceURIEnabled(boolean enabled) {
        // Changing the state fires the item listener, which enables or disables the combo.
        nsURICheck.setSelected(enabled);
    }

    public String getAttributeName() {
        // The setter stores the text untrimmed, so a round trip drops leading and trailing spaces.
        return nameField.getText().trim();
    }

    public void setAttributeName(String text) {
        nameField.setText(text);
    }

    public String getAttributeValue() {
        // Trimmed the same way as the name, so whitespace-only content reads back as an empty
        // string.
        return valueArea.getText().trim();
    }

    public void setAttributeValue(String text) {
        valueArea.setText(text);
    }
}
