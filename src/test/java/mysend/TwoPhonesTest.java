/*
 * Drives two phones through contact requests and messaging against a MessagingServer started in
 * this JVM on a free port. Anna's steps run here through Phone.run and bob's in a second process
 * through Phone.runSecond. Each step passes its answer back in the "result" system property. The
 * tests run in name order because job1 creates the single contact on each phone that onlyContact
 * demands in both job2 tests, and because the offline test follows the two message rounds.
 */
package mysend;

import static org.junit.Assert.assertEquals;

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
import unnamed.SessionManager;

/** Contacts and messages between anna (this JVM) and bob (a second phone), on one stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPhonesTest {
    private static MessagingServer server;
    private static Process bob;

    @BeforeClass
    public static void startServerAndPhones() throws Throwable {
        // Port 0 lets the system choose a free port; port() reads it back so the jad can point
        // both phones at it.
        server = new MessagingServer(0);
        String jad = Phone.jad(server.port());
        bob = Phone.startSecond(TwoPhonesTest.class, jad);
        Phone.start(jad);
        Phone.run(TwoPhonesTest.class, "annaSignsUp");
        Phone.runSecond(bob, "bobSignsUp");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Bob's process is destroyed before the listener and its clients are closed.
        bob.destroy();
        server.close();
    }

    public static void annaSignsUp() throws Exception {
        ServerJobsTest.signUp("anna");
    }

    public static void bobSignsUp() throws Exception {
        ServerJobsTest.signUp("bob");
    }

    @Test
    public void job1ContactRequestOnlineGivesBothPhonesTheContact() throws Throwable {
        Phone.run(getClass(), "annaAsksBob");
        // The string runSecond returns is compared with the fingerprint anna later stores under
        // "result", so both phones must end up with matching values.
        String bobsChecksum = Phone.runSecond(bob, "bobAcceptsAnna");
        Phone.run(getClass(), "annaHasBob");
        assertEquals(bobsChecksum, System.getProperty("result"));
    }

    public static void annaAsksBob() throws Exception {
        MessagingJobsTest.requestContact("bob");
        Phone.waitForAlert("...sent.");
    }

    public static void bobAcceptsAnna() throws Exception {
        Phone.openInboxFromNotice();
        MessageList inbox = MainController.getMessageList(0);
        // Selecting the first inbox entry and firing the default command on it raises the
        // add-contact question, which is then answered yes.
        inbox.setSelectedIndex(0, true);
        inbox.commandAction(CommandList.defaultCommand, inbox);
        Alert question = Phone.waitForAlert("Add new contact: anna?");
        Dispatcher.getInstance().commandAction(MainController.yesCommand, question);
        Phone.waitForTitle("New contact");
        System.setProperty("result", onlyContact("anna").getFingerprint());
    }

    public static void annaHasBob() throws Exception {
        Phone.openInboxFromNotice();
        Message notice = (Message) ListFactory.getFolder(2).recordAt(0);
        // 119 is the flags value that newestMessage skips, so this notice is never taken for a new
        // message in job2.
        assertEquals(119, notice.flags);
        System.setProperty("result", onlyContact("bob").getFingerprint());
    }

    @Test
    public void job2MessagesBothWaysKeepDecrypting() throws Throwable {
        // Two rounds check that each side still decrypts after messages have already passed both
        // ways.
        for (int i = 1; i <= 2; i++) {
            Phone.run(getClass(), "annaWritesBob");
            assertEquals("from anna", Phone.runSecond(bob, "bobReadsAndAnswers"));
            Phone.run(getClass(), "annaReads");
            assertEquals("from bob", System.getProperty("result"));
        }
    }

    public static void annaWritesBob() throws Exception {
        // sendMessage is expected to return 0 while bob is online; annaWritesBobOffline expects 1
        // for the same call once he is gone.
        assertEquals(0, SessionManager.sendMessage(SessionManager.createMessage(onlyContact("bob"), "from anna")));
    }

    public static void bobReadsAndAnswers() throws Exception {
        System.setProperty("result", newestMessage());
        assertEquals(0, SessionManager.sendMessage(SessionManager.createMessage(onlyContact("anna"), "from bob")));
    }

    public static void annaReads() throws Exception {
        System.setProperty("result", newestMessage());
    }

    @Test
    public void job2OfflinePhoneGetsTheMessageAtItsNextLogin() throws Throwable {
        Phone.runSecond(bob, "goOffline");
        // operate closes bob's client and answers "ok" while the server still lists him as online.
        // It only answers "bob is not online" once his entry has been removed, and this loop has
        // no time limit.
        while (!server.operate("drop bob").equals("bob is not online")) {
            Thread.sleep(20); // until the stand-in has seen bob's link close
        }
        Phone.run(getClass(), "annaWritesBobOffline");
        assertEquals("while you were away", Phone.runSecond(bob, "comeBackAndRead"));
    }

    public static void goOffline() throws Exception {
        SessionManager.disconnectByUser();
        Phone.waitForConnectionRow("Offline");
    }

    public static void annaWritesBobOffline() throws Exception {
        assertEquals(1, SessionManager.sendMessage(
                SessionManager.createMessage(onlyContact("bob"), "while you were away")));
    }

    public static void comeBackAndRead() throws Exception {
        // The count is taken before connecting so the wait below can notice the queued message
        // arriving.
        int before = ListFactory.getFolder(2).getRecordCount();
        SessionManager.connect();
        Phone.waitForConnectionRow("Online");
        // Polls at most 200 times 20 ms, about 4 s. Record 0 is read either way, so a late message
        // shows up as a failed assertion on older text.
        for (int i = 0; i < 200 && ListFactory.getFolder(2).getRecordCount() == before; i++) {
            Thread.sleep(20);
        }
        System.setProperty("result", ((Message) ListFactory.getFolder(2).recordAt(0)).text);
    }

    /**
     * Folder 5 must hold exactly one contact with the given user id, or the step fails.
     */
    private static Contact onlyContact(String userId) {
        ListFactory contacts = ListFactory.getFolder(5);
        assertEquals(1, contacts.getRecordCount());
        Contact contact = (Contact) contacts.recordAt(0);
        assertEquals(userId, contact.userId);
        return contact;
    }

    /** Waits for a message newer than the last one read here and returns its text. */
    private static String newestMessage() throws Exception {
        ListFactory inbox = ListFactory.getFolder(2);
        for (int i = 0; i < 200; i++) {
            Message newest = (Message) inbox.recordAt(0);
            if (newest.flags != 119 && newest.id != lastRead) {
                lastRead = newest.id;
                return newest.text;
            }
            Thread.sleep(20);
        }
        Message newest = (Message) inbox.recordAt(0);
        throw new AssertionError("no new message; newest: " + newest.text + " (" + newest.receiver + ")");
    }

    /**
     * The field is static, so each JVM, and with it each phone, tracks its own last id; -1 means
     * nothing has been read yet.
     */
    private static int lastRead = -1;
}
