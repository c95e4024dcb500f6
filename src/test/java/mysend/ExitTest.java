/*
 * Starts a separate phone JVM for each scenario against a MessagingServer on a free port, and
 * drives it by writing static method names to the process's standard input. A scenario passes when
 * the process ends within 20 seconds of the exit call. One scenario signs up, exits from the main
 * menu, and checks that the server no longer has the user online. The other exits from the
 * first-run form in one phone, and from the password box in a second phone after a password is set
 * and the app resumed.
 */
package mysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.MessagingServer;
import unnamed.ActionTextBox;
import unnamed.CommandList;
import unnamed.MainController;
import unnamed.NewMessageForm;
import unnamed.SecurityForm;

/** Exit ends the MIDlet, and with it the phone's JVM, from each screen that offers it. */
public class ExitTest {
    private static MessagingServer server;
    private static String jad;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and the descriptor built from server.port()
        // points the phones at it.
        server = new MessagingServer(0);
        jad = Phone.jad(server.port());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void exitFromTheMainMenuClosesTheConnection() throws Exception {
        Process phone = Phone.startSecond(ExitTest.class, jad);
        Phone.runSecond(phone, "signUp");
        exit(phone, "exitFromMainMenu");
        // The server reporting the signed-up id as not online shows that the connection closed
        // along with the JVM.
        assertEquals("hank is not online", server.operate("drop hank"));
    }

    @Test
    public void exitFromTheFirstRunFormAndThePasswordBox() throws Exception {
        exit(Phone.startSecond(ExitTest.class, jad), "exitFromFirstRun");
        Process phone = Phone.startSecond(ExitTest.class, jad);
        Phone.runSecond(phone, "setPasswordAndRestart");
        exit(phone, "exitFromPasswordBox");
    }

    private static void exit(Process phone, String method) throws Exception {
        // A newline ends the method name, and flush hands it to the child before the wait starts.
        phone.getOutputStream().write((method + "\n").getBytes("UTF-8"));
        phone.getOutputStream().flush();
        // waitFor returns false if the process is still alive after 20 seconds, and that fails the
        // assertion named after the method.
        assertTrue(method, phone.waitFor(20, TimeUnit.SECONDS));
    }

    public static void signUp() throws Exception {
        ServerJobsTest.signUp("hank");
    }

    public static void exitFromMainMenu() {
        CommandList menu = MainController.instance.getMainMenu();
        menu.commandAction(MainController.exitCommand, menu);
    }

    public static void exitFromFirstRun() throws Exception {
        NewMessageForm form = (NewMessageForm) Phone.waitForTitle("Connection test");
        // setAccessible lets the test read the form's exitCommand field and fire that command
        // itself.
        java.lang.reflect.Field exit = NewMessageForm.class.getDeclaredField("exitCommand");
        exit.setAccessible(true);
        form.commandAction((javax.microedition.lcdui.Command) exit.get(form), form);
    }

    public static void setPasswordAndRestart() throws Exception {
        Phone.waitForTitle("Connection test");
        SecurityForm form = new SecurityForm();
        form.newPassword.setString("pin12");
        form.repeatPassword.setString("pin12");
        // Both password fields hold the same value; resumeApp then brings up the Password screen,
        // which exitFromPasswordBox expects as the current screen.
        form.run();
        MainController.instance.resumeApp();
        Phone.waitForTitle("Password");
    }

    public static void exitFromPasswordBox() {
        // The cast relies on setPasswordAndRestart having left the Password box on display.
        ActionTextBox box = (ActionTextBox) MainController.getDisplay().getCurrent();
        box.commandAction(MainController.exitCommand, box);
    }
}
