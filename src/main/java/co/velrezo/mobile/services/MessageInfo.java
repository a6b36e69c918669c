package co.velrezo.mobile.services;

import java.io.Serializable;
import java.util.Date;

/**
 * A framed message with its sending rules. Instances are serialized into the pending-message queue
 * file, so the class must stay compatible with what is already stored there.
 */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MessagePriority priority;
    private final MessageDelivery delivery;
    private final int expireAfterInSec;
    private final String message;
    private final Date timeStamp;

    /**
     * expireAfterInSec only matters for TryResend messages.
     */
    public MessageInfo(MessagePriority priority, MessageDelivery delivery, int expireAfterInSec, String message, Date timeStamp) {
        this.priority = priority;
        this.delivery = delivery;
        this.expireAfterInSec = expireAfterInSec;
        this.message = message;
        this.timeStamp = timeStamp;
    }

    public MessagePriority getPriority() {
        return priority;
    }

    public MessageDelivery getDelivery() {
        return delivery;
    }

    public int getExpireAfterInSec() {
        return expireAfterInSec;
    }

    public String getMessage() {
        return message;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
