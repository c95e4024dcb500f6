/*
 * Shows alerts over the current screen and chains them. When an alert is already up, its title,
 * text and timeout are overwritten in place, and a modal (FOREVER) predecessor is saved on a stack
 * so that dismissing the new alert brings the old text back. The screen under the first alert is
 * kept in lastScreen and restored once the stack is empty. Only modal alerts get the shared
 * listener; timed alerts have none and empty the stack.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AlertHelper implements CommandListener
{
    /**
     * One listener is shared by every modal alert, since the stack and lastScreen are static.
     */
    private static final AlertHelper listener = new AlertHelper();
    private static final Stack alertStack = new Stack();
    private static Displayable lastScreen = null;

    public static void showAlert(final String title, final String message)
    {
        showAlert(title, message, Alert.FOREVER);
    }

    public static void showAlert(final String title, final String message, final int timeout)
    {
        Alert alert = new Alert(title, message, null, null);

        Displayable current = MainController.getCurrentScreen();
        if (!(current instanceof Alert))
        {
            // Set only when empty, so a chain of alerts returns to the screen under the first
            // alert and never to an alert.
            if (lastScreen == null) lastScreen = current;

            alert.setTimeout(timeout);

            if (timeout == Alert.FOREVER)
                alert.setCommandListener(listener);
            else
                alert.setCommandListener(null);

            MainController.getDisplay().setCurrent(alert);

        } else
        {
            // Reuses the alert already on screen instead of calling setCurrent again.
            alert = (Alert) current;
            final String oldTitle = alert.getTitle();
            final String oldMessage = alert.getString();
            final int oldTimeout = alert.getTimeout();
            alert.setTitle(title);
            alert.setString(message);
            alert.setTimeout(timeout);

            if (timeout == Alert.FOREVER)
                alert.setCommandListener(listener);
            else
            {
                alert.setCommandListener(null);
                // A timed alert clears pending modal ones, because no command will fire to pop
                // them.
                alertStack.removeAllElements();
            }

            // Only modal alerts are saved; a timed one being replaced would have expired on its
            // own.
            if (oldTimeout == Alert.FOREVER)
            {
                Alert a = new Alert(oldTitle, oldMessage, null, null);
                a.setTimeout(oldTimeout);
                alertStack.push(a);
            }
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Restores the newest saved alert into the same displayed alert d, so the user steps back
        // through the chain one alert at a time.
        if (!alertStack.empty())
        {
            final Alert a = (Alert) alertStack.pop();
            final String oldTitle = a.getTitle();
            final String oldMessage = a.getString();
            final int oldTimeout = a.getTimeout();
            final Alert a2 = (Alert) d;
            a2.setTitle(oldTitle);
            a2.setString(oldMessage);
            a2.setTimeout(oldTimeout);

            if (oldTimeout != Alert.FOREVER)
                a2.setCommandListener(null);
            else
                a2.setCommandListener(this);
        } else if (lastScreen != null)
        {
            // Cleared so the next alert chain records its own starting screen.
            MainController.showScreen(lastScreen);
            lastScreen = null;
        } else
        {
            MainController.showScreen(MainController.instance.getMainMenu());
        }
    }

}
