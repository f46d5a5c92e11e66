/*
 * Keeps one TCP connection to a host and port and runs request and reply exchanges over it.
 * openSocket connects using the same millisecond timeout that governs reads. sendLine writes and
 * then blocks in waitForResponse, which reads either one line or whatever has arrived into
 * response. Errors from a reply are stored in pendingError before they are thrown, and beginAction
 * clears them. The on* methods are empty hooks that a subclass overrides to receive events.
 */
package JaldaTix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * A TCP client that sends a line and waits for the reply line, with status and error events and
 * the lock its subclass's actions take turns under.
 */
public class TcpClientBase {
    /** Seconds a connection or a reply is waited for. */
    protected static final int defaultOption = 30;

    protected final Object lock = new Object();
    /** The last reply received. */
    protected String response = "";
    /** An error reported during the current action. */
    protected MailException pendingError = null;

    private String remoteHost = "";
    private int remotePort = 0;
    private int timeout = 0;
    private boolean lineMode = false;
    private boolean connected = false;
    private Socket socket;
    private BufferedReader reader;
    private OutputStream output;

    public TcpClientBase(Object owner, Object context) {
    }

    /**
     * The subclasses keep the listeners they know.
     */
    public void setListener(Object listener) {
    }

    /**
     * Reads ("Name") or sets ("Name=value") a property.
     */
    public String config(String setting) throws MailException {
        // In this class config always throws MailException 101, because getSetting here knows no
        // property.
        return getSetting(new PropertyRequest(setting));
    }

    protected String getSetting(PropertyRequest request) throws MailException {
        throw new MailException(101, "Unknown property: " + request.getName() + ".");
    }

    /**
     * Sets the seconds a connection or a reply is waited for.
     */
    protected void applyOption(int seconds) {
        // Stored in milliseconds for Socket.connect and setSoTimeout, so 30 seconds gives 30000;
        // the default 0 means no limit for either. The read timeout is applied only in openSocket,
        // so a change made afterwards takes effect on the next connection.
        timeout = seconds * 1000;
    }

    /**
     * In line mode a reply is one line; otherwise it is what has arrived.
     */
    protected void setLineMode(boolean lineMode) {
        this.lineMode = lineMode;
    }

    protected void connectToHost(String host) {
        // Only records the host; openSocket does the connecting, and a null host becomes an empty
        // string.
        remoteHost = host == null ? "" : host;
    }

    protected int getRemotePort() {
        return remotePort;
    }

    protected void setRemotePort(int port) throws MailException {
        // Accepts only the TCP port range; an out-of-range value throws and keeps the old port.
        if (port < 0 || port > 65535) {
            throw new MailException(102, "Invalid port.");
        }
        remotePort = port;
    }

    protected boolean isConnected() {
        return connected;
    }

    /**
     * Setting false closes the connection.
     */
    protected void setConnected(boolean value) {
        // Closes only on a change from connected to not connected; setting true opens no socket
        // and only sets the flag.
        if (!value && connected) {
            closeConnection(true, true);
        }
        connected = value;
    }

    protected void openSocket() throws MailException {
        try {
            // Each call builds a new socket and replaces the reader and the output with streams of
            // that socket.
            socket = new Socket();
            socket.connect(new InetSocketAddress(remoteHost, remotePort), timeout);
            socket.setSoTimeout(timeout);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            output = socket.getOutputStream();
            connected = true;
        } catch (IOException e) {
            // A failure is reported to onConnectResult with code 1 before the exception is thrown;
            // success is reported with code 0 once the streams are ready.
            onConnectResult(1, ValueUtils.errorMessage(e));
            throw new MailException(e);
        }
        onConnectResult(0, "");
    }

    protected void closeConnection(boolean graceful, boolean notify) {
        try {
            if (socket != null) {
                // Shutting down output first lets the peer see the end of the stream before the
                // socket closes.
                if (graceful && !socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
                socket.close();
            }
        } catch (IOException e) {
        }
        // Cleared even when closing failed, because the IOException is caught above.
        connected = false;
        if (notify) {
            onDisconnectResult(0, "");
        }
    }

    public void disconnect() throws MailException {
        closeConnection(true, true);
    }

    /**
     * Sends the line and its end (nothing for a null line), then waits for the reply.
     */
    protected void sendLine(String line, String end) throws MailException {
        if (line != null) {
            try {
                // Line and end are joined before conversion, so one write and one flush send them
                // together.
                output.write(ByteUtil.toBytes(line + end));
                output.flush();
            } catch (IOException e) {
                throw new MailException(e, 201, "Error sending data: " + ValueUtils.errorMessage(e));
            }
        }
        // Waits even when line is null, so a null line only reads the next reply.
        waitForResponse();
    }

    /**
     * Reads the next reply into response.
     */
    protected void waitForResponse() throws MailException {
        try {
            String reply;
            if (lineMode) {
                // readLine drops the line terminator and returns null once the server has closed
                // the stream.
                reply = reader.readLine();
            } else {
                // Outside line mode, one read of up to 8192 characters takes what has arrived, so
                // a longer reply can come in several pieces over several calls.
                char[] buffer = new char[8192];
                int count = reader.read(buffer);
                reply = count < 0 ? null : new String(buffer, 0, count);
            }
            if (reply == null) {
                throw new IOException("Connection closed by the server.");
            }
            response = reply;
            // onData receives the reply's length in characters, not bytes.
            onData(reply, reply.length(), remoteHost, "");
        } catch (SocketTimeoutException e) {
            // The error is stored before it is thrown, so the subclass can still find it in
            // pendingError after the action fails.
            pendingError = new MailException(e, 201, "Timeout waiting for a reply.");
            throw pendingError;
        } catch (IOException e) {
            pendingError = new MailException(e, 201, ValueUtils.errorMessage(e));
            throw pendingError;
        }
    }

    /**
     * Reads the replies that have already arrived.
     */
    protected void processEvents() throws MailException {
        try {
            // ready is true only when data can be read without blocking, so the loop stops once
            // nothing more has arrived; each reply fires onData.
            while (connected && reader.ready()) {
                waitForResponse();
            }
        } catch (IOException e) {
            throw new MailException(e);
        }
    }

    protected void beginAction() {
        // Each action starts with no pending error.
        pendingError = null;
    }

    protected void endAction() {
        // notifyAll requires the caller to hold lock; without it, Java throws
        // IllegalMonitorStateException.
        lock.notifyAll();
    }

    protected void clearPendingError() {
        pendingError = null;
    }

    protected String currentStatusText() {
        return response;
    }

    protected void reportError(MailException e) {
        pendingError = e;
        // Keeps the error as pending and fires onError with its code and message.
        onError(e.getCode(), e.getMessage());
    }

    // events, for the subclass to pass on

    public void onData(String text, int length, String host, String extra) {
    }

    public void onConnectResult(int code, String description) {
    }

    public void onDisconnectResult(int code, String description) {
    }

    public void onStatus(int kind, String text) {
    }

    public void onError(int code, String message) {
    }
}
