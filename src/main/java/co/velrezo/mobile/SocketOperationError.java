package co.velrezo.mobile;

/**
 * An error found in a server reply, with a title and a message to show the user.
 */
public class SocketOperationError {

    public String Title;
    public String Message;

    public SocketOperationError(String title, String message) {
        Title = title;
        Message = message;
    }
}
