/*
 * Checks a phone whose JAD names a port with no listener, so the first screen is the connection
 * test and running that test ends on an Error screen. The other jobs check that a message record
 * reads back after its store is closed, that the SessionCipher handshake gives both sides the same
 * key, and that after a password change the stores still open on the next start. All steps run in
 * the MIDlet's class loader through Phone.run.
 */
package mysend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ActionTextBox;
import unnamed.CurvePoint;
import unnamed.ListFactory;
import unnamed.MainController;
import unnamed.Message;
import unnamed.NewMessageForm;
import unnamed.Profile;
import unnamed.SecurityForm;
import unnamed.SessionCipher;

/**
 * Name order runs the failing connection test last, after the jobs that only need its screen to be
 * up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // a port with nothing behind it: the connection test fails
        ServerSocket closed = new ServerSocket(0);
        // The port is closed right after binding, so its number is free and nothing listens there.
        closed.close();
        Phone.start(Phone.jad(closed.getLocalPort()));
    }

    @Test
    public void firstStartShowsTheConnectionTest() throws Throwable {
        Phone.run(getClass(), "connectionTestIsShown");
    }

    public static void connectionTestIsShown() throws Exception {
        assertSame(NewMessageForm.getInstance(), Phone.waitForTitle("Connection test"));
    }

    @Test
    public void messageReadsBackAfterTheStoreIsReopened() throws Throwable {
        Phone.run(getClass(), "messageSurvivesReopen");
    }

    public static void messageSurvivesReopen() throws Exception {
        Phone.waitForTitle("Connection test");
        Message message = new Message(1);
        message.text = "hello";
        message.receiver = "bob";
        message.timestamp = 1234567L;
        message.attachment = new byte[] {1, 2, 3};
        ListFactory drafts = ListFactory.getFolder(1);
        int id = drafts.addRecord(message);
        // closeStore makes readRecord reopen folder 1, so the fields and id below must come back
        // through the reopened store.
        drafts.closeStore();
        Message back = (Message) drafts.readRecord(id);
        assertEquals("hello", back.text);
        assertEquals("bob", back.receiver);
        assertEquals(1234567L, back.timestamp);
        assertEquals(3, back.attachment.length);
        assertEquals(id, back.id);
    }

    @Test
    public void handshakeGivesBothSidesOneKey() throws Throwable {
        Phone.run(getClass(), "handshakeAgrees");
    }

    public static void handshakeAgrees() {
        SessionCipher client = new SessionCipher();
        byte[] clientPoint = client.buildHandshake();
        // A fixed 28-byte scalar plays the server's secret: the server's key is the x bytes of the
        // client's point times it, and the client must derive the same key from the point new
        // CurvePoint() gives times the same scalar.
        byte[] scalar = new byte[28];
        scalar[27] = 77;
        byte[] serverKey = new CurvePoint(clientPoint).scalarMultiply(scalar).xToBytes();
        byte[] clientKey = client.verifyHandshake(new CurvePoint().scalarMultiply(scalar).toBytes());
        assertArrayEquals(serverKey, clientKey);
        assertNull(client.verifyHandshake(new byte[56]));
    }

    @Test
    public void passwordChangeKeepsTheStoresReadable() throws Throwable {
        Phone.run(getClass(), "passwordChange");
    }

    public static void passwordChange() throws Exception {
        Phone.waitForTitle("Connection test");
        Message draft = new Message(1);
        draft.text = "kept";
        int id = ListFactory.getFolder(1).addRecord(draft);
        SecurityForm form = new SecurityForm();
        // Differing new passwords are refused; an empty old password with "first" twice sets the
        // password; a wrong old password is then refused.
        changePassword(form, "", "first", "other");
        Phone.waitForAlert("Passwords dont match.");
        changePassword(form, "", "first", "first");
        changePassword(form, "wrong", "second", "second");
        Phone.waitForAlert("Password invalid.");
        // The stored profile is now pending, and the empty password no longer unlocks it.
        Profile profile = Profile.loadAll()[0];
        assertTrue(profile.isPending());
        assertFalse(Profile.unlock(Profile.loadAll()[0], ""));
        // the next start asks for the password first
        MainController.instance.resumeApp();
        ActionTextBox password = (ActionTextBox) Phone.waitForTitle("Password");
        password.setString("wrong");
        password.commandAction(MainController.continueCommand, password);
        Phone.waitForAlert("Password invalid.");
        password.setString("first");
        password.commandAction(MainController.continueCommand, password);
        Phone.waitForTitle("Connection test");
        // Closing the store makes the draft be read back after the unlock with "first".
        ListFactory.getFolder(1).closeStore();
        assertEquals("kept", ((Message) ListFactory.getFolder(1).readRecord(id)).text);
    }

    /**
     * Fills the three password fields and calls run() directly on the calling thread.
     */
    private static void changePassword(SecurityForm form, String old, String first, String repeated) {
        form.oldPassword.setString(old);
        form.newPassword.setString(first);
        form.repeatPassword.setString(repeated);
        form.run();
    }

    @Test
    public void zeroServerMakesTheConnectionTestShowTheError() throws Throwable {
        Phone.run(getClass(), "connectionTestFails");
    }

    public static void connectionTestFails() throws Exception {
        // The form is shown again, since earlier jobs may have left another screen current;
        // Continue against the closed port must end on the Error screen.
        NewMessageForm form = NewMessageForm.getInstance();
        MainController.showScreen(form);
        assertSame(form, Phone.waitForTitle("Connection test"));
        form.commandAction(MainController.continueCommand, form);
        assertSame(form, Phone.waitForTitle("Error"));
    }
}
