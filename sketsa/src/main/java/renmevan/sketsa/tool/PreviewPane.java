/*
 * Builds a Swing panel that shows an SVG document in a Batik canvas above a two-slot status bar.
 * Slot 0 shows the pointer position while the mouse moves or drags over the canvas, and is blanked
 * when the pointer leaves. Slot 1 shows user-agent messages plus progress text from the loading,
 * tree-building and rendering listeners. Both slots are added in the constructor before any
 * listener is registered, since every callback looks them up by index.
 */
package renmevan.sketsa.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

import renmevan.swing.statusbar.StatusBar;
import renmevan.swing.statusbar.StatusBarItem;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.SVGDocumentLoaderAdapter;
import org.apache.batik.swing.svg.SVGDocumentLoaderEvent;
import org.apache.batik.swing.svg.SVGUserAgent;
import org.apache.batik.swing.svg.SVGUserAgentGUIAdapter;
import org.w3c.dom.svg.SVGDocument;

public class PreviewPane extends JPanel {
    private StatusBar statusBar;
    private JSVGCanvas svgCanvas;

    public PreviewPane() {
        /* Initialize status bar */
        statusBar = new StatusBar();
        StatusBarItem statusBarItem;
        /* Mouse position */
        statusBarItem = new StatusBarItem(" ", 100, SwingConstants.CENTER);
        // Index 0, 100 pixels wide and centred, holds the mouse coordinates.
        statusBar.addItem(statusBarItem);
        /* informational */
        statusBarItem = new StatusBarItem(" ", 150, SwingConstants.LEFT);
        // Index 1 holds messages and loading, build and render progress.
        statusBar.addItem(statusBarItem);

        // instantiate User Agent Adapter
        SVGUserAgent ua = new SVGUserAgentGUIAdapter(this){

            // Canvas messages go to slot 1 and replace whatever progress text it held.
            @Override
            public void displayMessage(String message) {
                // display at status bar
                statusBar.getItem(1).setText(message);
            }
        };
        // The two true flags enable event dispatch and selectable text in the canvas.
        svgCanvas = new JSVGCanvas(ua, true, true);
        // set double buffered rendering to true
        svgCanvas.setDoubleBufferedRendering(true);
        // set document state to always dynamic
        svgCanvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
        // set animation limiting to none
        svgCanvas.setAnimationLimitingNone();
        // listener to document loading
        svgCanvas.addSVGDocumentLoaderListener(new SVGDocumentLoaderAdapter(){
            @Override
            public void documentLoadingStarted(SVGDocumentLoaderEvent e) {
                statusBar.getItem(1).setText("Document Loading...");
            }

            @Override
            public void documentLoadingCompleted(SVGDocumentLoaderEvent e) {
                statusBar.getItem(1).setText("Document Loaded.");
            }
        });
        // listener to svg build
        svgCanvas.addGVTTreeBuilderListener(new GVTTreeBuilderAdapter(){
            @Override
            public void gvtBuildStarted(GVTTreeBuilderEvent e) {
                statusBar.getItem(1).setText("Build Started...");
            }

            @Override
            public void gvtBuildCompleted(GVTTreeBuilderEvent e) {
                statusBar.getItem(1).setText("Build Done.");
            }
        });
        // listener to svg rendering
        svgCanvas.addGVTTreeRendererListener(new GVTTreeRendererAdapter(){

            @Override
            public void gvtRenderingPrepare(GVTTreeRendererEvent e) {
                statusBar.getItem(1).setText("Rendering Started...");
            }

            @Override
            public void gvtRenderingCompleted(GVTTreeRendererEvent e) {
                // Resets slot 1 to the single-space placeholder both items start with once a
                // render completes.
                statusBar.getItem(1).setText(" ");
            }
        });
        // Moved and dragged events both write "x,y" in canvas pixels, for example "120,45".
        svgCanvas.addMouseMotionListener(new MouseInputAdapter(){
            @Override
            public void mouseMoved(MouseEvent evt) {
                canvasMouseMoved(evt);
            }

            @Override
            public void mouseDragged(MouseEvent evt) {
                canvasMouseDragged(evt);
            }
        });
        // Exit events go to mouse listeners, not motion listeners, so a separate registration is
        // needed.
        svgCanvas.addMouseListener(new MouseInputAdapter(){

            @Override
            public void mouseExited(MouseEvent evt) {
                canvasMouseExited(evt);
            }
        });

        // Setting the preferred size matters because BorderLayout and pack() read it, not the
        // plain size.
        Dimension size = new Dimension(780, 540);
        this.setSize(size);
        this.setPreferredSize(size);
        
        setLayout(new BorderLayout());
        // The canvas in CENTER takes all the space left after the status bar in SOUTH.
        add(svgCanvas, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
    }
    
    /**
     * Sets the SVGDocument the canvas displays.
     * @param doc the SVG Document that the canvas displays
     */
    public void setSVGDocument(SVGDocument doc) {
        // Loading, building and rendering this document fire the listeners above, which report
        // progress in slot 1.
        svgCanvas.setSVGDocument(doc);
    }

    private void canvasMouseMoved(MouseEvent evt) {
        statusBar.getItem(0).setText(evt.getX() + "," + evt.getY());
    }

    private void canvasMouseDragged(MouseEvent evt) {
        statusBar.getItem(0).setText(evt.getX() + "," + evt.getY());
    }

    private void canvasMouseExited(MouseEvent evt) {
        // The coordinates are blanked so a stale position is not left showing once the pointer is
        // off the canvas.
        statusBar.getItem(0).setText(" ");
    }

}
