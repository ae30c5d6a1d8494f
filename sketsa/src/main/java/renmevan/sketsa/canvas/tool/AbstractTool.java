package renmevan.sketsa.canvas.tool;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.event.EventListenerList;

import renmevan.sketsa.canvas.event.ToolMessageEvent;
import renmevan.sketsa.canvas.event.ToolMessageListener;

/**
 * The base of the tools: empty mouse methods, empty paint and
 * the message listeners.
 */
public abstract class AbstractTool implements Tool {

    protected EventListenerList listenerList = new EventListenerList();

    public void startTool() {
    }

    public void paint(Graphics2D g2d) {
    }

    public void addToolMessageListener(ToolMessageListener l) {
        listenerList.add(ToolMessageListener.class, l);
    }

    public void removeToolMessageListener(ToolMessageListener l) {
        listenerList.remove(ToolMessageListener.class, l);
    }

    /**
     * Send a message to the listeners, the canvas shows it in the
     * status bar of its window.
     *
     * @param type the message type, {@link Tool#INFORMATION_MESSAGE} for a hint
     * @param message the message text
     */
    protected void fireMessageReceived(int type, String message) {
        ToolMessageEvent evt = new ToolMessageEvent(this, message);
        for (ToolMessageListener l : listenerList.getListeners(ToolMessageListener.class)) {
            l.messageReceived(evt);
        }
    }

    public void mouseClicked(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
    }

    public void mouseReleased(MouseEvent evt) {
    }

    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mouseDragged(MouseEvent evt) {
    }

    public void mouseMoved(MouseEvent evt) {
    }
}
