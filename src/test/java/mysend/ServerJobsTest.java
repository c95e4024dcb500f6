/*
 * Walks one phone through the connection and account flows against a local MessagingServer: the
 * first-run connection test, the sign-up checks and sign-up, login, a later start, the connection
 * menu, dropped links, keep-alive pings and packets the server starts. Jobs run in name order, and
 * each leaves state the next relies on, such as the registered id "alice" and an open link. The
 * in-phone steps are static methods run through Phone.run; between them, the JUnit methods drive
 * the server with operate commands from the outer JVM. OptionsJobsTest reuses signUp for its own
 * account.
 */
package mysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.MessagingServer;
import unnamed.CommandList;
import unnamed.MainController;
import unnamed.NewAccountScreen;
import unnamed.NewMessageForm;
import unnamed.RegisterForm;
import unnamed.SessionManager;
import unnamed.StatusScreen;
import unnamed.Settings;

/** The connection and account jobs, one after the other, on one phone against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerJobsTest {
    /**
     * Shared by all jobs on a free port and closed after the last one.
     */
    private static MessagingServer server;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        server = new MessagingServer(0);
        // The JAD written for this port points the phone at this server; if a phone already runs
        // in this JVM, start leaves it as it is.
        Phone.start(Phone.jad(server.port()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void job1ConnectionTestSucceeds() throws Throwable {
        Phone.run(getClass(), "connectionTest");
    }

    public static void connectionTest() throws Exception {
        // A first start shows the connection test on the NewMessageForm instance; Continue runs it
        // against the server.
        NewMessageForm form = (NewMessageForm) Phone.waitForTitle("Connection test");
        form.commandAction(MainController.continueCommand, form);
        Phone.waitForAlert("Connection test successful.");
        // After the success alert the same form becomes the account screen, so its title is polled
        // for up to two seconds.
        for (int i = 0; i < 100 && !"User account".equals(form.getTitle()); i++) {
            Thread.sleep(20);
        }
        assertEquals("User account", form.getTitle());
    }

    @Test
    public void job2RegisterFormChecksItsInput() throws Throwable {
        Phone.run(getClass(), "registerChecks");
    }

    public static void registerChecks() throws Exception {
        // Each call breaks one rule the previous call kept: terms unticked, a 2-character id, an
        // underscore in a 5-character id, a 3-character password, then two passwords that differ,
        // which gives "Password invalid.".
        tryRegister(false, "alice", "secret1", "secret1");
        Phone.waitForAlert("Please accept terms of use.");
        tryRegister(true, "al", "secret1", "secret1");
        Phone.waitForAlert("User ID too short. Please enter at least 5 characters.");
        tryRegister(true, "al_ce", "secret1", "secret1");
        Phone.waitForAlert("User ID invalid, please only use characters \"a-Z 0-9 .\"");
        tryRegister(true, "alice", "sec", "sec");
        Phone.waitForAlert("Password too short. Please enter at least 5 characters.");
        tryRegister(true, "alice", "secret1", "secret2");
        Phone.waitForAlert("Password invalid.");
    }

    @Test
    public void job2RegisterLogsInAndATakenIdIsRefused() throws Throwable {
        Phone.run(getClass(), "register");
    }

    public static void register() throws Exception {
        // A valid sign-up goes online with login mode 0.
        tryRegister(true, "alice", "secret1", "secret1");
        Phone.waitForConnectionRow("Online");
        assertEquals(0, Settings.loginMode);
        // while online, Continue sends the sign-up again: the id is taken now
        tryRegister(true, "alice", "other12", "other12");
        // The taken id both raises the alert and drops the link to Offline.
        Phone.waitForAlert("Username already in use.");
        Phone.waitForConnectionRow("Offline");
    }

    @Test
    public void job3ExistingAccountRefusesAWrongPasswordAndLogsIn() throws Throwable {
        Phone.run(getClass(), "existing");
    }

    public static void existing() throws Exception {
        // Reconnecting is turned off so the refused login leaves the session disconnected instead
        // of retrying.
        Settings.reconnectOnDisconnect = false;
        login("alice", "wrong12");
        Phone.waitForAlert("Login failed.");
        assertTrue(SessionManager.isDisconnected());
        login("alice", "secret1");
        Phone.waitForConnectionRow("Online");
        assertEquals(0, Settings.loginMode);
    }

    @Test
    public void job4LaterStartGoesToTheMenuAndConnects() throws Throwable {
        Phone.run(getClass(), "laterStart");
    }

    public static void laterStart() throws Exception {
        // The user's disconnect is awaited before resumeApp plays a later start, which must go
        // straight to the main menu titled "mySend beta" and connect by itself.
        SessionManager.disconnectByUser();
        Phone.waitForConnectionRow("Offline");
        MainController.instance.resumeApp();
        assertSame(MainController.instance.getMainMenu(), Phone.waitForTitle("mySend beta"));
        Phone.waitForConnectionRow("Online");
    }

    @Test
    public void job5ConnectionMenuDisconnectsConnectsAndShowsStatus() throws Throwable {
        Phone.run(getClass(), "connectionMenu");
    }

    public static void connectionMenu() throws Exception {
        // Row 1 of the connection menu disconnects and row 0 connects; each is awaited on the main
        // menu's first row.
        CommandList menu = MainController.instance.getConnectionMenu();
        menu.setSelectedIndex(1, true);
        menu.commandAction(CommandList.defaultCommand, menu);
        Phone.waitForConnectionRow("Offline");
        menu.setSelectedIndex(0, true);
        menu.commandAction(CommandList.defaultCommand, menu);
        Phone.waitForConnectionRow("Online");
        // Refreshing is stopped before the items are read; item 2 holds the user id with padding,
        // so it is trimmed.
        StatusScreen status = new StatusScreen();
        status.stopRefresh();
        assertEquals("alice", ((StringItem) status.get(2)).getText().trim());
        assertTrue(status.onlineItem.getText(), status.onlineItem.getText().startsWith(" online "));
        assertTrue(status.sentItem.getText().endsWith(" Bytes"));
    }

    @Test
    public void job6ConnectDuringTheCountdownEndsIt() throws Throwable {
        // The in-phone step sets a two-second retry delay, then the server cuts alice's link from
        // outside, which starts the countdown the next step interrupts.
        Phone.run(getClass(), "onlineWithShortRetryDelay");
        assertEquals("ok", server.operate("drop alice"));
        Phone.run(getClass(), "connectDuringTheCountdown");
    }

    public static void connectDuringTheCountdown() throws Exception {
        // "Waiting..." is the first row while the retry countdown runs; connecting by hand must
        // end it.
        Phone.waitForConnectionRow("Waiting...");
        CommandList menu = MainController.instance.getConnectionMenu();
        menu.setSelectedIndex(0, true);
        menu.commandAction(CommandList.defaultCommand, menu);
        Phone.waitForConnectionRow("Online");
        Thread.sleep(2500); // past the retry delay: no second login drops this link
        assertTrue(SessionManager.isConnected());
        assertEquals("Online", MainController.instance.getMainMenu().getString(0));
    }

    @Test
    public void job6DroppedLinkCountsDownAndReconnects() throws Throwable {
        Phone.run(getClass(), "onlineWithShortRetryDelay");
        assertEquals("ok", server.operate("drop alice"));
        Phone.run(getClass(), "countsDownAndReconnects");
    }

    public static void onlineWithShortRetryDelay() throws Exception {
        // Written straight to the statics, so the two-second delay is not raised to the form's
        // lower bound of 30; the wait for Online makes sure the drop hits a live link.
        Settings.reconnectOnDisconnect = true;
        Settings.retryDelay = 2;
        Phone.waitForConnectionRow("Online");
    }

    public static void countsDownAndReconnects() throws Exception {
        // The row first shows the countdown, then Online once the retry has logged in.
        Phone.waitForConnectionRow("Waiting...");
        Phone.waitForConnectionRow("Online");
        Thread.sleep(2500); // one reconnect, not one every second
        assertEquals("Online", MainController.instance.getMainMenu().getString(0));
    }

    @Test
    public void job6KeepAlivePingIsAnswered() throws Throwable {
        // Ping interval and idle limit become one second; between the two in-phone steps the
        // server sends a property request while the phone is online.
        Phone.run(getClass(), "pingEverySecond");
        server.operate("prop alice MIDlet-Name"); // any packet schedules the next ping
        Phone.run(getClass(), "pingsAnswered");
    }

    public static void pingEverySecond() throws Exception {
        Phone.waitForConnectionRow("Online");
        Settings.pingInterval = 1;
        Settings.idleTimeout = 1; // an unanswered ping closes the link after a second
        // The byte count before the pings is kept in a system property, which the later in-phone
        // call reads from the same JVM.
        System.setProperty("sent", String.valueOf(SessionManager.getBytesSent()));
    }

    public static void pingsAnswered() throws Exception {
        Thread.sleep(3500);
        // In 3.5 seconds at least two pings must go out, counted as 2 times 5 bytes over the saved
        // count, and the link must still be Online, so each ping got its answer within the idle
        // limit.
        assertTrue(SessionManager.getBytesSent() >= Long.parseLong(System.getProperty("sent")) + 2 * 5);
        assertEquals("Online", MainController.instance.getMainMenu().getString(0));
        // The usual values are put back so the one-second idle limit cannot cut the link in later
        // jobs.
        Settings.pingInterval = 900;
        Settings.idleTimeout = 30;
    }

    @Test
    public void job7ServerStartedPackets() throws Throwable {
        Phone.run(getClass(), "online");
        // The server prints to this JVM's System.out, so output is captured while it asks alice
        // for MIDlet-Version; the poll waits up to two seconds for the "= 1.0.0" answer, and
        // finally restores the stream even if operate throws.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            server.operate("prop alice MIDlet-Version");
            for (int i = 0; i < 100 && !printed.toString().contains("= 1.0.0"); i++) {
                Thread.sleep(20);
            }
        } finally {
            System.setOut(out);
        }
        // (?s) lets the pattern span lines, and \d+ accepts any request number.
        assertTrue(printed.toString(), printed.toString().matches("(?s).*89 from alice: request \\d+ = 1\\.0\\.0.*"));
        // Turning the account on must add a third Infos row, User account; turning it off brings
        // the list back to two rows; a register command must set login mode 2.
        server.operate("account alice on");
        Phone.run(getClass(), "userAccountShown");
        server.operate("account alice off");
        Phone.run(getClass(), "userAccountHidden");
        server.operate("register alice");
        Phone.run(getClass(), "nextConnectRegisters");
    }

    public static void online() throws Exception {
        Phone.waitForConnectionRow("Online");
    }

    public static void userAccountShown() throws Exception {
        waitForInfosRows(3);
        assertEquals("User account", MainController.instance.getInfosMenu().getString(2));
    }

    public static void userAccountHidden() throws Exception {
        waitForInfosRows(2);
    }

    public static void nextConnectRegisters() throws Exception {
        // Polls up to two seconds for the server's packet to set login mode 2.
        for (int i = 0; i < 100 && Settings.loginMode != 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, Settings.loginMode);
    }

    private static void waitForInfosRows(int rows) throws InterruptedException {
        // Waits for an exact count, not a minimum, because the rows must also shrink when the
        // account is turned off.
        for (int i = 0; i < 100 && MainController.instance.getInfosMenu().size() != rows; i++) {
            Thread.sleep(20);
        }
        assertEquals(rows, MainController.instance.getInfosMenu().size());
    }

    /** Called inside the phone: first-run connection test, then a new account that goes online. */
    static void signUp(String id) throws Exception {
        // Passes the connection test, registers with password "secret1" and waits until the link
        // is Online.
        connectionTest();
        tryRegister(true, id, "secret1", "secret1");
        Phone.waitForConnectionRow("Online");
    }

    /**
     * Fields 0 to 2 of the RegisterForm instance take the id, password and repeat, and row 0 of
     * choice 5 is the terms box; Continue goes to the item-command handler with item 6 as its
     * source.
     */
    static void tryRegister(boolean terms, String id, String password, String repeated) {
        RegisterForm form = RegisterForm.getInstance();
        ((TextField) form.get(0)).setString(id);
        ((TextField) form.get(1)).setString(password);
        ((TextField) form.get(2)).setString(repeated);
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, terms);
        form.commandAction(MainController.continueCommand, form.get(6));
    }

    private static void login(String id, String password) {
        // Same pattern on the login screen: id in field 0, password in field 1, Continue from item
        // 2.
        NewAccountScreen screen = NewAccountScreen.getInstance();
        ((TextField) screen.get(0)).setString(id);
        ((TextField) screen.get(1)).setString(password);
        screen.commandAction(MainController.continueCommand, screen.get(2));
    }
}
