/*
 * Sends a new-contact request for a user id and waits for the server's answer. start stores the id
 * and the form and queues run on the task queue. run picks an unused contact id, builds a
 * handshake, keeps an outbox record with the nonce and sends packet 24. It then waits for onAck or
 * onNack from another thread, or for the idle timeout. The outcome decides whether the outbox
 * record stays and which screen comes next.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

public final class RequestSender implements Runnable {
    /**
     * 0 means no answer yet, 1 an ack, and 2 a nack meaning no such user.
     */
    private int answer;
    private OnlineContactForm form;
    public Alert currentAlert;
    private boolean success = false;
    public String requestPayload = null;

    private static RequestSender instance;

    public static RequestSender getInstance() {
        if (instance == null) {
            instance = new RequestSender();
        }
        return instance;
    }

    public final void start(String payload, OnlineContactForm form) {
        this.form = form;
        this.requestPayload = payload;
        MainController.queueTask(this);
    }

    public final void run() {
        success = false;
        answer = 0;
        // Read once, so the rest of run uses one payload even if start is called again meanwhile.
        final String payload = this.requestPayload;
        int id;
        // Draws random ids until no stored contact uses one.
        while (ContactStore.findContact(id = SeededRandom.getInstance().nextInt()) != null) {
        }
        Displayable current = MainController.getCurrentScreen();
        if (current instanceof Alert) {
            currentAlert = (Alert) current;
            currentAlert.setString("Generating key...");
        } else {
            currentAlert = new Alert("Info", "Generating key...", null, null);
        }
        currentAlert.setTimeout(Integer.MAX_VALUE);
        MainController.showScreen(currentAlert);
        SessionCipher cipher = new SessionCipher();
        byte[] handshake = cipher.buildHandshake();
        byte[] secret = cipher.nonce;
        Packet pkt = new Packet(24);
        pkt.addText(payload);
        pkt.addItem(handshake);
        pkt.addText(new StringBuffer().append(id).append("").toString());
        pkt.addText(Settings.userId);
        ListFactory outbox = ListFactory.getFolder(7);
        StoredRecord[] existing = outbox.loadAll();
        int i;
        TextMessage record;
        // Any outbox record with the same id is removed, so the new record is the only one under
        // that id.
        for (i = 0; i < existing.length; i++) {
            record = (TextMessage) existing[i];
            if (record.timestamp == id) {
                outbox.removeItem(record);
            }
        }
        record = new TextMessage(payload, secret, handshake, id);
        outbox.addRecord(record);
        // When not connected the outbox record is kept and nothing is sent.
        if (SessionManager.isDisconnected()) {
            currentAlert.setString("Not connected.");
            currentAlert.setTimeout(Alert.FOREVER);
            MainController.showAlertOver(currentAlert,
                    MainController.instance.getContactsMenu());
            return;
        }
        currentAlert.setString("Sending request...");
        boolean sent = SessionManager.send(pkt);
        if (sent) {
            synchronized (this) {
                try {
                    // idleTimeout is in seconds. An answer that came before the wait has set it.
                    if (answer == 0) wait(Settings.idleTimeout * 1000);
                } catch (InterruptedException e) {
                }
            }
            // success is true only after onAck; answer 2 without success means onNack arrived.
            if (success) {
                currentAlert.setString("...sent.");
                try {
                    // Keeps "...sent." visible for one second before switching screens.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                MainController.showScreen(MainController.instance.getContactsMenu());
            } else if (answer == 2) {
                // The record is removed only on a nack; after no response it stays in the outbox.
                outbox.removeItem(record);
                // This alert returns to the form so the id can be corrected.
                AppUtil.showAlert("Error", "Sending failed. No such user.", form);
            } else {
                AppUtil.showAlert("Info", "Sending failed. No response.", MainController.instance.getContactsMenu());
            }
        } else {
            AppUtil.showAlert("Info", "Sending failed.", MainController.instance.getContactsMenu());
        }
    }

    public final void onAck() {
        synchronized (this) {
            success = true;
            answer = 1;
            notify();
        }
    }

    public final void onNack() {
        synchronized (this) {
            success = false;
            answer = 2;
            notify();
        }
    }
}
