/*
 * Asks for a user id and starts an online contact request for it through RequestSender. A wait
 * alert is shown first, and run is then handed to MainController.runOnUiThread.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class OnlineContactForm extends BaseForm implements Runnable {
    public Command sendCommand = new Command("Send", Command.OK, 5);
    public TextField userIdField = new TextField("User ID", null, 64, TextField.ANY);
    private String userId;

    public OnlineContactForm() {
        super("New contact");
        // TextField.ANY is 0, so this replaces the constraints with plain text input with
        // prediction turned off.
        userIdField.setConstraints(TextField.NON_PREDICTIVE);
        userIdField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        setReturnScreen(MainController.instance.getNewContactMenu());
        append(userIdField);
        addCommand(sendCommand);
    }

    public final void handleCommand(Command cmd) {
        if (cmd == sendCommand) {
            userId = userIdField.getString();
            // Entering this exact word sends nothing; instead it enables the user account menu and
            // opens the infos menu.
            if (userId.equals("infoform")) {
                MainController.instance.setUserAccountEnabled(true);
                MainController.showScreen(MainController.instance.getInfosMenu());
                return;
            }
            Alert alert = new Alert("Info");
            alert.setString("New contact...");
            alert.setTimeout(Integer.MAX_VALUE);
            MainController.showScreen(alert);
            MainController.runOnUiThread(this);
        }
    }

    public final void run() {
        // Ids shorter than three characters are rejected with an alert that returns to this form.
        if (userId.length() >= 3) {
            RequestSender.getInstance().start(userId, this);
        } else {
            AppUtil.showAlert("Error", "User ID invalid.", this);
        }
    }
}
