package co.velrezo.mobile;

import java.util.ArrayList;

/**
 * A receiver of server messages for the operations it lists.
 */
public interface ISocketOperationCallback<T> {

    ArrayList<SocketOperations> GetSocketOperations();

    /**
     * An active callback is preferred when several are registered for one operation.
     */
    boolean isActive();

    void Callback(T msg, SocketOperations operation);

    String getName();
}
