/*
 * single server session kept in static state: connect opens a ServerConnection, login sends a
 * handshake, and handleMessage dispatches each incoming packet by kind. Packets carry the session
 * from the handshake reply (51) through credentials or registration to the login reply (66) that
 * marks it online. Requests that need an answer go through sendAndAwaitReply, which blocks on
 * responseLock until a kind 73 reply, a disconnect or the idle timeout. After most handled packets
 * a PingTask is rescheduled on the shared timer, and onDisconnected either starts a reconnect
 * countdown or returns the menus to offline.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;

public final class SessionManager {
    public static final Timer timer = new Timer();
    private static PingTask keepAliveTask = new PingTask();
    /**
     * countdown created on disconnect and cancelled by cancelReconnect; null when none is pending.
     */
    private static CountdownTask reconnectTask;
    private static ServerConnection connection;
    /**
     * set only by disconnectByUser and cleared by connect; while true, onDisconnected neither
     * reconnects nor shows "Disconnected.".
     */
    public static boolean stopRequested = false;
    /**
     * reset to 0 once online; onDisconnected retries only while Settings.retryCount exceeds it.
     */
    public static int retryCount;
    public static boolean reconnectScheduled = false;
    /**
     * result of the last awaited send: 3 while no reply has come, 0 for "USER ONLINE" or a reply
     * of other than one item, 1 for "USER OFFLINE", 2 for "NO SUCH USER"; sendMessage adds 4 when
     * offline.
     */
    public static int sendResult = 3;

    /**
     * guards sendResult between the waiting sender and the thread that handles replies or
     * disconnects.
     */
    private static Object responseLock = new Object();

    public static boolean isDisconnected() {
        if (!isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isConnected() {
        // only a connection whose state is 2 counts; with no connection the session is never
        // connected.
        if (connection != null && connection.state == 2) {
            return true;
        } else {
            return false;
        }
    }

    // connect and login share the class lock: the new connection's reader thread logs in only
    // after connect has stored that connection.
    public static synchronized void connect() {
        cancelReconnect();
        stopRequested = false;
        reconnectScheduled = false;
        // row 0 of the main menu shows the session status; it is set again to "Login...", "Online"
        // or "Offline" as the session moves on.
        MainController.instance.getMainMenu().set(0, "Connecting...", null);
        connection = new ServerConnection("socket://" + Settings.serverAddress);
    }

    public static void cancelReconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        reconnectScheduled = false;
    }

    public static void disconnectByUser() {
        // stopRequested is set before closing, so a later onDisconnected skips reconnecting.
        cancelReconnect();
        stopRequested = true;
        closeConnection();
    }

    public static void closeConnection() {
        if (connection != null) {
            // the field is cleared before close, so send and isConnected already see no connection
            // while it shuts down.
            final ServerConnection current = connection;
            connection = null;
            current.close();
        }
    }

    /**
     * needs a live connection; each login makes a new SessionCipher, so a fresh scalar goes into
     * the kind 50 handshake, answered by kind 51 in handleMessage.
     */
    public static synchronized void login() {
        MainController.instance.getMainMenu().set(0, "Login...", null);
        MainController.instance.getConnectionMenu().setSelectedIndex(1, true);
        connection.crypto = new SessionCipher();
        Packet loginPacket = new Packet(50, 1);
        loginPacket.addItem(connection.crypto.buildHandshake());
        connection.send(loginPacket);
    }

    public static void onDisconnected() {
        connection = null;
        // wakes a sendAndAwaitReply waiter early; it returns with sendResult still 3.
        synchronized (SessionManager.responseLock) {
            SessionManager.responseLock.notifyAll();
        }
        keepAliveTask.acknowledge();
        keepAliveTask.cancel();
        // loginMode 3 shows a login failure alert over the new-account screen and then goes
        // offline without retrying.
        if (Settings.loginMode == 3) {
            final Alert alert = new Alert("Info");
            alert.setString("Login failed.");
            alert.setTimeout(Alert.FOREVER);
            MainController.showAlertOver(alert, NewAccountScreen.getInstance());
        } else if (!SessionManager.stopRequested) {
            // with Settings.retryCount 3 and retryCount 3 no retries remain and "Disconnected." is
            // shown; retryCount is not raised here.
            if (Settings.retryCount - SessionManager.retryCount > 0 && Settings.reconnectOnDisconnect) {
                if (SessionManager.reconnectTask == null) {
                    SessionManager.reconnectTask = new CountdownTask(System.currentTimeMillis() + Settings.retryDelay * 1000);
                }
                // the countdown runs every second from now toward a deadline retryDelay seconds
                // ahead, 10000 ms for a delay of 10; the menus keep their current state while it
                // waits.
                SessionManager.timer.schedule(SessionManager.reconnectTask, 0L, 1000L);
                SessionManager.reconnectScheduled = true;
                return;
            }
            AppUtil.showMessage("Info", "Disconnected.");
        }
        // reached whenever no reconnect is scheduled: the menus switch to offline and the device
        // vibrates for 100 ms.
        cancelReconnect();
        MainController.instance.getMainMenu().set(0, "Offline", MainController.instance.offIcon);
        MainController.instance.getConnectionMenu().setSelectedIndex(0, true);
        vibrateAlert();
    }

    private static void vibrateAlert() {
        MainController.display.vibrate(100);
    }

    /**
     * called for the kind 66 login reply; resets the retry budget and, when configured, sends the
     * outbox (list 1) as if the send-all command had been chosen there.
     */
    private static void onOnline() {
        MainController.instance.getMainMenu().set(0, "Online", MainController.instance.onIcon);
        MainController.instance.getMainMenu().setSelectedIndex(1, true);
        retryCount = 0;
        if (Settings.sendOutboxOnConnect) {
            MainController.instance.commandAction(MainController.sendAllCommand, MainController.getMessageList(1));
        }
    }

    /**
     * kind 65 login packet with user id, password and app version, sent after the handshake or a
     * successful registration.
     */
    private static void sendCredentials() {
        Packet credPacket = new Packet(65, 2);
        credPacket.addText(Settings.userId);
        credPacket.addText(Settings.password);
        credPacket.addText(MainController.appVersion);
        send(credPacket);
    }

    /**
     * kind 36 packet with the account fields and the device's MIDP system properties joined by " |
     * "; sent instead of credentials when loginMode is 2.
     */
    public static void sendPlatformInfo() {
        final Packet infoPacket = new Packet(36);
        infoPacket.addText(Settings.userId);
        infoPacket.addText(Settings.password);
        infoPacket.addText(Settings.email);
        infoPacket.addText(new StringBuffer().append("Platform: ").append(System.getProperty("microedition.platform")).append(" | ").append("Configuration: ").append(System.getProperty("microedition.configuration")).append(" | ").append("Profiles: ").append(System.getProperty("microedition.profiles")).append(" | ").append("Encoding: ").append(System.getProperty("microedition.encoding")).append(" | ").append("Locale: ").append(System.getProperty("microedition.locale")).append(" | ").toString());
        infoPacket.addText(MainController.appVersion);
        send(infoPacket);
    }

    /**
     * a java.util.Timer cannot run a cancelled task again, so each call cancels the pending ping
     * and schedules a new one pingInterval seconds ahead; it fires after that long without a
     * handled packet.
     */
    private static void schedulePing() {
        if (keepAliveTask != null) {
            keepAliveTask.acknowledge();
            keepAliveTask.cancel();
        }
        keepAliveTask = new PingTask();
        SessionManager.timer.schedule(keepAliveTask, Settings.pingInterval * 1000);
    }

    /**
     * false without a connection; otherwise whatever the connection's send returns.
     */
    public static boolean send(final Packet packet) {
        if (connection != null) {
            return connection.send(packet);
        }
        return false;
    }

    /**
     * these counters are static in ServerConnection, shared by all connections.
     */
    public static long getBytesSent() {
        return ServerConnection.bytesSent;
    }

    public static long getBytesReceived() {
        return ServerConnection.bytesReceived;
    }

    public static long getConnectedSince() {
        return ServerConnection.connectedAt;
    }

    /**
     * builds an unsent message of type 3 for the contact; sendMessage then sends or queues it.
     */
    public static Message createMessage(final Contact contact, final String text) {
        final Message message = new Message();
        message.setType(3);
        message.text = text;
        message.setContact(contact);
        message.receiver = contact.name;
        return message;
    }

    /**
     * returns the sendResult codes. A recipient reported online (0) or offline (1) is treated as
     * sent and may be kept in list 3. Any other result, such as 3 on timeout or 2 for an unknown
     * user, keeps the encoded bytes and puts the message in the outbox. Offline it queues the
     * message and returns 4.
     */
    public static int sendMessage(final Message message) {
        if (isConnected()) {
            // uses server-adjusted time from the offset set by the login reply.
            message.modifiedTime = System.currentTimeMillis() + Settings.timeOffset;
            final Contact contact = message.getContact();
            final byte[] attachment = MessageCodec.encodeMessage(message, contact);
            final Packet messagePacket = new Packet(72);
            messagePacket.addText(contact.userId);
            messagePacket.addItem(attachment);
            final int sendAndAwaitReply = sendAndAwaitReply(messagePacket);
            message.sendResult = sendAndAwaitReply;
            if (sendAndAwaitReply != 0 && sendAndAwaitReply != 1) {
                message.attachment = attachment;
                storeInOutbox(message);
                return sendAndAwaitReply;
            }
            if (Settings.saveSentMessages) {
                MainController.getMessageList(3).addRecord(message);
            }
            return sendAndAwaitReply;
        } else {
            message.timestamp = System.currentTimeMillis();
            storeInOutbox(message);
            return 4;
        }
    }

    // a message sent from the outbox is stored again in its place, not added twice
    private static void storeInOutbox(final Message message) {
        if (message.id == -1) {
            MainController.getMessageList(1).addRecord(message);
        } else {
            MainController.getMessageList(1).updateRecord(message);
        }
    }

    /**
     * resets sendResult to 3, sends and waits up to idleTimeout seconds; a failed send returns 3
     * at once. Only one request can be awaited at a time, since the result field is shared, and a
     * Throwable during the wait ends it silently.
     */
    public static int sendAndAwaitReply(final Packet packet) {
        SessionManager.sendResult = 3;
        if (send(packet)) {
            synchronized (SessionManager.responseLock) {
                try {
                    // a reply that came before the wait has set sendResult already
                    if (SessionManager.sendResult == 3) SessionManager.responseLock.wait(Settings.idleTimeout * 1000);
                }
                catch (final Throwable t) {}
            }
        }
        return SessionManager.sendResult;
    }

    /**
     * notify wakes one waiting sender; called only for kind 73 replies.
     */
    private static void setSendResult(final int sendResult) {
        synchronized (SessionManager.responseLock) {
            SessionManager.sendResult = sendResult;
            SessionManager.responseLock.notify();
        }
    }

    public static void handleMessage(final Packet packet) {
        // a null packet is still answered with a kind 73 packet and reported, with no sender
        // known.
        if (packet == null) {
            connection.send(new Packet(73, 0));
            AppUtil.showMessage("Error", new StringBuffer().append("Received invalid message. Sender: ").toString());
            return;
        }
        switch (packet.kind) {
            case 19: {
                // text 0 is parsed as a long for formatShortDate, so a non-numeric value throws
                // NumberFormatException.
                AppUtil.showAlert("Info", new StringBuffer().append("Activated until ").append(AppUtil.formatShortDate(Long.parseLong(packet.getText(0)))).append(" ").toString(), MainController.instance.getUserAccountMenu());
                break;
            }
            case 22: {
                KeyExchangeHandler.getInstance().handleMessage(packet);
                // kinds 22, 24 and 34 are each answered with a kind 73 packet.
                send(new Packet(73, 0));
                break;
            }
            case 23: {
                Dispatcher.getInstance().onAck();
                break;
            }
            case 24: {
                Dispatcher.getInstance();
                Dispatcher.handleRequest(packet);
                Notifier.showAlert();
                send(new Packet(73, 0));
                break;
            }
            case 25: {
                // a single-item packet calls onAck, any other size onNack.
                if (packet.size() == 1) {
                    RequestSender.getInstance().onAck();
                    break;
                }
                RequestSender.getInstance().onNack();
                break;
            }
            case 33: {
                final String status = packet.getText(0);
                // only OK and INUSE show the activation date from text 1; other statuses are
                // ignored.
                if (status.equals("OK") || status.equals("INUSE")) {
                    AppUtil.showAlert("Info", new StringBuffer().append("Activated until ").append(AppUtil.formatShortDate(Long.parseLong(packet.getText(1)))).append(" ").toString(), MainController.instance.getUserAccountMenu());
                    break;
                }
                break;
            }
            case 34: {
                // the answer goes out before decoding, so a message that fails to decode is
                // answered too.
                send(new Packet(73));
                final byte[] payload = packet.getItem(0);
                // text 1 with the sender is optional; without it the error texts show an empty
                // sender.
                String sender = "";
                try {
                    sender = packet.getText(1);
                }
                catch (Exception ex) {
                }
                Message message = null;
                try {
                    message = MessageCodec.decodeMessage(payload);
                }
                catch (Exception ex) {
                }
                // a decodeStatus of 1 files the message in list 0 and, when addRecord returns an
                // index, selects the first row; every other outcome becomes an error entry below.
                if (message != null && message.decodeStatus == 1) {
                    if (MainController.getMessageList(0).addRecord(message) > -1) {
                        MainController.getMessageList(0).setSelectedIndex(0, true);
                    }
                    Notifier.showAlert();
                    break;
                }
                // a message that failed to decode becomes a Message(2) entry; decodeError 2 and 3
                // get their own texts, 3 naming the contact, and any other failure the generic
                // text.
                if (message == null) {
                    message = new Message(2);
                    message.createdTime = System.currentTimeMillis();
                    message.receiver = "Error";
                    message.text = new StringBuffer().append("Received invalid message. Sender: ").append(sender).toString();
                    AppUtil.showMessage("Error", new StringBuffer().append("Received invalid message. Sender: ").append(sender).toString());
                }
                else if (message.decodeError == 2) {
                    message.receiver = "Error";
                    message.text = new StringBuffer().append("Received invalid message. Unknown sender: ").append(sender).toString();
                    AppUtil.showMessage("Error", new StringBuffer().append("Received invalid message. Unknown sender: ").append(sender).toString());
                }
                else if (message.decodeError == 3) {
                    message.receiver = "Error";
                    message.text = new StringBuffer().append("Received invalid message. Decryption failed. Sender: ").append(message.getContact().name).append(" (").append(sender).append(")").toString();
                    AppUtil.showMessage("Error", new StringBuffer().append("Received invalid message. Decryption failed. Sender: ").append(message.getContact().name).append(" (").append(sender).append(")").toString());
                }
                else {
                    message.receiver = "Error";
                    message.text = new StringBuffer().append("Received invalid message. Sender: ").append(sender).toString();
                    AppUtil.showMessage("Error", new StringBuffer().append("Received invalid message. Sender: ").append(sender).toString());
                }
                if (MainController.getMessageList(0).addRecord(message) > -1) {
                    MainController.getMessageList(0).setSelectedIndex(0, true);
                }
                // failed messages vibrate for Settings.vibrateDuration instead of the Notifier
                // alert used on success.
                MainController.display.vibrate(Settings.vibrateDuration);
                break;
            }
            case 37: {
                final String result = packet.getText(0);
                // EXISTING and ERROR disconnect through disconnectByUser, so no reconnect follows;
                // OK sets loginMode to 0 and logs in with the new credentials. These branches
                // return without rescheduling the ping.
                if (result.equals("EXISTING")) {
                    AppUtil.showAlert("Info", "Username already in use.", RegisterForm.getInstance());
                    disconnectByUser();
                    return;
                }
                if (result.equals("ERROR")) {
                    AppUtil.showAlert("Info", "Error registering.", RegisterForm.getInstance());
                    disconnectByUser();
                    return;
                }
                if (result.equals("OK")) {
                    Settings.loginMode = 0;
                    Settings.saveSettings();
                    MainController.showListByIndex(0);
                    sendCredentials();
                    return;
                }
                return;
            }
            case 49: {
                // the saved loginMode 2 makes the next handshake reply send platform info instead
                // of credentials.
                Settings.loginMode = 2;
                Settings.saveSettings();
                break;
            }
            case 51: {
                // the x coordinate from verifyHandshake is passed to connection.write before the
                // login packet for the current loginMode is sent.
                final byte[] sharedKey = connection.crypto.verifyHandshake(packet.getItem(0));
                connection.write(sharedKey);
                if (Settings.loginMode == 2) {
                    sendPlatformInfo();
                    break;
                }
                sendCredentials();
                break;
            }
            case 64: {
                // returns so the ping is not scheduled a second time below.
                schedulePing();
                return;
            }
            case 66: {
                // loginMode 3 is reset to 0 and saved here, so later disconnects no longer show
                // the login failure alert.
                if (Settings.loginMode == 3) {
                    Settings.loginMode = 0;
                    Settings.saveSettings();
                    MainController.showListByIndex(0);
                }
                onOnline();
                final byte[] pending = packet.getItem(0);
                // item 1 holds the server clock as a long; a server 1000 ms ahead gives an offset
                // of 1000, which sendMessage adds to local time.
                Settings.timeOffset = new DataReader(packet.getItem(1)).readLongValue() - System.currentTimeMillis();
                // two-byte big-endian count of packets to request
                if (pending.length == 2) {
                    // bytes 0x01 0x02 give 258 kind 8 packets; the low byte is masked so it stays
                    // unsigned.
                    for (int n2 = (pending[0] << 8 | (pending[1] & 0xFF)), i = 0; i < n2; ++i) {
                        send(new Packet(8));
                    }
                }
                break;
            }
            case 73: {
                // a one-item reply with any other text leaves sendResult at 3, so the waiting
                // sender runs to its timeout.
                if (packet.size() == 1) {
                    final String reply = packet.getText(0);
                    if (reply.equals("USER OFFLINE")) {
                        setSendResult(1);
                        break;
                    }
                    if (reply.equals("USER ONLINE")) {
                        setSendResult(0);
                        break;
                    }
                    if (reply.equals("NO SUCH USER")) {
                        setSendResult(2);
                        break;
                    }
                    break;
                }
                else {
                    setSendResult(0);
                    break;
                }
            }
            case 88: {
                final String requestId = packet.getText(0);
                final String propertyName = packet.getText(1);
                // StringBuffer appends a null String as "null", so a missing property is sent as
                // "null".
                final String value = new StringBuffer().append(MainController.midlet.getAppProperty(propertyName)).append("").toString();
                final Packet reply = new Packet(89, 2);
                reply.addText(requestId);
                reply.addText(value);
                send(reply);
                break;
            }
            case 96: {
                // kinds 96 and 97 turn the user account menu on and off.
                MainController.instance.setUserAccountEnabled(true);
                break;
            }
            case 97: {
                MainController.instance.setUserAccountEnabled(false);
                break;
            }
            default:
                break;
        }
        // every kind that breaks, unknown kinds included, reschedules the keep-alive here.
        schedulePing();
    }
}
