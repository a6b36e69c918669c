package co.velrezo.mobile.data;

/**
 * One line of the chat with the operator, as kept in ClientData's messenger list.
 */
public class MessageObject {

    public String message;
    public String time;
    public boolean isDelivered;
    public boolean isOperator;
}
