package co.velrezo.mobile.socket;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.data.PDASettings;
import co.velrezo.mobile.listeners.OnSocketConnectivityStateListener;
import co.velrezo.mobile.listeners.SocketStatusChangeEvent;
import co.velrezo.mobile.messages.MessageReceiverManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The TCP connection to the dispatch server. run() connects, hands every piece of received text to
 * the receiver and, after any drop, connects again until the channel is closed. Writes may come
 * from any thread.
 *
 * Timing comes from the server settings: RTO is the connect timeout, RRI the pause between failed
 * attempts, IBSC the pause before reconnecting after a drop, and after RR failed attempts in a row
 * the pause grows to SLOW_RETRY_INTERVAL_MS.
 */
public class NBSocketChannel implements Runnable {

    private static final String TAG = "NBSocketChannel";
    private static final int READ_BUFFER_SIZE = 8192;
    private static final int SLOW_RETRY_INTERVAL_MS = 30000;

    private static NBSocketChannel instance;

    private final String host;
    private final int port;
    private final Object waitLock = new Object();
    private final CopyOnWriteArrayList<OnSocketConnectivityStateListener> listeners = new CopyOnWriteArrayList<OnSocketConnectivityStateListener>();

    private volatile MessageReceiverManager receiver;
    private volatile SocketChannel channel;
    private volatile boolean connected = false;
    private volatile boolean closed = false;
    /**
     * Whether the drop caused by close() is reported to the listeners.
     */
    private volatile boolean notifyOnClose = true;
    /**
     * Each run() works for the generation it started in. closeSocket and close move it on, which
     * ends the running run() without ending the channel's life.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private NBSocketChannel(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Returns the channel in use, or makes one for host and port when there is none.
     */
    public static synchronized NBSocketChannel getInstance(String host, int port) {
        if (instance == null) {
            instance = new NBSocketChannel(host, port);
        }
        return instance;
    }

    /**
     * Closes the channel in use without telling its listeners, and forgets it.
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close(false);
            instance = null;
        }
    }

    public void SetReceiver(MessageReceiverManager receiver) {
        this.receiver = receiver;
    }

    public boolean isConnected() {
        SocketChannel current = channel;
        return connected && current != null && current.isConnected();
    }

    /**
     * Writes all bytes. Returns false when not connected or when the write fails; a failed write
     * drops the connection, and run() connects again.
     */
    public synchronized boolean Write(byte[] data) {
        SocketChannel current = channel;
        if (!isConnected() || current == null) {
            return false;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) {
                current.write(buffer);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Write >> " + e);
            closeChannel(current);
            return false;
        }
    }

    /**
     * Ends the channel for good: run() returns and does not connect again. notifyListeners decides
     * whether a live connection ending here is reported as a drop.
     */
    public void close(boolean notifyListeners) {
        notifyOnClose = notifyListeners;
        closed = true;
        generation.incrementAndGet();
        closeChannel(channel);
        wakeUp();
    }

    /**
     * Drops the current connection and lets the running run() return. A new thread may then run
     * this channel again, which connects afresh.
     */
    public void closeSocket() {
        generation.incrementAndGet();
        closeChannel(channel);
        wakeUp();
    }

    public boolean addOnSocketConnectivityStateListener(OnSocketConnectivityStateListener listener) {
        if (listener == null) {
            return false;
        }
        listeners.addIfAbsent(listener);
        return true;
    }

