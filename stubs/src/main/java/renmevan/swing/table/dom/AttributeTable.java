/*
 * Stand-in for the maker's renmevan.swing library, written from its callers
 * in Sketsa. The original source is not available.
 */
package renmevan.swing.table.dom;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * AttributeTable, a JTable that lists the attributes of an element,
 * one row each with the name and the value. The cells are not editable.
 */
public class AttributeTable extends JTable {

    protected Element element;

    /** the attributes shown, as read by the last refresh */
    protected List<Attr> attributes = new ArrayList<Attr>();

    /** Creates a new empty AttributeTable */
    public AttributeTable() {
        setModel(new AttributeTableModel());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Set the element whose attributes are listed
     *
     * @param element the element, or <code>null</code> to clear the table
     */
    public void setElement(Element element) {
        this.element = element;
        refresh();
    }

    /**
     * Read the attributes of the element again
     */
    public void refresh() {
        attributes.clear();
        if (element != null) {
            NamedNodeMap map = element.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                attributes.add((Attr)map.item(i));
            }
        }
        ((AbstractTableModel)getModel()).fireTableDataChanged();
    }

    /**
     * Returns the selected attribute
     *
     * @return the selected attribute, or <code>null</code> if none
     */
    public Attr getSelectedAttribute() {
        int row = getSelectedRow();
        if (row < 0) {
            return null;
        }
        return attributes.get(row);
    }

    /**
     * Select the row of the attribute, or none if it is not listed
     *
     * @param attr the attribute to select
     */
    public void setSelectedAttribute(Attr attr) {
        clearSelection();
        int row = attributes.indexOf(attr);
        if (row >= 0) {
            setRowSelectionInterval(row, row);
            scrollRectToVisible(getCellRect(row, 0, true));
        }
    }

    /**
     * The table model, columns name and value
     */
    private class AttributeTableModel extends AbstractTableModel {

        public int getRowCount() {
            return attributes.size();
        }

        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Name" : "Value";
        }

        public Object getValueAt(int row, int column) {
            Attr attr = attributes.get(row);
            return column == 0 ? attr.getName() : attr.getValue();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
}
