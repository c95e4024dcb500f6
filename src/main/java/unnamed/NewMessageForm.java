/*
 * Runs the first-start flow: a welcome page that tests the network, then a page to create or
 * choose a user account. Settings.loginMode picks the page at construction, and the form title
 * serves as the state that commandAction checks. Continue shows a waiting alert and queues this
 * form as a task. run opens and closes a socket to the server; on success it stores loginMode 2
 * and switches to the account page, otherwise it replaces the content with an error page. Results
 * pass between these steps through testState, testResult and errorMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class NewMessageForm extends Form implements Runnable, CommandListener, ItemCommandListener
{

    /**
     * Created lazily and returned by getInstance.
     */
    private static NewMessageForm instance = null;
    private Command continueCommand = new Command("Continue", Command.OK, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 5);

    private StringItem createNewItem = new StringItem(null, "Create new", Item.HYPERLINK);
    private StringItem existingItem = new StringItem(null, "Existing", Item.HYPERLINK);

    /**
     * Set to 1 before the task is queued; run checks it.
     */
    private int testState;
    /**
     * 1 for success, 2 for a security exception, 3 for an I/O error, as returned by
     * testConnection.
     */
    private int testResult;
    private String errorMessage = "";

    public static NewMessageForm getInstance()
    {
        if (instance == null)
            instance = new NewMessageForm();

        return instance;
    }

    public NewMessageForm()
    {
        super(null);

        configureItem(createNewItem);
        configureItem(existingItem);

        // Any other mode leaves the form empty apart from its command listener.
        if (Settings.loginMode == 1)
            showWelcome();
        else if (Settings.loginMode == 2)
            showAccountPrompt();

        setCommandListener(this);
    }

    private void configureItem(Item item)
    {
        item.setItemCommandListener(this);
        item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        // Selecting either hyperlink fires continueCommand at the item listener, which tells the
        // two choices apart by item.
        item.setDefaultCommand(continueCommand);
        item.addCommand(exitCommand);
    }

    private void showWelcome()
    {
        deleteAll();
        setTitle("Connection test");
        append("Welcome to mySend!");
        append("Please choose \"Continue\" to test your internet connection.");
        addCommand(continueCommand);
        addCommand(exitCommand);
    }

    private void showAccountPrompt()
    {
        deleteAll();
        // Form-level commands are removed; each hyperlink item carries its own Continue and Exit.
        removeCommand(continueCommand);
        removeCommand(exitCommand);
        setTitle("User account");
        append("Choose \"Create new\" to create a new user account. Choose \"Existing\" to use an existing account.\n");
        append(createNewItem);
        append(existingItem);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == exitCommand)
        {
            MainController.instance.exitApp();
        }
        else
        {
            // Only the welcome page reacts here; on the account page or the error page a non-exit
            // command does nothing.
            if (getTitle().equals("Connection test"))
            {
                testState = 1;

                Alert alert = new Alert("Connection test", "Connecting...", null, null);
                // The very long timeout keeps the alert up until run replaces it.
                alert.setTimeout(Integer.MAX_VALUE);
                MainController.showScreen(alert);
                // The socket work runs as a queued task rather than inside this command callback.
                MainController.queueTask(this);
            }
        }
    }

    public final void commandAction(Command c, Item item)
    {
        if (c == exitCommand)
        {
            MainController.instance.exitApp();
        } else if (item == existingItem)
        {
            final NewAccountScreen na = NewAccountScreen.getInstance();
            na.setReturnScreen(this);
            MainController.showScreen(na);
        } else if (item == createNewItem)
        {
            final RegisterForm rf = RegisterForm.getInstance();
            rf.setReturnScreen(this);
            MainController.showScreen(rf);
        }
    }

    /**
     * Success only requires opening the connection and both streams; nothing is sent or read.
     */
    private int testConnection()
    {
        SocketConnection socketConnection = null;
        String url = "socket://" + Settings.serverAddress;

        try
        {
            // open both streams to the server as a diagnostic test
            socketConnection = (SocketConnection) Connector.open(url, Connector.READ_WRITE);

            final DataInputStream dis = socketConnection.openDataInputStream();
            final DataOutputStream dos = socketConnection.openDataOutputStream();

            // close connection
            dos.close();
            dis.close();
            socketConnection.close();

            // Saved so that the next start goes straight to the account page.
            Settings.loginMode = 2;
            Settings.saveSettings();

            return 1;
        }
        catch (SecurityException se)
        {
            if (socketConnection != null)
            {
                try
                {
                    socketConnection.close();
                }
                catch (IOException ioe)
                {
                }
            }

            // Kept for showError to display.
            errorMessage = se.toString();

            return 2;
        }
        catch (IOException ioe)
        {
            if (socketConnection != null)
            {
                try
                {
                    socketConnection.close();
                }
                catch (IOException ioe2)
                {
                }
            }

            errorMessage = ioe.toString();

            return 3;
        }
    }

    public final void run()
    {
        if (testState == 1)
        {
            testResult = testConnection();
            if (testResult == 1)
            {
                Alert alert = new Alert("Info", "Connection test successful.", null, null);
                alert.setTimeout(Alert.FOREVER);
                // showAccountPrompt then rebuilds this form underneath the alert shown over it.
                MainController.showAlertOver(alert, this);
                showAccountPrompt();
            }
            else
            {
                showError();
                return;
            }
        }
    }

    private void showError()
    {
        deleteAll();
        // Exit stays on the form, so the user can still leave from the error page.
        removeCommand(continueCommand);
        setTitle("Error");
        if (testResult == 2)
        {
            append(new StringBuffer().append("Connecting failed: ").append(errorMessage).toString());
        } else if (testResult == 3)
        {
            // An I/O error also gets a help note; a security error shows only its message.
            append(new StringItem("Connecting failed: ",
                    new StringBuffer().append("\r\n").append(errorMessage).append("\r\n\r\n").toString()));
            append(new StringItem("Help", "\r\nPlease check your internet/Java settings. Contact your provider for details on how to configure your phone."));
        }
        MainController.showScreen(this);
    }
}
