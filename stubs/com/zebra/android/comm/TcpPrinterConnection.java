// Stand-in for the Zebra printer SDK (com.zebra.android.comm.TcpPrinterConnection): only the
// members the app calls, written for this build. Not the vendor's code. It really opens a TCP
// socket to the host and port given and writes the bytes to it.
package com.zebra.android.comm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A printer reached over the network (raw TCP, e.g. port 6101 or 9100).
 */
public class TcpPrinterConnection implements ZebraPrinterConnection {

    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final String address;
    private final int port;
    private Socket socket;

    public TcpPrinterConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public void open() throws ZebraPrinterConnectionException {
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
        } catch (IOException | IllegalArgumentException e) {
            try {
                newSocket.close();
            } catch (IOException ignored) {
            }
            throw new ZebraPrinterConnectionException("Could not connect to printer at " + address + ":" + port + " : " + e.getMessage());
        }
        socket = newSocket;
    }

    @Override
    public void close() throws ZebraPrinterConnectionException {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            throw new ZebraPrinterConnectionException("Could not close printer connection : " + e.getMessage());
        } finally {
            socket = null;
        }
    }

    @Override
    public void write(byte[] data) throws ZebraPrinterConnectionException {
        if (!isConnected()) {
            throw new ZebraPrinterConnectionException("Printer connection is not open");
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ZebraPrinterConnectionException("Could not write to printer : " + e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }
}
