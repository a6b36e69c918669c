package co.velrezo.mobile.data;

import android.os.Bundle;

/**
 * The extras of MessageBoxActivity: which dialog to show, its title and message, and how long it
 * stays up (milliseconds, 0 for no limit).
 */
public class MessageBoxParameters {

    private static final String KEY_MESSAGE_ID = "MessageId";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_MESSAGE = "Message";
    private static final String KEY_TIMEOUT = "Timeout";

    private int messageId;
    private String title;
    private String message;
    private int timeout;

    public MessageBoxParameters() {
    }

    /**
     * Reads the values a getBundle() bundle carries.
     *
     * @throws IllegalArgumentException when the bundle is null or lacks the id, title or message
     */
    public MessageBoxParameters(Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("Bundle cannot be null.");
        }
        if (!bundle.containsKey(KEY_MESSAGE_ID) || !bundle.containsKey(KEY_TITLE)
                || !bundle.containsKey(KEY_MESSAGE)) {
            throw new IllegalArgumentException("Bundle does not hold the message box parameters.");
        }
        messageId = bundle.getInt(KEY_MESSAGE_ID);
        title = bundle.getString(KEY_TITLE);
        message = bundle.getString(KEY_MESSAGE);
        timeout = bundle.getInt(KEY_TIMEOUT, 0);
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MESSAGE_ID, messageId);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putInt(KEY_TIMEOUT, timeout);
        return bundle;
    }
}
