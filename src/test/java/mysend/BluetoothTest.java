/*
 * Runs a contact exchange between two emulated phones. The test JVM hosts BlueCove's RMI device
 * server and the sending phone, and a child JVM started from this same class runs the receiving
 * phone through main. The two sides meet over the child's standard output: the test reads until
 * WAITING before it sends, then reads until the CONTACT line the receiver prints. Each side
 * describes its stored Contact as semicolon-separated fields, and the test checks that ids,
 * numbers and keys cross between them. A second test runs the receiver search alone, with nobody
 * listening, and waits for its failure alert.
 */
package mysend;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppUtil;
import unnamed.BluetoothConnection;
import unnamed.BluetoothContactForm;
import unnamed.Contact;
import unnamed.Settings;

/**
 * The contact exchange over BlueCove's emulator between this phone (sender) and a second phone in
 * a JVM of its own (receiver), both on the RMI device server that runs in this JVM.
 */
public class BluetoothTest {
    @BeforeClass
    public static void startDeviceServerAndPhone() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is closed at once so the RMI registry
        // can take it; the system property passes the same number on to the child JVM.
        ServerSocket free = new ServerSocket(0);
        free.close();
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(free.getLocalPort()));
        com.intel.bluetooth.rmi.Server.start(String.valueOf(free.getLocalPort()));
        Phone.start("stubs/mysend.jad");
    }

    @Test
    public void exchangeCrossesKeysAndNumbers() throws Throwable {
        // The child runs main of this class on the same class path, with the emulator stack and
        // the same registry port, so both phones use one device server; its standard error is
        // dropped and only its standard output is read.
        Process receiver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
                "-cp", System.getProperty("java.class.path"), BluetoothTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
        String line;
        // Sending before WAITING would look for a service the receiver has not opened yet.
        while (!(line = lines.readLine()).equals("WAITING")) {
        }
        Phone.run(getClass(), "send");
        while (!(line = lines.readLine()).startsWith("CONTACT ")) {
        }
        receiver.waitFor();
        // substring(8) drops the "CONTACT " prefix; the fields then come in describe's order: user
        // id, contact id, session index, and the two keys in hex.
        String[] received = line.substring(8).split(";");
        String[] sent = System.getProperty("sent.contact").split(";");
        assertEquals("erin", received[0]);
        assertEquals("frank", sent[0]);
        assertEquals(received[1], sent[2]); // contact number of one side is the other's session index
        assertEquals(sent[1], received[2]);
        assertEquals(received[3], sent[4]); // one side's key for sending is the other's for receiving
        assertEquals(sent[3], received[4]);
    }

    public static void send() throws Exception {
        Settings.userId = "erin";
        BluetoothConnection sender = new BluetoothConnection();
        sender.connectToServer();
        // The description goes through a system property because the test method reads it after
        // Phone.run returns.
        System.setProperty("sent.contact", describe(sender.exchangeAsClient()));
        sender.disconnect();
    }

    /** The receiving phone: prints WAITING once its service is open, then the contact it stored. */
    public static void main(String[] args) throws Throwable {
        // The child loads the same descriptor as the test JVM, and System.exit ends it so that
        // waitFor in the test returns.
        Phone.start("stubs/mysend.jad");
        Phone.run(BluetoothTest.class, "receive");
        System.exit(0);
    }

    public static void receive() throws Exception {
        Settings.userId = "frank";
        BluetoothConnection receiver = new BluetoothConnection();
        receiver.startServer();
        System.out.println("WAITING");
        receiver.acceptClient();
        System.out.println("CONTACT " + describe(receiver.exchangeAsServer()));
        receiver.disconnect();
    }

    private static String describe(Contact contact) {
        return contact.userId + ";" + contact.contactId + ";" + contact.sessionIndex + ";"
                + AppUtil.toHex(contact.getPrimaryKeyCopy()) + ";" + AppUtil.toHex(contact.getSecondaryKeyCopy());
    }

    @Test
    public void sendWithNobodyReceivingFindsNoReceiver() throws Throwable {
        Phone.run(getClass(), "noReceiver");
    }

    public static void noReceiver() throws Exception {
        new BluetoothContactForm().onItemSelected(0);
        Phone.waitForAlert("Searching receiver...");
        // Polls every 200 ms, up to 100 times, about 20 seconds in all, for the search to end in
        // its failure alert.
        for (int i = 0; i < 100 && !"No receiver found.".equals(currentAlertText()); i++) {
            Thread.sleep(200);
        }
        assertEquals("No receiver found.", currentAlertText());
    }

    private static String currentAlertText() {
        Object current = unnamed.MainController.getDisplay().getCurrent();
        // Returns null when the current screen is not an Alert, so the comparison in the polling
        // loop stays false until the alert appears.
        return current instanceof javax.microedition.lcdui.Alert
                ? ((javax.microedition.lcdui.Alert) current).getString() : null;
    }
}