    public boolean removeOnSocketConnectivityStateListener(OnSocketConnectivityStateListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void run() {
        final int myGeneration = generation.get();
        int failedAttempts = 0;
        Log.d(TAG, "run >> started for " + host + ":" + port);

        while (isRunning(myGeneration)) {
            SocketChannel current = null;
            try {
                current = SocketChannel.open();
                channel = current;
                // A close that came while the channel was being opened must not be missed.
                if (!isRunning(myGeneration)) {
                    closeChannel(current);
                    break;
                }
                current.socket().connect(new InetSocketAddress(host, port), PDASettings.get_RequestTimeout());
                current.socket().setKeepAlive(true);
                current.socket().setTcpNoDelay(true);
            } catch (Exception e) {
                closeChannel(current);
                failedAttempts++;
                Log.w(TAG, "run >> connect attempt " + failedAttempts + " to " + host + ":" + port + " failed: " + e);
                if (failedAttempts == PDASettings.get_ReconnectionRetries()) {
                    Log.w(TAG, "run >> " + failedAttempts + " attempts failed, retrying every " + SLOW_RETRY_INTERVAL_MS + " ms");
                }
                pause(myGeneration, (failedAttempts < PDASettings.get_ReconnectionRetries())
                        ? PDASettings.get_ReconnectionRetriesInterval() : SLOW_RETRY_INTERVAL_MS);
                continue;
            }

            failedAttempts = 0;
            connected = true;
            Log.i(TAG, "run >> connected to " + host + ":" + port);
            fireEvent(true);

            read(current, myGeneration);

            closeChannel(current);
            Log.i(TAG, "run >> disconnected from " + host + ":" + port);
            if (!closed || notifyOnClose) {
                fireEvent(false);
            }
            pause(myGeneration, PDASettings.get_IntervalBetweenServiceCalls());
        }

        Log.d(TAG, "run >> stopped for " + host + ":" + port);
    }

    /**
     * Reads until the server closes the connection, the connection fails or the channel is closed.
     * The UTF-8 decoder keeps a character split across two reads until its last byte arrives.
     */
    private void read(SocketChannel current, int myGeneration) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bytes = ByteBuffer.allocate(READ_BUFFER_SIZE);
        CharBuffer chars = CharBuffer.allocate(READ_BUFFER_SIZE);

        try {
            while (isRunning(myGeneration)) {
                int count = current.read(bytes);
                if (count < 0) {
                    Log.w(TAG, "read >> connection closed by the server");
                    break;
                }
                bytes.flip();
                StringBuilder text = new StringBuilder();
                CoderResult result;
                do {
                    result = decoder.decode(bytes, chars, false);
                    chars.flip();
                    text.append(chars);
                    chars.clear();
                } while (result.isOverflow());
                bytes.compact();

                if (text.length() > 0) {
                    MessageReceiverManager currentReceiver = receiver;
                    if (currentReceiver != null) {
                        currentReceiver.addMessage(text.toString());
                    } else {
                        Log.w(TAG, "read >> no receiver, " + text.length() + " characters dropped");
                    }
                }
            }
        } catch (IOException e) {
            if (isRunning(myGeneration)) {
                Log.w(TAG, "read >> " + e);
            }
        }
    }

    private boolean isRunning(int myGeneration) {
        return !closed && generation.get() == myGeneration;
    }

    private void pause(int myGeneration, long millis) {
        synchronized (waitLock) {
            if (!isRunning(myGeneration) || millis <= 0) {
                return;
            }
            try {
                waitLock.wait(millis);
            } catch (InterruptedException e) {
                Log.w(TAG, "pause interrupted");
            }
        }
    }

    private void wakeUp() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    private void closeChannel(SocketChannel current) {
        if (current == null) {
            return;
        }
        if (current == channel) {
            connected = false;
        }
        try {
            current.close();
        } catch (IOException e) {
            Log.w(TAG, "closeChannel >> " + e);
        }
    }

    /**
     * Listeners are called on this thread, one after the other; one that throws does not keep the
     * others from being told.
     */
    private void fireEvent(boolean isConnected) {
        // Building the event probes the internet, which takes time; skip it when nobody listens.
        if (listeners.isEmpty()) {
            return;
        }
        SocketStatusChangeEvent event = new SocketStatusChangeEvent(this, isConnected);
        for (OnSocketConnectivityStateListener listener : listeners) {
            try {
                listener.SocketConnectivityStateChanged(event);
            } catch (Exception e) {
                Log.e(TAG, "fireEvent >> " + e);
            }
        }
    }
}
