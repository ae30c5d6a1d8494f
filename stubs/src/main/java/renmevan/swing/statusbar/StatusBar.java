/*
 * Stand-in for the maker's renmevan.swing library, written from its callers
 * in Sketsa. The original source is not available.
 */
package renmevan.swing.statusbar;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * StatusBar, a row of StatusBarItem laid out from left to right
 * in the order they are added.
 */
public class StatusBar extends JPanel {

    /** the items, in the order they were added */
    protected List<StatusBarItem> items = new ArrayList<StatusBarItem>();

    /** Creates a new empty StatusBar */
    public StatusBar() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    /**
     * Add an item at the end of this status bar
     *
     * @param item the StatusBarItem to add
     */
    public void addItem(StatusBarItem item) {
        items.add(item);
        add(item);
        revalidate();
        repaint();
    }

    /**
     * Returns the item at the given index
     *
     * @param index the index of the item, in the order they were added
     * @return the StatusBarItem at that index
     */
    public StatusBarItem getItem(int index) {
        return items.get(index);
    }
}
