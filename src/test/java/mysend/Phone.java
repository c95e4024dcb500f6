package mysend;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MainController;
import unnamed.Notifier;

/**
 * Starts mySend in MicroEmulator's headless launcher inside the test JVM (record stores in memory)
 * and runs test code in the MIDlet's own class loader, where the running program's classes live.
 */
public final class Phone {
    /**
     * This is the running MIDlet's class loader, null until start has run. Test classes are loaded
     * again through it so that they share the program's statics.
     */
    private static ClassLoader loader;

    public static synchronized void start(String jad) throws Exception {
        start(jad, false);
    }

    /** With quit, the JVM ends when the MIDlet does. */
    private static synchronized void start(String jad, boolean quit) throws Exception {
        // There is only one emulator per JVM. Later calls return at once, whatever JAD they are
        // given.
        if (loader != null) {
            return;
        }
        // target/test-classes is on the MIDlet's class path so that its loader can also load the
        // test classes.
        String[] args = {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                "--propertiesjad", jad, "--impl", "org.microemu.cldc.file.FileSystem", "mysend.MySend"};
        if (quit) {
            String[] quitting = new String[args.length + 1];
            quitting[0] = "--quit";
            System.arraycopy(args, 0, quitting, 1, args.length);
            args = quitting;
        }
        Headless.main(args);
        // The MIDlet appears after Headless.main returns. This waits up to 10 s (200 × 50 ms).
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Writes a JAD like stubs/mysend.jad whose Server-Address names the stand-in's port. */
    public static String jad(int port) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/mysend.jad")), "UTF-8")
                .replace("127.0.0.1:6669", "127.0.0.1:" + port);
        // There is one file per port, so phones of different servers never share a JAD.
        Path file = Paths.get("target", "test-" + port + ".jad");
        Files.write(file, text.getBytes("UTF-8"));
        return file.toString();
    }

    /** Calls the public static no-argument method of testClass as the MIDlet's loader has it. */
    public static void run(Class<?> testClass, String method) throws Throwable {
        try {
            // A class is the same class only within one loader, so the call goes through loader to
            // reach the program's copies of the statics.
            loader.loadClass(testClass.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // This unwraps the reflection wrapper so that the test reports the in-phone assertion
            // itself.
            throw e.getCause();
        }
    }

    /**
     * A second phone, in a JVM of its own: it runs the named in-phone methods of testClass, one
     * a line on its standard input, and answers each with DONE and the "result" property, or FAIL.
     */
    public static void main(String[] args) throws Exception {
        PrintStream answers = System.out;
        // Standard output carries only the answers. Everything else printed goes to standard
        // error.
        System.setOut(System.err);
        start(args[1], true);
        Class<?> testClass = Class.forName(args[0]);
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = lines.readLine()) != null;) {
            try {
                // The property is cleared first, so a method that sets no result answers "DONE
                // null" rather than the previous result.
                System.clearProperty("result");
                run(testClass, line);
                answers.println("DONE " + System.getProperty("result"));
            } catch (Throwable e) {
                // Newlines are flattened because each answer must be exactly one line.
                answers.println("FAIL " + e.toString().replace('\n', ' '));
            }
        }
        System.exit(0);
    }

    /** Starts a second phone with that JAD for the in-phone methods of testClass. */
    public static Process startSecond(Class<?> testClass, String jad) throws Exception {
        // This uses the same java binary and class path as the test JVM. The child's standard
        // error goes to target/second-phone.log.
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                Phone.class.getName(), testClass.getName(), jad)
                .redirectError(new File("target", "second-phone.log")).start();
    }

    /** Runs the in-phone method on the second phone and returns the "result" it set. */
    public static String runSecond(Process phone, String method) throws Exception {
        phone.getOutputStream().write((method + "\n").getBytes("UTF-8"));
        phone.getOutputStream().flush();
        StringBuilder line = new StringBuilder();
        // The stream is read byte by byte up to the newline, with no buffering reader, so nothing
        // past this answer is consumed. End of stream also ends the line and then fails below.
        for (int c; (c = phone.getInputStream().read()) != -1 && c != '\n';) {
            line.append((char) c);
        }
        String answer = line.toString();
        if (!answer.startsWith("DONE ")) {
            throw new AssertionError("second phone, " + method + ": " + answer);
        }
        // This drops the five characters of "DONE ".
        return answer.substring(5);
    }

    /** Called inside the phone: waits until the display shows a screen with that title. */
    public static Displayable waitForTitle(String title) throws InterruptedException {
        // This waits up to 10 s (200 × 50 ms). The failure names whatever is showing instead.
        for (int i = 0; i < 200; i++) {
            Displayable current = MainController.getDisplay().getCurrent();
            if (current != null && title.equals(current.getTitle())) {
                return current;
            }
            Thread.sleep(50);
        }
        Displayable current = MainController.getDisplay().getCurrent();
        throw new AssertionError("screen \"" + title + "\" not shown; showing "
                + (current == null ? null : current.getTitle())
                + (current instanceof Alert ? ": " + ((Alert) current).getString() : ""));
    }

    /** Called inside the phone: waits until an alert with that text is shown. */
    public static Alert waitForAlert(String text) throws InterruptedException {
        Object current = null;
        // This waits up to 6 s (300 × 20 ms).
        for (int i = 0; i < 300; i++) {
            current = MainController.getDisplay().getCurrent();
            if (current instanceof Alert && text.equals(((Alert) current).getString())) {
                return (Alert) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("alert \"" + text + "\" not shown; showing " + (current instanceof Alert
                ? "alert " + ((Alert) current).getString() : current == null ? null : ((Displayable) current).getTitle()));
    }

    /** Called inside the phone: waits until the main menu's first row says that. */
    public static void waitForConnectionRow(String text) throws InterruptedException {
        String row = null;
        for (int i = 0; i < 300; i++) {
            row = MainController.instance.getMainMenu().getString(0);
            // Prefix match, so a row with text after the state still counts.
            if (row.startsWith(text)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("connection row \"" + text + "\" not shown; it says " + row);
    }

    /** Called inside the phone: answers the new-message notice with its Ok, which opens the inbox. */
    public static void openInboxFromNotice() throws Exception {
        for (int i = 0; i < 300 && !Notifier.alertShowing; i++) {
            Thread.sleep(20);
        }
        if (!Notifier.alertShowing) {
            throw new AssertionError("no new-message notice");
        }
        // okCommand is private in Notifier. Reflection hands over the same Command object the
        // notice listens for.
        java.lang.reflect.Field ok = Notifier.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        Notifier.instance.commandAction((Command) ok.get(null), Notifier.instance);
    }

    /**
     * Called inside the phone: shows the screen and waits until the display has run the screens
     * asked for before it, and has it.
     */
    public static void show(Displayable screen) throws InterruptedException {
        MainController.showScreen(screen);
        // showScreen may only queue the change. Once a serial call has run, the display thread has
        // handled everything queued before it.
        displayRunsCalls();
        for (int i = 0; i < 200 && MainController.getDisplay().getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
    }

    /** Called inside the phone: whether the display thread runs a call, after those before it, within 3 s. */
    public static boolean displayRunsCalls() throws InterruptedException {
        // An array, so the anonymous class can set the flag. The method returns false rather than
        // failing after 3 s (150 × 20 ms).
        final boolean[] ran = {false};
        MainController.getDisplay().callSerially(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        });
        for (int i = 0; i < 150 && !ran[0]; i++) {
            Thread.sleep(20);
        }
        return ran[0];
    }
}
