/*
 * Lets the user switch four message settings as checkboxes and save them. The Save command shows a
 * message and hands run to MainController.runOnUiThread. run copies the boxes into Settings, saves
 * them and returns to the options menu.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

public final class MessagesOptionsForm extends BaseForm implements Runnable {
    /**
     * The label order fixes each flag's index in the constructor array and in run, so all three
     * must be reordered together.
     */
    private static final String[] optionLabels = {
        "Save sent messages",
        "Show sending confirmation",
        "Enumerate messages",
        "Send messages in outbox"
    };
    private final ChoiceGroup optionsGroup = new ChoiceGroup("Messages", ChoiceGroup.MULTIPLE, optionLabels, null);

    public MessagesOptionsForm() {
        super("Options");
        setReturnScreen(MainController.instance.getOptionsMenu());
        optionsGroup.setSelectedFlags(new boolean[] {
            Settings.saveSentMessages,
            Settings.showSendingConfirmation,
            Settings.enumerateMessages,
            Settings.sendOutboxOnConnect
        });
        append(optionsGroup);
        addCommand(MainController.saveCommand);
    }

    public final void handleCommand(Command cmd) {
        if (cmd == MainController.saveCommand) {
            AppUtil.showTimedMessage("Info", "Saving options...");
            MainController.runOnUiThread(this);
        }
    }

    public final void run() {
        boolean[] flags = new boolean[optionLabels.length];
        optionsGroup.getSelectedFlags(flags);
        Settings.saveSentMessages = flags[0];
        Settings.showSendingConfirmation = flags[1];
        // Compared before the assignment below, so the old value is still available.
        boolean enumerateChanged = Settings.enumerateMessages != flags[2];
        Settings.enumerateMessages = flags[2];
        Settings.sendOutboxOnConnect = flags[3];
        Settings.saveSettings();
        // Only a change of the enumeration option rebuilds the labels of message lists 0 to 3; the
        // other options leave the lists as shown.
        if (enumerateChanged) {
            MainController.getMessageList(0).refresh();
            MainController.getMessageList(2).refresh();
            MainController.getMessageList(1).refresh();
            MainController.getMessageList(3).refresh();
        }
        MainController.showScreen(MainController.instance.getOptionsMenu());
    }
}
