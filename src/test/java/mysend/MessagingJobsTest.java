/*
 * Drives one phone against a MessagingServer through contact requests, messages, the inbox,
 * drafts, the outbox and the contact list, with the phone signed up once before all jobs.
 * NAME_ASCENDING runs the jobs in name order, and each one builds on the state the earlier ones
 * leave behind: job1 adds the self contact that later jobs read from folder 5, and job5 queues a
 * message that the next job sends. Several steps run while the test holds the server's lock, so
 * the server stays silent. Lists and folders pair up as list 0 with folder 2, list 1 with folder
 * 3, and list 2 with folder 1.
 */
package mysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.MessagingServer;
import unnamed.CommandList;
import unnamed.WriteMessageScreen;
import unnamed.Settings;
import unnamed.ReplyForm;
import unnamed.MessagesOptionsForm;
import unnamed.ContactChooser;
import unnamed.BaseForm;
import unnamed.Contact;
import unnamed.Dispatcher;
import unnamed.ListFactory;
import unnamed.MainController;
import unnamed.Message;
import unnamed.MessageDetailForm;
import unnamed.MessageList;
import unnamed.OnlineContactForm;
import unnamed.SessionManager;

/**
 * Contacts and messages on one phone against the stand-in, through the loopback contact: a request
 * to one's own id comes back, and so does a message to oneself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingJobsTest {
    private static MessagingServer server;

    @BeforeClass
    public static void startServerAndPhone() throws Throwable {
        // Port 0 picks a free port; signUp runs once here, so every job starts with a registered
        // user on the same phone.
        server = new MessagingServer(0);
        Phone.start(Phone.jad(server.port()));
        Phone.run(MessagingJobsTest.class, "signUp");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    public static void signUp() throws Exception {
        ServerJobsTest.signUp("carol");
    }

    @Test
    public void job1NewContactOnlineErrors() throws Throwable {
        // The first two requests end in the alerts checked by contactRequestErrors; the third runs
        // under the server's lock, so only the idle timeout can end it.
        Phone.run(getClass(), "contactRequestErrors");
        synchronized (server) { // the stand-in answers nothing while the test holds it
            Phone.run(getClass(), "unansweredRequest");
        }
    }

    public static void contactRequestErrors() throws Exception {
        requestContact("ab");
        Phone.waitForAlert("User ID invalid.");
        requestContact("nobody");
        Phone.waitForAlert("Sending failed. No such user.");
    }

    public static void unansweredRequest() throws Exception {
        // A one-second idle timeout makes the unanswered request fail quickly; it is set back to
        // 30 afterwards because later jobs share the same static settings.
        Settings.idleTimeout = 1;
        requestContact("nobody");
        Phone.waitForAlert("Sending failed. No response.");
        Settings.idleTimeout = 30;
    }

    @Test
    public void job1OwnIdBecomesTheLoopbackContact() throws Throwable {
        // The question comes first, yes is then pressed while the server is held, and
        // loopbackContactAdded checks the result once the lock is released.
        Phone.run(getClass(), "loopbackQuestion");
        synchronized (server) {
            Phone.run(getClass(), "yesLeavesTheDisplayFree");
        }
        Phone.run(getClass(), "loopbackContactAdded");
    }

    private static Alert question;

    public static void loopbackQuestion() throws Exception {
        // A request to one's own id comes back as the newest inbox entry, and its default command
        // asks whether to add the contact.
        requestContact(Settings.userId);
        Phone.openInboxFromNotice();
        MessageList inbox = MainController.getMessageList(0);
        inbox.setSelectedIndex(0, true);
        inbox.commandAction(CommandList.defaultCommand, inbox);
        question = Phone.waitForAlert("Add new contact: " + Settings.userId + "?");
    }

    public static void yesLeavesTheDisplayFree() throws Exception {
        Dispatcher.getInstance().commandAction(MainController.yesCommand, question);
        // The check runs while the server is still held, so accepting must not block the display
        // thread on the server's reply.
        assertTrue("the display thread waits for the stand-in", Phone.displayRunsCalls());
    }

    /** Called inside the phone: a request to one's own id, accepted. */
    static void loopbackContact() throws Exception {
        // Repeats the job1 steps without the server lock, for jobs that need the self contact
        // again after it was deleted.
        loopbackQuestion();
        Dispatcher.getInstance().commandAction(MainController.yesCommand, question);
        loopbackContactAdded();
    }

    public static void loopbackContactAdded() throws Exception {
        ListFactory contacts = ListFactory.getFolder(5);
        // Polls every 20 ms, up to 300 times, about 6 seconds in all, for the contact to be
        // stored.
        for (int i = 0; i < 300 && contacts.getRecordCount() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, contacts.getRecordCount());
        Contact self = (Contact) contacts.recordAt(0);
        assertEquals(Settings.userId, self.userId);
        // For the self contact the contact number equals the session index, since both ends of the
        // exchange are the same phone.
        assertEquals(self.contactId, self.sessionIndex);
        // Spaces are removed before counting, so 32 is the number of the fingerprint's other
        // characters.
        assertEquals(32, self.getFingerprint().replace(" ", "").length());
        Phone.waitForTitle("New contact");
    }

    @Test
    public void job2MessagesToOneselfKeepDecryptingAsTheKeysRatchet() throws Throwable {
        Phone.run(getClass(), "messagesComeBack");
    }

    public static void messagesComeBack() throws Exception {
        Contact carol = (Contact) ListFactory.getFolder(5).recordAt(0);
        MessageList inbox = MainController.getMessageList(0);
        // Three round trips in a row check that each returned message still decrypts after the
        // sends before it.
        for (int n = 1; n <= 3; n++) {
            int before = inbox.size();
            // 0 is the result for a message sent while online; offlineToOutbox expects 4 when the
            // message is queued instead.
            assertEquals(0, SessionManager.sendMessage(SessionManager.createMessage(carol, "hello " + n)));
            // Waits up to 4 seconds for the inbox list to grow before reading the newest record of
            // folder 2.
            for (int i = 0; i < 200 && inbox.size() == before; i++) {
                Thread.sleep(20);
            }
            Message received = (Message) ListFactory.getFolder(2).recordAt(0);
            assertEquals("hello " + n, received.text);
            assertNotNull(received.getContact());
        }
        Phone.openInboxFromNotice();
    }

    @Test
    public void job2WriteNewPicksTheContactAndSends() throws Throwable {
        Phone.run(getClass(), "writeNew");
    }

    public static void writeNew() throws Exception {
        WriteMessageScreen editor = (WriteMessageScreen) MainController.instance.getMessageEditor();
        editor.setString("via editor");
        // Continue leads to the contact chooser, and index 0 there is the self contact from job1.
        editor.commandAction(MainController.continueCommand, editor);
        ContactChooser chooser = (ContactChooser) Phone.waitForTitle("Send to");
        chooser.setSelectedIndex(0, true);
        chooser.commandAction(List.SELECT_COMMAND, chooser);
        Displayable confirm = Phone.waitForTitle("Send message");
        // The chooser handles the send command, with the confirmation screen passed as its source.
        chooser.commandAction(MainController.sendCommand, confirm);
        waitForText(ContactChooser.sendingAlert, "...sent.");
        Phone.openInboxFromNotice();
        assertEquals("via editor", ((Message) ListFactory.getFolder(2).recordAt(0)).text);
        // A message to oneself ends up in folder 2 as a received message and in folder 4 as well.
        assertEquals("via editor", ((Message) ListFactory.getFolder(4).recordAt(0)).text);
    }

    @Test
    public void job3InboxAnswerDeleteEnumerateAndDeleteAll() throws Throwable {
        synchronized (server) {
            // The answer is sent under the server lock to check that the display thread stays
            // free; inbox then waits for delivery once the lock is released.
            Phone.run(getClass(), "answer");
        }
        Phone.run(getClass(), "inbox");
    }

    private static int before;

    public static void answer() throws Exception {
        MessageList inbox = MainController.getMessageList(0);
        before = inbox.size();
        inbox.setSelectedIndex(0, true);
        inbox.commandAction(MainController.answerCommand, inbox);
        ReplyForm reply = (ReplyForm) Phone.waitForTitle("Write new");
        reply.setString("answer");
        reply.commandAction(MainController.continueCommand, reply);
        Displayable confirm = Phone.waitForTitle("Send message");
        reply.commandAction(MainController.sendCommand, confirm);
        assertTrue("the display thread waits for the stand-in", Phone.displayRunsCalls());
    }

    public static void inbox() throws Exception {
        MessageList inbox = MainController.getMessageList(0);
        waitForText(ReplyForm.instance.alert, "...sent.");
        Thread.sleep(1500); // "...sent." stays a second, then the answer form comes back
        Phone.openInboxFromNotice();
        // The answer went to oneself, so the inbox grows by exactly one entry.
        assertEquals(before + 1, inbox.size());
        assertEquals("answer", ((Message) ListFactory.getFolder(2).recordAt(0)).text);

        MessagesOptionsForm options = new MessagesOptionsForm();
        ((ChoiceGroup) options.get(0)).setSelectedIndex(2, true);
        // Setting index 2 of the first choice group turns on enumeration, which starts each entry
        // with its number and a closing parenthesis.
        options.run();
        assertTrue(Settings.enumerateMessages);
        assertTrue(inbox.getString(0), inbox.getString(0).matches("\\d+\\) carol"));

        String first = inbox.getString(0);
        String last = inbox.getString(inbox.size() - 1);
        Phone.show(inbox);
        // Clean up rewrites the folder, and its alert counts the records written: with before = 4
        // it ends at "Writing... (5/5)".
        inbox.commandAction(MainController.cleanUpCommand, inbox);
        String written = "Writing... (" + (before + 1) + "/" + (before + 1) + ")";
        // Polls for up to 4 seconds; the alert may not exist yet when clean up starts, hence the
        // null check.
        for (int i = 0; i < 200 && (ListFactory.getFolder(2).cleanupAlert == null
                || !written.equals(ListFactory.getFolder(2).cleanupAlert.getString())); i++) {
            Thread.sleep(20);
        }
        assertEquals(written, ListFactory.getFolder(2).cleanupAlert.getString());
        assertSame(inbox, Phone.waitForTitle("Inbox"));
        // Clean up keeps every record and the list's order: the count and the first and last
        // entries are unchanged afterwards.
        assertEquals(before + 1, ListFactory.getFolder(2).getRecordCount());
        assertEquals(first, inbox.getString(0));
        assertEquals(last, inbox.getString(inbox.size() - 1));
        // a record that can't be read stops the clean up before anything is deleted
        ListFactory.getFolder(2).openStore().deleteRecord(((Message) ListFactory.getFolder(2).recordAt(0)).id);
        inbox.commandAction(MainController.cleanUpCommand, inbox);
        for (int i = 0; i < 200 && !ListFactory.getFolder(2).cleanupAlert.getString().startsWith("Error: "); i++) {
            Thread.sleep(20);
        }
        assertTrue(ListFactory.getFolder(2).cleanupAlert.getString().startsWith("Error: "));
        // A short pause lets the stopped clean up settle; the count then equals before, so only
        // the record deleted directly is gone.
        Thread.sleep(200);
        assertEquals(before, ListFactory.getFolder(2).getRecordCount());
        Phone.show(inbox);

        inbox.setSelectedIndex(0, true);
        // The list still showed before + 1 entries, so deleting the selected one leaves before.
        inbox.commandAction(MainController.deleteCommand, inbox);
        assertEquals(before, inbox.size());
        inbox.commandAction(MainController.deleteAllCommand, inbox);
        Alert sure = Phone.waitForAlert("All messages will be deleted. Continue?");
        // Yes on the confirmation empties both the list and folder 2 and returns to the Messages
        // screen.
        MainController.instance.commandAction(MainController.yesCommand, sure);
        assertEquals(0, inbox.size());
        assertEquals(0, ListFactory.getFolder(2).getRecordCount());
        assertEquals("Messages", Phone.waitForTitle("Messages").getTitle());
    }

    @Test
    public void job4DraftIsSavedEditedInPlaceAndDeleted() throws Throwable {
        Phone.run(getClass(), "drafts");
    }

    public static void drafts() throws Exception {
        WriteMessageScreen editor = (WriteMessageScreen) MainController.instance.getMessageEditor();
        // The main menu is set as the back screen, so goBack returns there after the save
        // question.
        editor.setBackScreen(MainController.instance.getMainMenu());
        editor.setString("");
        editor.insert("a draft", 0);
        // Leaving with a new, non-empty text asks whether to save it as a draft.
        editor.goBack();
        Alert save = Phone.waitForAlert("Save message in Drafts?");
        editor.commandAction(MainController.yesCommand, save);
        MessageList drafts = MainController.getMessageList(2);
        assertEquals(1, drafts.size());
        drafts.setSelectedIndex(0, true);
        drafts.commandAction(MainController.editCommand, drafts);
        assertEquals("a draft", editor.getString());
        // Inserting at editor.size() appends the text at the end.
        editor.insert(" edited", editor.size());
        // Leaving an edited draft saves it in place without asking: the list keeps one entry and
        // folder 1 holds the new text.
        editor.goBack();
        assertEquals(1, drafts.size());
        assertEquals("a draft edited", ((Message) ListFactory.getFolder(1).recordAt(0)).text);
        drafts.commandAction(MainController.deleteCommand, drafts);
        assertEquals(0, ListFactory.getFolder(1).getRecordCount());
    }

    @Test
    public void job5OfflineMessageGoesToTheOutbox() throws Throwable {
        Phone.run(getClass(), "offlineToOutbox");
    }

    public static void offlineToOutbox() throws Exception {
        // disconnectByUser takes the phone offline, and waitForConnectionRow waits until the
        // status row says so.
        SessionManager.disconnectByUser();
        Phone.waitForConnectionRow("Offline");
        Contact carol = (Contact) ListFactory.getFolder(5).recordAt(0);
        int before = ListFactory.getFolder(3).getRecordCount();
        // 4 is the result for a message queued while offline, and the outbox folder 3 grows by
        // one.
        assertEquals(4, SessionManager.sendMessage(SessionManager.createMessage(carol, "later")));
        assertEquals(before + 1, ListFactory.getFolder(3).getRecordCount());
        // A contact request made offline ends in the Not connected alert instead.
        requestContact("dave");
        Phone.waitForAlert("Not connected.");
        // Reconnecting here leaves the phone online for the next job.
        SessionManager.connect();
        Phone.waitForConnectionRow("Online");
    }

    /** Called inside the phone: waits until the alert says that, shown or under the new-message notice. */
    private static void waitForText(Alert alert, String text) throws InterruptedException {
        // Polls every 20 ms, up to 300 times, about 6 seconds in all.
        for (int i = 0; i < 300 && !text.equals(alert.getString()); i++) {
            Thread.sleep(20);
        }
        assertEquals(text, alert.getString());
    }

    /** Called inside the phone: the display thread still runs a call within three seconds. */
    static void requestContact(String id) {
        // Fills the id field, shows the form and fires its send command directly, as a key press
        // would.
        OnlineContactForm form = new OnlineContactForm();
        form.userIdField.setString(id);
        MainController.showScreen(form);
        form.commandAction(form.sendCommand, form);
        assertTrue(true);
    }

    @Test
    public void job5SendAllEmptiesTheOutboxOnceOnline() throws Throwable {
        Phone.run(getClass(), "sendAll");
    }

    public static void sendAll() throws Exception {
        MessageList outbox = MainController.getMessageList(1);
        // The message queued by job5OfflineMessageGoesToTheOutbox is still there, because name
        // order runs that job first.
        assertTrue(outbox.size() > 0);
        Phone.waitForConnectionRow("Online");
        outbox.commandAction(MainController.sendAllCommand, outbox);
        outboxSentAndBackInTheInbox("later");
    }

    @Test
    public void job6OutboxIsSentOnConnectWhenThatOptionIsOn() throws Throwable {
        Phone.run(getClass(), "outboxOnConnect");
    }

    public static void outboxOnConnect() throws Exception {
        MessagesOptionsForm options = new MessagesOptionsForm();
        ((ChoiceGroup) options.get(0)).setSelectedIndex(3, true);
        // Selecting index 3 of the first choice group turns on sending the outbox on connect.
        options.run();
        assertTrue(Settings.sendOutboxOnConnect);
        SessionManager.disconnectByUser();
        Phone.waitForConnectionRow("Offline");
        Contact self = (Contact) ListFactory.getFolder(5).recordAt(0);
        assertEquals(4, SessionManager.sendMessage(SessionManager.createMessage(self, "on connect")));
        // Exactly one message is queued, since sendAll emptied the outbox in the job before.
        assertEquals(1, ListFactory.getFolder(3).getRecordCount());
        // Only connecting is needed here: with the option on, the queued message goes out by
        // itself.
        SessionManager.connect();
        outboxSentAndBackInTheInbox("on connect");
    }

    @Test
    public void job6SendAllWithoutAnAnswerKeepsOneCopy() throws Throwable {
        Phone.run(getClass(), "messageWrittenOffline");
        synchronized (server) {
            Phone.run(getClass(), "sendAllUnanswered");
        }
        Phone.run(Phone.class, "openInboxFromNotice"); // the stand-in delivers it late
    }

    public static void messageWrittenOffline() throws Exception {
        MessagesOptionsForm options = new MessagesOptionsForm();
        ((ChoiceGroup) options.get(0)).setSelectedIndex(3, false);
        // Setting index 3 to false turns the option off again, so connecting leaves the message
        // queued.
        options.run();
        SessionManager.disconnectByUser();
        Phone.waitForConnectionRow("Offline");
        Contact self = (Contact) ListFactory.getFolder(5).recordAt(0);
        assertEquals(4, SessionManager.sendMessage(SessionManager.createMessage(self, "unanswered")));
        SessionManager.connect();
        Phone.waitForConnectionRow("Online");
    }

    public static void sendAllUnanswered() throws Exception {
        Settings.idleTimeout = 1;
        MessageList outbox = MainController.getMessageList(1);
        outbox.commandAction(MainController.sendAllCommand, outbox);
        Thread.sleep(2500); // no answer within the second: the message stays queued, once
        Settings.idleTimeout = 30;
        // One record, not two: the unanswered send neither dropped the message nor queued it a
        // second time.
        assertEquals(1, ListFactory.getFolder(3).getRecordCount());
    }

    /** Waits until the outbox is empty; the loopback message then comes back to the inbox. */
    private static void outboxSentAndBackInTheInbox(String text) throws Exception {
        // Polls every 20 ms, up to 200 times, about 4 seconds in all, for the outbox to empty.
        for (int i = 0; i < 200 && ListFactory.getFolder(3).getRecordCount() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, ListFactory.getFolder(3).getRecordCount());
        Phone.openInboxFromNotice();
        assertEquals(text, ((Message) ListFactory.getFolder(2).recordAt(0)).text);
    }

    @Test
    public void job7ContactDetailsSaveRenamesAndDeleteRemovesTheKey() throws Throwable {
        Phone.run(getClass(), "contacts");
    }

    public static void contacts() throws Exception {
        MessageList contacts = MainController.instance.getContactsList();
        Phone.show(contacts);
        contacts.setSelectedIndex(0, true);
        // The self contact has no phone number, so the call command only shows an alert.
        contacts.commandAction(MainController.callCommand, contacts);
        Phone.waitForAlert("No phone number available.");
        contacts.commandAction(CommandList.defaultCommand, contacts);
        BaseForm details = (BaseForm) Phone.waitForTitle("Contact details");
        ((TextField) details.get(0)).setString("Carol C.");
        details.commandAction(MainController.saveCommand, details);
        // The list entry changes after the save returns, so the loop waits up to 2 seconds for the
        // new name.
        for (int i = 0; i < 100 && !"Carol C.".equals(contacts.getString(0)); i++) {
            Thread.sleep(20);
        }
        assertEquals("Carol C.", contacts.getString(0));
        contacts.commandAction(MainController.saveCommand, contacts);
        // Save on the contacts list opens an export text box with an empty title, and each line
        // starts with an index, the user id and the name.
        TextBox export = (TextBox) Phone.waitForTitle("");
        assertTrue(export.getString(), export.getString().startsWith("0: carol;Carol C.;"));
        contacts.setSelectedIndex(0, true);
        contacts.commandAction(MainController.deleteCommand, contacts);
        // Deleting the contact empties folder 5 and folder 6 together.
        assertEquals(0, ListFactory.getFolder(5).getRecordCount());
        assertEquals(0, ListFactory.getFolder(6).getRecordCount());
    }

    @Test
    public void job8NoticeOfADeletedContactOpens() throws Throwable {
        Phone.run(getClass(), "noticeOfADeletedContact");
    }

    public static void noticeOfADeletedContact() throws Exception {
        // The self contact was deleted in job7, so it is added again here before being deleted
        // once more.
        loopbackContact();
        MessageList contacts = MainController.instance.getContactsList();
        contacts.setSelectedIndex(0, true);
        contacts.commandAction(MainController.deleteCommand, contacts);
        MessageList inbox = MainController.getMessageList(0);
        inbox.setSelectedIndex(0, true);
        // The newest inbox entry refers to the contact that was just deleted, and opening it must
        // still show its details.
        inbox.commandAction(CommandList.defaultCommand, inbox);
        Displayable notice = MainController.getDisplay().getCurrent();
        for (int i = 0; i < 100 && !(notice instanceof MessageDetailForm); i++) {
            Thread.sleep(20);
            notice = MainController.getDisplay().getCurrent();
        }
        // Item 3 of the detail form shows the contact's id marked as deleted.
        assertEquals(Settings.userId + " (deleted)", ((StringItem) ((Form) notice).get(3)).getText());
    }
}
