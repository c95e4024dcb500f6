/*
 * Owns one socket connection to the server, served by its own thread that the constructor starts.
 * That thread opens the socket and its wrapping streams and calls SessionManager.login. It then
 * reads length-prefixed frames and hands each parsed Packet to SessionManager.handleMessage until
 * the stream ends or close is called. Other threads send through send, which writes frames under
 * this object's lock, and write passes a key to both stream wrappers. close runs once per
 * connection and reports the disconnect to SessionManager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerConnection implements Runnable {
    /**
     * These static counters include the 2-byte length header of each frame; all connections share
     * them and nothing here resets them.
     */
    public static long bytesReceived = 0L;
    public static long bytesSent = 0L;
    public static long connectedAt = 0L;
    public SessionCipher crypto;

    private String address;
    private SocketConnection socket = null;
    private EncryptingOutputStream out = null;
    private DecodingInputStream decodingStream = null;
    private DataInputStream dataIn = null;
    private boolean closed = false;
    public Thread thread;
    /**
     * Set to 1 while opening, 2 once the streams exist, 3 while closing and 0 when closed.
     */
    public int state = 0;

    public ServerConnection(String address) {
        this.address = address;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        readLoop();
    }

    private void readLoop() {
        DataInputStream in;
        closed = false;
        try {
            state = 1;
            socket = (SocketConnection) Connector.open(address, 3, false);
            socket.setSocketOption((byte) 2, 0);
            socket.setSocketOption((byte) 1, 0);
            decodingStream = new DecodingInputStream(socket.openInputStream());
            out = new EncryptingOutputStream(socket.openOutputStream());
            connectedAt = System.currentTimeMillis();
            state = 2;
            in = new DataInputStream(decodingStream);
            dataIn = in;
            // Login is called only after both streams exist and before the first frame is read.
            SessionManager.login();
            while (!closed) {
                // Each frame is a big-endian unsigned 16-bit length followed by that many bytes,
                // the same layout sendFrame writes.
                int len = in.readUnsignedShort();
                byte[] data = new byte[len];
                in.readFully(data);
                bytesReceived += (2 + len);
                Packet pkt = null;
                try {
                    // A frame that fails to parse leaves pkt null, and null is still handed on.
                    // Exceptions from either step are dropped, so one bad frame does not end the
                    // loop.
                    pkt = new Packet(data);
                } catch (Exception e) {
                }
                try {
                    SessionManager.handleMessage(pkt);
                } catch (Exception e) {
                }
            }
        } catch (EOFException e) {
        } catch (InterruptedIOException e) {
        } catch (IOException e) {
        } catch (SecurityException e) {
        } catch (Throwable e) {
        } finally {
            // However the loop ends, close runs and the disconnect is reported.
            close();
        }
        return;
    }

    public final void write(byte[] key) {
        // Incoming and outgoing streams switch to the new key together.
        decodingStream.setKey(key);
        out.setKey(key);
    }

    public final boolean send(Packet packet) {
        byte[] bytes = packet.serialize();
        return sendFrame(bytes);
    }

    private synchronized boolean sendFrame(byte[] data) {
        boolean result;
        try {
            int len = data.length;
            // e.g. a 300-byte packet goes out as bytes 0x01 and 0x2C, followed by the 300 bytes.
            out.write(len >> 8);
            out.write(len & 0xFF);
            out.write(data, 0, len);
            out.flush();
            bytesSent += (len + 2);
            result = true;
        } catch (IOException e) {
            // A failed write closes the whole connection, which also ends the reader loop.
            close();
            return false;
        } catch (NullPointerException e) {
            // not connected yet, or closed: close has dropped the stream
            return false;
        }
        return result;
    }

    public final void close() {
        // The reader thread and a sending thread may both close at once. The class lock is taken,
        // as sendFrame holds this one while a write may block until the socket is closed.
        synchronized (ServerConnection.class) {
            if (closed)
                return;
            // Setting closed before cleanup also makes readLoop's while test fail.
            closed = true;
        }
        try {
            state = 3;
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (Exception e) {
                }
                dataIn = null;
            }
            if (decodingStream != null) {
                decodingStream.close();
                decodingStream = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
                socket = null;
            }
            if (thread != null) {
                thread = null;
            }
        } finally {
            // Runs even if a close step throws, so each connection reports its disconnect once.
            state = 0;
            SessionManager.onDisconnected();
        }
        return;
    }
}
