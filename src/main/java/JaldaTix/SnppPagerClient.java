/*
 * Client that sends pages over a line-based text protocol. Public calls map to numbered actions,
 * which runAction runs one at a time under a lock: 1 connects and logs in, 2 disconnects, 3
 * connects if needed and sends the page, 4 clears the page fields, and 5 sends a raw command.
 * Every command goes through sendAndCheck, which writes the line and reads replies until one ends
 * the exchange. The listener, taken from the owner or from setListener, receives status, data and
 * error events.
 */
package JaldaTix;

public class SnppPagerClient extends TcpClientBase {
    /**
     * Number of the action in progress, 0 when idle; only runAction changes it.
     */
    private int state = 0;
    private String command = "";
    private String callerId = "";
    private String loginId = "";
    private String message = "";
    private String pagerId = "";
    /**
     * When true, the page text goes in one MESS command; otherwise it is sent as a DATA block that
     * ends with a lone '.' line.
     */
    private boolean useMessageMode = false;
    private ClientListener listener = null;

    public SnppPagerClient(Object owner, Object context) {
        super(owner, context);
        if ((owner instanceof ClientListener)) {
            this.listener = ((ClientListener) owner);
        }
        applyOption(defaultOption);
        setLineMode(true);
        try {
            // setRemotePort declares MailException; it is swallowed here, so the constructor
            // throws nothing.
            setRemotePort(444);
        } catch (MailException e) {
        }
        clearState();
    }

    @Override
    public void setListener(Object listener) {
        if ((listener instanceof ClientListener)) {
            this.listener = ((ClientListener) listener);
        }
        super.setListener(listener);
    }

    @Override
    protected String getSetting(PropertyRequest request) {
        // Handles SingleLineMessage and LoginId here, returning the value on a get and an empty
        // string on a set; every other name goes to the base class.
        if (request.isNamed("SingleLineMessage")) {
            if (request.isGet()) {
                return "" + this.useMessageMode;
            }
            this.useMessageMode = request.getBooleanValue();
        } else {
            if (request.isNamed("LoginId")) {
                if (request.isGet()) {
                    return this.loginId;
                }
                this.loginId = request.getValue();
                return "";
            }
            return super.getSetting(request);
        }
        return "";
    }

    public void connect()
            throws MailException {
        performAction(1);
    }

    @Override
    public void disconnect()
            throws MailException {
        performAction(2);
    }

    public void reset()
            throws MailException {
        performAction(4);
    }

    public void send()
            throws MailException {
        performAction(3);
    }

    /**
     * A null line is not reported as outgoing status; connectAndLogin passes null right after it
     * opens the socket.
     */
    void sendAndCheck(String line)
            throws MailException {
        if (line != null) {
            onStatus(0, line);
        }
        sendLine(line, "\r\n");
        int protocolError = 0;
        // Replies are judged by their first character: '1' and 214 replies wait for another reply,
        // other '2' replies and '3', '8' or '9' end the exchange, and an empty reply or any other
        // character throws. For example, 250 returns, 214 waits again and 550 throws.
        while (true) {
            onStatus(1, this.response);
            if (this.response.length() > 0) {
                switch (this.response.charAt(0)) {
                    case '1':
                        break;
                    case '2':
                        if (this.response.startsWith("214")) {
                            break;
                        }
                        return;
                    case '3':
                    case '8':
                    case '9':
                        return;
                    default:
                        protocolError = 1;
                        break;
                }
            } else {
                protocolError = 1;
            }
            if (protocolError != 0) {
                throw new MailException(321, "SNPP protocol error. " + this.response + ".");
            }
            waitForResponse();
        }
    }

    private void sendPage()
            throws MailException {
        // A page needs a pager id, while the message may be empty.
        if (this.pagerId.length() == 0) {
            throw new MailException(324, "Please specify a pagerId.");
        }
        sendAndCheck("PAGE " + this.pagerId);
        if (this.useMessageMode) {
            sendAndCheck("MESS " + this.message);
        } else {
            sendAndCheck("DATA");
            // The block gets "\r\n." here, and sendLine is given "\r\n", so the block closes with
            // a line holding just '.'.
            sendAndCheck(this.message + "\r\n.");
        }
        sendAndCheck("SEND");
    }

    private void clearState() {
        this.pagerId = "";
        this.message = "";
        this.callerId = "";
        this.command = "";
    }

