package renmevan.sketsa.canvas.event;

import java.util.EventListener;

/**
 * The listener that receives the messages of a tool.
 */
public interface ToolMessageListener extends EventListener {

    /**
     * Called when the tool has a message for the user.
     *
     * @param evt the message event
     */
    public void messageReceived(ToolMessageEvent evt);
}
