package co.velrezo.mobile;

import org.json.JSONObject;

/**
 * One message received from the server: its JSON text (without the frame markers), the parsed
 * object and the error a shared callback attached to it, if any.
 */
public class SocketOperationMessage {

    private final String socketMessage;
    private final JSONObject jsonObject;
    private SocketOperationError error;

    public SocketOperationMessage(String socketMessage, JSONObject jsonObject) {
        this.socketMessage = socketMessage;
        this.jsonObject = jsonObject;
    }

    public String getSocketMessage() {
        return socketMessage;
    }

    /**
     * The live object, not a copy, so a change made by one handler is seen by the next.
     */
    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * Null means the message carried no error.
     */
    public SocketOperationError getError() {
        return error;
    }

    public void setError(SocketOperationError error) {
        this.error = error;
    }
}
