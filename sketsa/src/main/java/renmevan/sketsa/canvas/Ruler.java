package renmevan.sketsa.canvas;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;

/**
 * A ruler along the canvas, for the column or row header of its scroll
 * pane, in pixels, millimeters, centimeters or inches of the document,
 * following the zoom and the position of the canvas.
 */
public class Ruler extends JComponent {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /** the unit types, as the canvas window counts them */
    public static final int PIXEL = 0;
    public static final int MILLIMETER = 1;
    public static final int CENTIMETER = 2;
    public static final int INCH = 3;

    /** the thickness of the ruler */
    private static final int SIZE = 20;

    /** the least distance between two numbered ticks, in pixels */
    private static final int MIN_LABEL_SPACING = 40;

    /** the least distance between two ticks, in pixels */
    private static final int MIN_TICK_SPACING = 4;

    private VectorCanvas canvas;
    private int orientation;
    private int unitType;

    /**
     * Creates new Ruler
     *
     * @param canvas the canvas it measures
     * @param orientation {@link #HORIZONTAL} or {@link #VERTICAL}
     * @param unitType {@link #PIXEL}, {@link #MILLIMETER}, {@link #CENTIMETER} or {@link #INCH}
     */
    public Ruler(VectorCanvas canvas, int orientation, int unitType) {
        this.canvas = canvas;
        this.orientation = orientation;
        this.unitType = unitType;
        setFont(new Font("SansSerif", Font.PLAIN, 9));

        // a zoom resizes the canvas
        canvas.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent evt) {
                revalidate();
                repaint();
            }

            @Override
            public void componentMoved(ComponentEvent evt) {
                revalidate();
                repaint();
            }
        });
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
        repaint();
    }

    public int getUnitType() {
        return unitType;
    }

    @Override
    public Dimension getPreferredSize() {
        if (orientation == HORIZONTAL) {
            return new Dimension(canvas.getX() + canvas.getWidth(), SIZE);
        }
        return new Dimension(SIZE, canvas.getY() + canvas.getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        g.setColor(getForeground());
        g.setFont(getFont());

        boolean horizontal = orientation == HORIZONTAL;
        int from = horizontal ? clip.x : clip.y;
        int to = from + (horizontal ? clip.width : clip.height);
        int origin = horizontal ? canvas.getX() : canvas.getY();
        if (horizontal) {
            g.drawLine(from, SIZE - 1, to, SIZE - 1);
        } else {
            g.drawLine(SIZE - 1, from, SIZE - 1, to);
        }

        // screen pixels per unit; a document pixel is Batik's pixel
        double mmPerPixel = canvas.getEditorUserAgent().getPixelUnitToMillimeter();
        double[] unitPixels = {1, 1 / mmPerPixel, 10 / mmPerPixel, 25.4 / mmPerPixel};
        double scale = unitPixels[unitType] * canvas.getZoomFactor();

        // the numbered step: 1, 2 or 5 times a power of ten, in units
        double step = Math.pow(10, Math.floor(Math.log10(MIN_LABEL_SPACING / scale)));
        for (int m : new int[] {1, 2, 5, 10}) {
            if (m * step * scale >= MIN_LABEL_SPACING) {
                step *= m;
                break;
            }
        }
        int divisions = 1;
        for (int d : new int[] {10, 5, 2}) {
            if (step * scale / d >= MIN_TICK_SPACING) {
                divisions = d;
                break;
            }
        }
        double tick = step / divisions;

        // a label may start before the clip
        long first = (long) Math.floor((from - MIN_LABEL_SPACING - origin) / scale / tick);
        long last = (long) Math.ceil((to - origin) / scale / tick);
        FontMetrics fm = g.getFontMetrics();
        for (long i = first; i <= last; i++) {
            int pos = origin + (int) Math.round(i * tick * scale);
            int length = (i % divisions == 0) ? SIZE - 1 : SIZE / 4;
            if (horizontal) {
                g.drawLine(pos, SIZE - 1, pos, SIZE - 1 - length);
            } else {
                g.drawLine(SIZE - 1, pos, SIZE - 1 - length, pos);
            }
            if (i % divisions == 0) {
                String label = new BigDecimal(i * tick).setScale(3, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString();
                if (horizontal) {
                    g.drawString(label, pos + 2, fm.getAscent());
                } else {
                    Graphics2D rotated = (Graphics2D) g.create();
                    rotated.translate(fm.getAscent(), pos + 2);
                    rotated.rotate(-Math.PI / 2);
                    rotated.drawString(label, -fm.stringWidth(label), 0);
                    rotated.dispose();
                }
            }
        }
    }
}