    private void connectAndLogin()
            throws MailException {
        // Returns at once when already connected, so send reuses an open session without logging
        // in again.
        if (isConnected()) {
            return;
        }
        onStatus(2, "Connecting to SNPP server.");
        openSocket();
        try {
            sendAndCheck((String) null);
            if (this.loginId.length() > 0) {
                sendAndCheck("LOGI " + this.loginId);
            }
            if (this.callerId.length() > 0) {
                sendAndCheck("CALL " + this.callerId);
            }
        } catch (MailException e) {
            try {
                disconnectQuietly();
            } catch (MailException ignored) {
            }
            throw e;
        }
    }

    private void disconnectQuietly()
            throws MailException {
        if (!isConnected()) {
            return;
        }
        try {
            onStatus(2, "Forcing disconnection from SNPP server.");
            sendAndCheck("QUIT");
        } finally {
            // The connection is marked closed even when QUIT fails, and that failure still
            // propagates.
            setConnected(false);
        }
    }

    public boolean isIdle() {
        return this.state == 0;
    }

    public void performAction(int action)
            throws MailException {
        runAction(action);
    }

    private void runAction(int action)
            throws MailException {
        // Action 0 only processes pending events and skips the busy check, so it can run while
        // another action is in progress.
        if (action == 0) {
            processEvents();
            return;
        }
        synchronized (this.lock) {
            // State is checked and set in one synchronized block, so only one action can start at
            // a time; a second call made meanwhile fails with code 323.
            if (this.state != 0) {
                throw new MailException(323, "Busy performing current action.");
            }
            beginAction();
            this.state = action;
        }
        try {
            switch (action) {
                case 1:
                    connectAndLogin();
                    break;
                case 2:
                    disconnectQuietly();
                    break;
                case 3:
                    connectAndLogin();
                    sendPage();
                    break;
                case 4:
                    clearState();
                    break;
                case 5:
                    // An empty command sends nothing.
                    if (this.command.length() <= 0)
                        break;
                    sendAndCheck(this.command);
                    break;
            }
        } finally {
            // Whatever the outcome, state returns to 0 and endAction runs; a pending error with
            // code 201 also closes the connection, and any pending error is then cleared.
            synchronized (this.lock) {
                try {
                    if (this.pendingError != null) {
                        if (this.pendingError.getCode() == 201) {
                            try {
                                closeConnection(false, false);
                            } catch (MailException e) {
                            }
                        }
                        clearPendingError();
                    }
                } finally {
                    this.state = 0;
                    endAction();
                }
            }
        }
    }

    public String getStatusText() {
        return currentStatusText();
    }

    public void connectTo(String host)
            throws MailException {
        connectToHost(host);
    }

    public int getPort() {
        return getRemotePort();
    }

    public void setPort(int port)
            throws MailException {
        setRemotePort(port);
    }

    public String getPagerId() {
        return this.pagerId;
    }

    /**
     * These setters store an empty string for null, so pagerId, message and callerId are never
     * null.
     */
    public void setPagerId(String pagerId) {
        this.pagerId = (pagerId != null ? pagerId : "");
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = (message != null ? message : "");
    }

    public String getCallerId() {
        return this.callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = (callerId != null ? callerId : "");
    }

    /**
     * Stores the command that action 5 sends, then calls runAction directly.
     */
    public void sendCommand(String command)
            throws MailException {
        this.command = (command != null ? command : "");
        runAction(5);
    }

    @Override
    public void onData(String text, int length, String host, String extra) {
        if (this.listener != null) {
            this.listener.onData(text, length, host);
        }
    }

    @Override
    public void onConnectResult(int code, String description) {
        // Code 0 is reported as status; any other code is reported as error 322.
        if (code == 0) {
            onStatus(2, "Connected.");
        } else {
            reportError(new MailException(322, "Error communicating with server."));
        }
    }

    @Override
    public void onDisconnectResult(int code, String description) {
        if (code == 0) {
            onStatus(2, "Disconnected.");
        } else {
            reportError(new MailException(322, "Error communicating with server."));
        }
    }

    @Override
    public void onStatus(int kind, String text) {
        if (this.listener != null) {
            this.listener.onStatus(kind, text);
        }
    }

    @Override
    public void onError(int code, String message) {
        if (this.listener != null) {
            this.listener.onError(code, message);
        }
    }
}
