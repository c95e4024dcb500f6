package mysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.MessagingServer;
import unnamed.CommandList;
import unnamed.Contact;
import unnamed.Dispatcher;
import unnamed.ListFactory;
import unnamed.MainController;
import unnamed.Message;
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
        server = new MessagingServer(0);
        Phone.start(Phone.jad(server.port()));
        Phone.run(MessagingJobsTest.class, "signUp");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    public static void signUp() throws Exception {
        ServerJobsTest.connectionTest();
        ServerJobsTest.tryRegister(true, "carol", "secret1", "secret1");
        Phone.waitForConnectionRow("Online");
    }

    @Test
    public void job1NewContactOnlineErrors() throws Throwable {
        Phone.run(getClass(), "contactRequestErrors");
    }

    public static void contactRequestErrors() throws Exception {
        requestContact("ab");
        Phone.waitForAlert("User ID invalid.");
        requestContact("nobody");
        Phone.waitForAlert("Sending failed. No such user.");
    }

    @Test
    public void job1OwnIdBecomesTheLoopbackContact() throws Throwable {
        Phone.run(getClass(), "loopbackContact");
    }

    public static void loopbackContact() throws Exception {
        requestContact("carol");
        Phone.openInboxFromNotice(1);
        MessageList inbox = MainController.getMessageList(0);
        inbox.setSelectedIndex(0, true);
        inbox.commandAction(CommandList.defaultCommand, inbox);
        Alert question = Phone.waitForAlert("Add new contact: carol?");
        Dispatcher.getInstance().commandAction(MainController.yesCommand, question);
        ListFactory contacts = ListFactory.getFolder(5);
        for (int i = 0; i < 300 && contacts.getRecordCount() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, contacts.getRecordCount());
        Contact carol = (Contact) contacts.backupRecord(0);
        assertEquals("carol", carol.userId);
        assertEquals(carol.contactId, carol.sessionIndex);
        assertEquals(32, carol.getFingerprint().replace(" ", "").length());
    }

    @Test
    public void job2MessagesToOneselfKeepDecryptingAsTheKeysRatchet() throws Throwable {
        Phone.run(getClass(), "messagesComeBack");
    }

    public static void messagesComeBack() throws Exception {
        Contact carol = (Contact) ListFactory.getFolder(5).backupRecord(0);
        MessageList inbox = MainController.getMessageList(0);
        for (int n = 1; n <= 3; n++) {
            int before = inbox.size();
            assertEquals(0, SessionManager.sendMessage(SessionManager.createMessage(carol, "hello " + n)));
            for (int i = 0; i < 200 && inbox.size() == before; i++) {
                Thread.sleep(20);
            }
            Message received = (Message) ListFactory.getFolder(2).backupRecord(0);
            assertEquals("hello " + n, received.text);
            assertNotNull(received.getContact());
        }
    }

    @Test
    public void job5OfflineMessageGoesToTheOutbox() throws Throwable {
        Phone.run(getClass(), "offlineToOutbox");
    }

    public static void offlineToOutbox() throws Exception {
        SessionManager.disconnectByUser();
        Phone.waitForConnectionRow("Offline");
        Contact carol = (Contact) ListFactory.getFolder(5).backupRecord(0);
        int before = ListFactory.getFolder(3).getRecordCount();
        assertEquals(4, SessionManager.sendMessage(SessionManager.createMessage(carol, "later")));
        assertEquals(before + 1, ListFactory.getFolder(3).getRecordCount());
        requestContact("dave");
        Phone.waitForAlert("Not connected.");
        SessionManager.connect();
        Phone.waitForConnectionRow("Online");
    }

    static void requestContact(String id) {
        OnlineContactForm form = new OnlineContactForm();
        form.userIdField.setString(id);
        MainController.showScreen(form);
        form.commandAction(form.sendCommand, form);
        assertTrue(true);
    }
}
