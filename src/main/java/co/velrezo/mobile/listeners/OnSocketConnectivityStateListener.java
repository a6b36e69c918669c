package co.velrezo.mobile.listeners;

/**
 * Told when the server socket connects or drops. It may be called on the socket thread.
 */
public interface OnSocketConnectivityStateListener {

    void SocketConnectivityStateChanged(SocketStatusChangeEvent e);
}
