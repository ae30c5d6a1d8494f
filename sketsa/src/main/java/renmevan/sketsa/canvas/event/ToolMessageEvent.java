package renmevan.sketsa.canvas.event;

import java.util.EventObject;

/**
 * The event sent when a tool has a message for the user, for example
 * the hint of how to use it.
 */
public class ToolMessageEvent extends EventObject {

    private int type;
    private String message;

    /**
     * Creates new ToolMessageEvent
     *
     * @param source the tool
     * @param type the message type (0 is a plain information)
     * @param message the message text
     */
    public ToolMessageEvent(Object source, int type, String message) {
        super(source);
        this.type = type;
        this.message = message;
    }

    /**
     * Returns the message type, 0 for a plain information.
     *
     * @return the message type
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the message text.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
