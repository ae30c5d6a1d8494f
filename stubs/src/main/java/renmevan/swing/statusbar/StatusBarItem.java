/*
 * Stand-in for the maker's renmevan.swing library, written from its callers
 * in Sketsa. The original source is not available.
 */
package renmevan.swing.statusbar;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * StatusBarItem is one cell of a StatusBar. It shows a line of text
 * in a fixed width.
 */
public class StatusBarItem extends JLabel {

    /** the width of this item */
    protected int itemWidth;

    /**
     * Creates a new StatusBarItem
     *
     * @param text the text to show
     * @param width the width of the item in pixels
     * @param alignment the horizontal alignment of the text, one of the
     * <code>SwingConstants</code> values <code>LEFT</code>, <code>CENTER</code>,
     * <code>RIGHT</code>, <code>LEADING</code> or <code>TRAILING</code>
     */
    public StatusBarItem(String text, int width, int alignment) {
        super(text, alignment);
        this.itemWidth = width;
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(0, 2, 0, 2)));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        dim.width = itemWidth;
        return dim;
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }
}
