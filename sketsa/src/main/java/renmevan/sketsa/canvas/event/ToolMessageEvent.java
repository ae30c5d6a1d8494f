package renmevan.sketsa.canvas.event;

import java.util.EventObject;

/**
 * The event sent when a tool has a message for the user, for example
 * the hint of how to use it.
 */
public class ToolMessageEvent extends EventObject {

    private String message;

    /**
     * Creates new ToolMessageEvent
     *
     * @param source the tool
     * @param message the message text
     */
    public ToolMessageEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
