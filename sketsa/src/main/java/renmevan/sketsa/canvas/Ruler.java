package renmevan.sketsa.canvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A ruler along the canvas, in pixels, millimeters, centimeters or inches
 * of the document, following the zoom of the canvas.
 * <p>
 * The ruler is meant for the column or row header of the scroll pane of the
 * canvas: its origin is the position of the canvas in the view of the
 * scroll pane, so it scrolls with the canvas.
 */
public class Ruler extends JComponent {

    /** a ruler along the top of the canvas */
    public static final int HORIZONTAL = 0;
    /** a ruler along the left side of the canvas */
    public static final int VERTICAL = 1;

    /** the unit types, as the canvas window counts them */
    public static final int PIXEL = 0;
    public static final int MILLIMETER = 1;
    public static final int CENTIMETER = 2;
    public static final int INCH = 3;

    /** the thickness of the ruler */
    public static final int SIZE = 20;

    /** the nice distances between two numbered ticks, in units */
    private static final double[] STEPS = {
        0.01, 0.02, 0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50, 100, 200, 250, 500,
        1000, 2000, 2500, 5000, 10000, 20000, 50000, 100000
    };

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
     * @param orientation {@link #HORIZONTAL} (0) or {@link #VERTICAL} (1)
     * @param unitType {@link #PIXEL} (0), {@link #MILLIMETER} (1),
     * {@link #CENTIMETER} (2) or {@link #INCH} (3)
     */
    public Ruler(VectorCanvas canvas, int orientation, int unitType) {
        this.canvas = canvas;
        this.orientation = orientation;
        this.unitType = unitType;

        setOpaque(true);
        setFont(new Font("SansSerif", Font.PLAIN, 9));

        canvas.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent evt) {
                canvasChanged();
            }

            @Override
            public void componentMoved(ComponentEvent evt) {
                canvasChanged();
            }
        });
        canvas.addPropertyChangeListener(VectorCanvas.ZOOM_FACTOR_PROPERTY,
                new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                canvasChanged();
            }
        });
    }

    private void canvasChanged() {
        revalidate();
        repaint();
    }

    /**
     * Returns the orientation, {@link #HORIZONTAL} or {@link #VERTICAL}.
     *
     * @return the orientation
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Set the unit of the ticks and numbers: {@link #PIXEL} (0),
     * {@link #MILLIMETER} (1), {@link #CENTIMETER} (2) or {@link #INCH} (3).
     *
     * @param unitType the new unit type
     */
    public void setUnitType(int unitType) {
        int old = this.unitType;
        this.unitType = unitType;
        repaint();
        firePropertyChange("unitType", old, unitType);
    }

    /**
     * Returns the unit of the ticks and numbers.
     *
     * @return the unit type
     */
    public int getUnitType() {
        return unitType;
    }

    /**
     * Returns how many document pixels make one unit. A pixel is
     * Batik's pixel, of {@link EditorUserAgent#getPixelUnitToMillimeter()}
     * millimeters.
     *
     * @return the pixels per unit
     */
    public double getPixelsPerUnit() {
        double mmPerPixel = canvas.getEditorUserAgent().getPixelUnitToMillimeter();
        switch (unitType) {
            case MILLIMETER:
                return 1.0 / mmPerPixel;
            case CENTIMETER:
                return 10.0 / mmPerPixel;
            case INCH:
                return 25.4 / mmPerPixel;
            default:
                return 1.0;
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        if (orientation == HORIZONTAL) {
            return new Dimension(Math.max(0, canvas.getX() + canvas.getWidth()), SIZE);
        } else {
            return new Dimension(SIZE, Math.max(0, canvas.getY() + canvas.getHeight()));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            Rectangle clip = g2d.getClipBounds();
            if (clip == null) {
                clip = new Rectangle(0, 0, getWidth(), getHeight());
            }

            Color background = UIManager.getColor("Panel.background");
            g2d.setColor(background != null ? background : Color.LIGHT_GRAY);
            g2d.fillRect(clip.x, clip.y, clip.width, clip.height);

            Color foreground = UIManager.getColor("Label.foreground");
            g2d.setColor(foreground != null ? foreground : Color.BLACK);
            g2d.setFont(getFont());

            boolean horizontal = orientation == HORIZONTAL;
            int length = horizontal ? getWidth() : getHeight();
            int thickness = horizontal ? getHeight() : getWidth();

            // the line along the canvas
            if (horizontal) {
                g2d.drawLine(clip.x, thickness - 1, clip.x + clip.width, thickness - 1);
            } else {
                g2d.drawLine(thickness - 1, clip.y, thickness - 1, clip.y + clip.height);
            }

            double scale = getPixelsPerUnit() * canvas.getZoomFactor(); // screen px per unit
            if (!(scale > 0)) {
                return;
            }
            int origin = horizontal ? canvas.getX() : canvas.getY();

            double step = STEPS[STEPS.length - 1];
            for (int i = 0; i < STEPS.length; i++) {
                if (STEPS[i] * scale >= MIN_LABEL_SPACING) {
                    step = STEPS[i];
                    break;
                }
            }
            int divisions = getDivisions(step, scale);
            double tick = step / divisions;

            int from = horizontal ? clip.x : clip.y;
            int to = from + (horizontal ? clip.width : clip.height);
            // a label may start before the clip
            double first = Math.floor((from - MIN_LABEL_SPACING - origin) / scale / tick);
            double last = Math.ceil((to - origin) / scale / tick);
            if (last - first > length + 2) {
                return;
            }

            FontMetrics fm = g2d.getFontMetrics();
            for (long i = (long) first; i <= (long) last; i++) {
                double value = i * tick;
                int pos = origin + (int) Math.round(value * scale);
                int tickLength;
                boolean major = i % divisions == 0;
                if (major) {
                    tickLength = thickness - 1;
                } else if (divisions % 2 == 0 && i % (divisions / 2) == 0) {
                    tickLength = thickness / 2;
                } else {
                    tickLength = thickness / 4;
                }

                if (horizontal) {
                    g2d.drawLine(pos, thickness - 1, pos, thickness - 1 - tickLength);
                } else {
                    g2d.drawLine(thickness - 1, pos, thickness - 1 - tickLength, pos);
                }

                if (major) {
                    String label = formatValue(value);
                    if (horizontal) {
                        g2d.drawString(label, pos + 2, fm.getAscent());
                    } else {
                        Graphics2D rotated = (Graphics2D) g2d.create();
                        rotated.translate(fm.getAscent(), pos + 2);
                        rotated.rotate(-Math.PI / 2);
                        rotated.drawString(label, -fm.stringWidth(label), 0);
                        rotated.dispose();
                    }
                }
            }
        } finally {
            g2d.dispose();
        }
    }

    /**
     * Returns in how many parts the ticks divide a step.
     */
    private static int getDivisions(double step, double scale) {
        int[] candidates;
        double mantissa = step / Math.pow(10, Math.floor(Math.log10(step) + 1e-9));
        if (Math.abs(mantissa - 2.5) < 1e-6) {
            candidates = new int[] {5, 1};
        } else if (Math.abs(mantissa - 2) < 1e-6) {
            candidates = new int[] {10, 4, 2, 1};
        } else if (Math.abs(mantissa - 5) < 1e-6) {
            candidates = new int[] {5, 1};
        } else {
            candidates = new int[] {10, 5, 2, 1};
        }
        for (int i = 0; i < candidates.length; i++) {
            if (step * scale / candidates[i] >= MIN_TICK_SPACING) {
                return candidates[i];
            }
        }
        return 1;
    }

    private static String formatValue(double value) {
        BigDecimal bd = new BigDecimal(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        if (bd.signum() == 0) {
            return "0";
        }
        return bd.toPlainString();
    }
}
