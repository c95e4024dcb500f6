/*
 * Handles an incoming contact request. handleRequest first stores the request packet in message
 * list 0; later, start reads its fields and runs the exchange on the task queue in two steps. Step
 * 0 asks the user through an alert with Yes and No. Yes sets step 1 and queues the object again,
 * and step 1 derives two keys from a handshake, sends the reply and waits for onAck from another
 * thread. The singleton is dropped after a success, so the next request gets a fresh instance.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class Dispatcher implements Runnable, CommandListener {
    public byte[] key;
    public String contactId;
    public int contactNumber;
    public String localId;
    private Message pendingMessage;
    private Alert statusAlert;
    /**
     * Set by onAck and read by addContact, both under this object's lock.
     */
    private boolean ackReceived;
    /**
     * 0 means the user has not yet confirmed; 1 means the next run call performs the key exchange.
     */
    private int step = 0;

    private static Dispatcher instance;

    public static Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    /**
     * Stores the request in message list 0 as a message with flags 102 and the whole packet as
     * attachment, so it can be handled later.
     */
    public static void handleRequest(Packet packet) {
        Message msg = new Message();
        msg.flags = 102;
        msg.attachment = packet.serialize();
        msg.receiver = packet.getText(3);
        MessageList store = MainController.getMessageList(0);
        store.addRecord(msg);
    }

    public final void start(Packet packet, Message msg) {
        this.localId = packet.getText(0);
        this.key = packet.getItem(1);
        // Text 2 must be a decimal number; otherwise parseInt throws and nothing is queued.
        this.contactNumber = Integer.parseInt(packet.getText(2));
        this.contactId = packet.getText(3);
        this.pendingMessage = msg;
        this.step = 0;
        MainController.queueTask(this);
    }

    public final void run() {
        if (step == 0) {
            Displayable current = MainController.getCurrentScreen();
            // An alert already on screen is reused, so the question replaces its message instead
            // of stacking a new screen.
            if (current instanceof Alert) {
                statusAlert = (Alert) current;
            } else {
                statusAlert = new Alert(null);
            }
            statusAlert.setTitle("Info");
            statusAlert.setString(new StringBuffer().append(
                    "Add new contact: ").append(
                    this.contactId).append("?").toString());
            statusAlert.addCommand(MainController.yesCommand);
            statusAlert.addCommand(MainController.noCommand);
            statusAlert.setCommandListener(this);
            MainController.showScreen(statusAlert);
            // Stops here until the user answers; the next pass is queued from commandAction.
            return;
        }
        if (step == 1) {
            addContact();
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == MainController.yesCommand) {
            // d is the alert that received the command, so it becomes the status alert from here
            // on.
            statusAlert = (Alert) d;
            statusAlert.removeCommand(MainController.yesCommand);
            statusAlert.removeCommand(MainController.noCommand);
            if (SessionManager.isDisconnected()) {
                statusAlert.setTitle("Error");
                statusAlert.setString("Not connected.");
                statusAlert.setTimeout(Alert.FOREVER);
                MainController.showAlertOver(statusAlert,
                        MainController.instance.getMainMenu());
            } else {
                // Integer.MAX_VALUE milliseconds is about 24.8 days, so the alert stays up while
                // the key exchange runs.
                statusAlert.setTimeout(Integer.MAX_VALUE);
                statusAlert.setString("Calculating key...");
                MainController.showScreen(statusAlert);
                step = 1;
                // Runs this again through the task queue, now at step 1, so the UI thread does not
                // wait for the answer.
                MainController.queueTask(this);
            }
        } else {
            // Any command other than Yes declines and returns to message list 0; the stored
            // request message is left unchanged.
            MainController.showListByIndex(0);
        }
    }

    private boolean addContact() {
        HashDigest digest = new HashDigest();
        SeededRandom rnd = SeededRandom.getInstance();
        ackReceived = false;
        SessionCipher cipher = new SessionCipher();
        // The shared secret comes from the peer key carried in the request, and its digest is the
        // base for both contact keys.
        byte[] handshake = cipher.buildHandshake();
        byte[] shared = cipher.verifyHandshake(this.key);
        digest.update(shared);
        byte[] derivedKey = digest.getDigestBytes();
        int nextId;
        // Draws random ids until one maps to no stored contact; each free candidate also makes
        // ContactStore rebuild its index before it returns null.
        while (ContactStore.findContact(nextId = rnd.nextInt()) != null) {
        }
        // When the local id equals the contact id, the number sent in the request is used instead
        // of the random id.
        if (localId.equals(contactId)) {
            nextId = contactNumber;
        }
        digest.updateString(contactId);
        digest.update(derivedKey);
        byte[] k1 = digest.getDigestBytes();
        digest.updateString(localId);
        digest.update(derivedKey);
        byte[] k2 = digest.getDigestBytes();
        // Reply fields in order: contact id, own handshake, chosen id, local id, contact number.
        Packet pkt = new Packet(22);
        pkt.addText(contactId);
        pkt.addItem(handshake);
        pkt.addText(new StringBuffer().append("").append(nextId).toString());
        pkt.addText(localId);
        pkt.addText(new StringBuffer().append("").append(contactNumber).toString());
        statusAlert.setString("Sending response...");
        boolean sent = SessionManager.send(pkt);
        if (sent) {
            synchronized (this) {
                try {
                    // The flag is checked under the lock before waiting, so an ack that arrives
                    // right after send is not missed; otherwise the wait ends on notify or after
                    // 20 seconds.
                    if (!ackReceived) wait(20000);
                } catch (InterruptedException e) {
                }
            }
            if (ackReceived) {
                statusAlert.setString("Adding new contact...");
                // storeContact returns a record id, which is read back to select the new entry in
                // the contacts list and to link it to the pending message.
                int contactId = MainController.storeContact(
                        this.contactId, this.contactNumber, nextId,
                        this.contactId, k1, k2);
                ListFactory store = ListFactory.getFolder(5);
                Contact contact = (Contact) store.readRecord(contactId);
                int idx = store.positionOf(contact.id);
                if (idx >= 0) {
                    MainController.instance.getContactsList().setSelectedIndex(idx, true);
                }
                if (pendingMessage != null) {
                    // The stored request becomes a message with flags 119. Its attachment is
                    // dropped, it is tied to the new contact and it gets the current time.
                    pendingMessage.flags = 119;
                    pendingMessage.attachment = null;
                    pendingMessage.setContact(contact);
                    pendingMessage.createdTime = System.currentTimeMillis();
                    MessageList inbox = MainController.getMessageList(0);
                    inbox.updateRecord(pendingMessage);
                }
                MainController.showScreen(new ContactEditor(contact, true));
                MainController.display.vibrate(200);
                PersistentStore.copyScratch(k1);
                PersistentStore.copyScratch(k2);
                PersistentStore.copyScratch(cipher.nonce);
                pendingMessage = null;
                // Clearing the singleton makes the next getInstance start with empty fields.
                instance = null;
                return true;
            } else {
                statusAlert.setTitle("Error");
                statusAlert.setString("Sending failed: No response.");
                statusAlert.setTimeout(Alert.FOREVER);
                // Later commands on this alert no longer reach this object.
                statusAlert.setCommandListener(null);
                MainController.showListByIndex(1);
                return false;
            }
        } else {
            statusAlert.setTitle("Error");
            statusAlert.setString("Sending failed.");
            statusAlert.setTimeout(Alert.FOREVER);
            statusAlert.setCommandListener(null);
            MainController.showListByIndex(1);
            return false;
        }
    }

    /**
     * Called from another thread when the peer acknowledges; notify wakes addContact if it is
     * waiting.
     */
    public final void onAck() {
        synchronized (this) {
            ackReceived = true;
            notify();
        }
    }
}
