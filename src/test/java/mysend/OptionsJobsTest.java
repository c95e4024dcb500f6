/*
 * Drives one emulated phone, signed up once as "gina" against a local MessagingServer, through the
 * settings form, the message-signal form, the info menus, minimizing and the lock screen. Each
 * JUnit method passes a method name to Phone.run, which calls that public static method through
 * the MIDlet's class loader, so its assertions read the running program's static fields. The jobs
 * run in name order on the same phone, so values one job saves, such as the settings and the
 * signal file, are still in place for the next. Screens change on other threads, so the steps and
 * helpers poll the display in bounded loops with short sleeps.
 */
package mysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.MessagingServer;
import unnamed.ActivationForm;
import unnamed.CommandList;
import unnamed.FilePicker;
import unnamed.GeneralInfoForm;
import unnamed.IdleScreen;
import unnamed.ListFactory;
import unnamed.MainController;
import unnamed.Notifier;
import unnamed.OnlineContactForm;
import unnamed.SessionManager;
import unnamed.Settings;
import unnamed.SettingsScreen;

/** Options, infos, minimize and the lock screen on one phone signed up at the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsJobsTest {
    /**
     * One server on a free port for the whole class; the phone's JAD points at it, and it is
     * closed after the last job.
     */
    private static MessagingServer server;

    @BeforeClass
    public static void startServerAndPhone() throws Throwable {
        // A 44-byte file of zeros named ding.wav is written under the emulator's file-system root
        // so the file picker in job2 has a file to choose; mkdirs creates the folder on a first
        // run.
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
        root.mkdirs();
        FileOutputStream sound = new FileOutputStream(new File(root, "ding.wav"));
        sound.write(new byte[44]);
        sound.close();
        // Port 0 lets the server take any free port, which port() then reports for the JAD.
        server = new MessagingServer(0);
        // Phone.start returns at once when a MIDlet is already loaded, so a phone started earlier
        // in the same JVM is reused.
        Phone.start(Phone.jad(server.port()));
        // Sign-up runs inside the phone before any job, since every job needs an account that is
        // online.
        Phone.run(OptionsJobsTest.class, "signUp");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    public static void signUp() throws Exception {
        // Passes the first-start connection test, registers "gina" and waits until the main menu's
        // first row reads Online.
        ServerJobsTest.signUp("gina");
    }

    @Test
    public void job1ConnectionOptionsKeepTheirBoundsAndAreSaved() throws Throwable {
        Phone.run(getClass(), "connectionOptions");
    }

    public static void connectionOptions() throws Exception {
        // The asserts below show the roles: field 1 is the ping interval, field 4 the retry delay,
        // field 3 the retry count, and row 1 of choice 2 turns reconnecting off.
        SettingsScreen form = new SettingsScreen();
        ((TextField) form.get(1)).setString("5");
        ((TextField) form.get(3)).setString("4");
        ((TextField) form.get(4)).setString("10");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        form.commandAction(MainController.saveCommand, form);
        // Values that are too small are raised, not refused: "5" becomes a ping interval of 30 and
        // "10" a retry delay of 30, and each field is rewritten to show the stored number.
        assertEquals(30, Settings.pingInterval);
        assertEquals("30", ((TextField) form.get(1)).getString());
        assertEquals(30, Settings.retryDelay);
        assertEquals("30", ((TextField) form.get(4)).getString());
        ((TextField) form.get(1)).setString("5000");
        form.commandAction(MainController.saveCommand, form);
        // The upper end is capped the same way: 5000 is stored and shown as 1800.
        assertEquals(1800, Settings.pingInterval);
        assertEquals("1800", ((TextField) form.get(1)).getString());
        // what a restart reads back from the settings record
        Settings.pingInterval = 900;
        Settings.retryCount = 10;
        Settings.reconnectOnDisconnect = true;
        Settings.loadSettings();
        assertEquals(1800, Settings.pingInterval);
        assertEquals(4, Settings.retryCount);
        assertFalse(Settings.reconnectOnDisconnect);
        // an empty field is refused, and the stored settings stay in use
        Phone.show(form);
        ((TextField) form.get(1)).setString("60");
        ((TextField) form.get(4)).setString("");
        form.commandAction(MainController.saveCommand, form);
        // waitForAlert polls for up to six seconds, 300 times 20 ms.
        Phone.waitForAlert("Please check input.");
        assertEquals(1800, Settings.pingInterval);
    }

    @Test
    public void job2MessageSignalChoosesAFileSavesAndBackDrops() throws Throwable {
        Phone.run(getClass(), "messageSignal");
    }

    public static void messageSignal() throws Exception {
        // openOption asserts that the options menu is the current screen, so it is shown and
        // waited for first.
        Phone.show(MainController.instance.getOptionsMenu());
        Form signal = openOption(2, "Message signal");
        // The Choose command on item 1 opens a file picker whose title is the root path "/".
        MainController.instance.commandAction(MainController.chooseCommand, signal.get(1));
        FilePicker picker = (FilePicker) Phone.waitForTitle("/");
        // Row 0 opens the first root folder; the picker then lists at least two rows, and the path
        // assertion below confirms that row 1 is the written sound file.
        waitForRows(picker, 1);
        picker.setSelectedIndex(0, true);
        picker.commandAction(List.SELECT_COMMAND, picker);
        waitForRows(picker, 2);
        picker.setSelectedIndex(1, true);
        picker.commandAction(List.SELECT_COMMAND, picker);
        // The chosen path reaches item 1 after the picker closes, so this waits up to two seconds
        // for the text to end in the file name.
        for (int i = 0; i < 100 && !((StringItem) signal.get(1)).getText().endsWith("ding.wav"); i++) {
            Thread.sleep(20);
        }
        assertEquals("file:///root1/ding.wav", ((StringItem) signal.get(1)).getText());
        ((ChoiceGroup) signal.get(0)).setSelectedIndex(1, true);
        ((Gauge) signal.get(2)).setValue(3);
        MainController.instance.commandAction(MainController.saveCommand, signal.get(5));
        assertFalse(Settings.standardSignal);
        assertEquals(30, Settings.volume);
        assertEquals("file:///root1/ding.wav", Settings.signalFile);

        // On a fresh visit the gauge moves to 9 but Back leaves without saving, so the volume
        // stays 30 and the next visit shows step 3 again.
        signal = openOption(2, "Message signal");
        ((Gauge) signal.get(2)).setValue(9);
        MainController.instance.commandAction(MainController.backCommand, signal.get(6));
        assertEquals(30, Settings.volume);
        assertEquals(3, ((Gauge) openOption(2, "Message signal").get(2)).getValue());
    }

    @Test
    public void job4InfosGeneralUserAccountValidityAndActivation() throws Throwable {
        Phone.run(getClass(), "infos");
    }

    public static void infos() throws Exception {
        // Item 0 of the general info form shows the user id after a leading space.
        assertEquals(" gina", ((StringItem) new GeneralInfoForm().get(0)).getText());
        OnlineContactForm contact = new OnlineContactForm();
        contact.userIdField.setString("infoform");
        // Sending the contact form with user id "infoform" ends on the Infos list, whose row 2
        // must be User account.
        contact.commandAction(contact.sendCommand, contact);
        CommandList infos = (CommandList) Phone.waitForTitle("Infos");
        assertEquals("User account", infos.getString(2));
        infos.setSelectedIndex(2, true);
        infos.commandAction(CommandList.defaultCommand, infos);
        CommandList account = (CommandList) Phone.waitForTitle("User account");
        account.setSelectedIndex(0, true);
        account.commandAction(CommandList.defaultCommand, account);
        // Row 0 asks for the validity; after half a second no alert starting "Activated until" may
        // be showing.
        Phone.waitForAlert("Requesting validity...");
        Thread.sleep(500);
        Object current = MainController.getDisplay().getCurrent();
        assertFalse(current instanceof Alert && ((Alert) current).getString().startsWith("Activated until"));

        account.setSelectedIndex(1, true);
        account.commandAction(CommandList.defaultCommand, account);
        ActivationForm activation = (ActivationForm) Phone.waitForTitle("Enter code");
        // A part with a minus sign is refused at once with the input-check alert.
        enterPart(activation, "-1234");
        Phone.waitForAlert("Please check input.");
        // Four parts of zeros are taken without an alert; after the fifth the input-error alert
        // comes and partIndex is back at 0, so entry starts over.
        for (int part = 0; part < 4; part++) {
            enterPart(activation, "00000");
        }
        enterPart(activation, "00001");
        Phone.waitForAlert("Input error, please try again.");
        assertEquals(0, activation.partIndex);
    }

    @Test
    public void job5MinimizeGivesUpTheScreenAndAMessageBringsTheAppBack() throws Throwable {
        Phone.run(getClass(), "minimize");
    }

    public static void minimize() throws Exception {
        // Folder 5 must hold a contact at row 0, which the message below is sent to.
        MessagingJobsTest.loopbackContact();
        CommandList menu = MainController.instance.getMainMenu();
        Phone.show(menu);
        // Minimize sets the flag at once; the screen change comes later from the idle task.
        menu.commandAction(MainController.minimizeCommand, menu);
        assertTrue(MainController.minimized);
        // MicroEmulator keeps showing the menu after setCurrent(null), so the idle task locks it
        for (int i = 0; i < 100 && MainController.getDisplay().getCurrent() != IdleScreen.instance; i++) {
            Thread.sleep(20);
        }
        assertSame(IdleScreen.instance, MainController.getDisplay().getCurrent());
        // sendMessage must return 0, and the message coming back must make the notifier the
        // current screen within four seconds.
        assertEquals(0, SessionManager.sendMessage(SessionManager.createMessage(
                (unnamed.Contact) ListFactory.getFolder(5).recordAt(0), "wake up")));
        for (int i = 0; i < 200 && MainController.getDisplay().getCurrent() != Notifier.instance; i++) {
            Thread.sleep(20);
        }
        assertSame(Notifier.instance, MainController.getDisplay().getCurrent());
        // Answering the notice with Ok opens the inbox and clears the minimized flag.
        Phone.openInboxFromNotice();
        assertFalse(MainController.minimized);
    }

    @Test
    public void job5LockScreenOpensOnStarThenThreeWithinThreeSeconds() throws Throwable {
        Phone.run(getClass(), "lockScreen");
    }

    public static void lockScreen() throws Exception {
        // The lock screen is the shared IdleScreen instance, the same one minimizing switched to.
        IdleScreen lock = IdleScreen.instance;
        Phone.show(lock);
        // Star opens a three-second window; after 3.3 s it has closed, so this 3 does not unlock
        // and the lock screen stays current.
        lock.keyPressed('*');
        Thread.sleep(3300);
        lock.keyPressed('3');
        assertSame(lock, MainController.getDisplay().getCurrent());
        // The stray 3 is ignored; then star and 3 within the window unlock, and the main menu
        // returns within two seconds.
        lock.keyPressed('3');
        lock.keyPressed('*');
        lock.keyPressed('3');
        for (int i = 0; i < 100 && MainController.getDisplay().getCurrent() == lock; i++) {
            Thread.sleep(20);
        }
        assertSame(MainController.instance.getMainMenu(), MainController.getDisplay().getCurrent());
    }

    /**
     * In MIDP, TextField.setString does not notify the item state listener, so the form's
     * itemStateChanged is called by hand to make it take the part.
     */
    private static void enterPart(ActivationForm form, String digits) {
        ((TextField) form.get(1)).setString(digits);
        form.itemStateChanged(form.get(1));
    }

    /**
     * Expects the options menu to be current, fires its default command on the given row and waits
     * up to ten seconds, 200 times 50 ms, for a form with that title.
     */
    private static Form openOption(int index, String title) throws Exception {
        CommandList options = MainController.instance.getOptionsMenu();
        assertSame(options, Phone.waitForTitle("Options"));
        options.setSelectedIndex(index, true);
        options.commandAction(CommandList.defaultCommand, options);
        return (Form) Phone.waitForTitle(title);
    }

    /**
     * Polls up to two seconds until the list has at least that many rows and then asserts it,
     * since the rows appear only after the picker is shown.
     */
    private static void waitForRows(List list, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < rows; i++) {
            Thread.sleep(20);
        }
        assertTrue(list.size() >= rows);
    }
}
