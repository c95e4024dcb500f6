/*
 * Text box for composing a message. Continue moves to the shared contact chooser if it has
 * entries. Back discards unchanged or empty text, writes edited text into an open draft, or asks
 * whether to save to Drafts. That question's Yes adds a new draft to list 2 with type 1 and a
 * placeholder receiver; both answers clear the text and go back.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public class WriteMessageScreen extends ActionTextBox {
	public String lastDraftText = "";
	public Message draft;

	public WriteMessageScreen() {
		super("Write new", null, Settings.maxMessageSize,
				TextField.INITIAL_CAPS_SENTENCE);
		addCommand(MainController.continueCommand);
		setCommandListener(this);
	}

	public void onCommand(Command c) {
		if (c == MainController.yesCommand) {
			Message message = new Message();
			message.text = getString();
			message.timestamp = System.currentTimeMillis();
			message.setType(1);
			message.receiver = "no receiver";
			MessageList draftsList = MainController.getMessageList(2);
			draftsList.addRecord(message);
			setString(null);
			MainController.showScreen(backScreen);
		} else if (c == MainController.noCommand) {
			setString(null);
			MainController.showScreen(backScreen);
		}
		if (c == MainController.continueCommand) {
			ContactChooser cChooser = ContactChooser.instance;
			if (cChooser.size() > 0) {
				MainController.showScreen(cChooser);
			} else {
				AppUtil.showAlert("Info", "No contacts available.", this);
			}
		}
	}

	public void goBack() {
		// lastDraftText holds the text last set through setString, so text equal to a loaded draft
		// counts as unchanged.
		if (getString().equals("") || getString().equals(lastDraftText)) {
			draft = null;
			setString(null);
			MainController.showScreen(backScreen);
		} else {
			if (draft != null) {
				draft.text = getString();
				MessageList dList = MainController.getMessageList(2);
				dList.updateRecord(draft);
				setString(null);
				draft = null;
				MainController.showScreen(dList);
			} else {
				MainController.showScreen(createAbortAlert());
			}
		}
	}

	/**
	 * Every text change made by code also updates lastDraftText, which goBack compares against.
	 */
	public void setString(String s) {
		lastDraftText = s;
		super.setString(s);
	}

	public final Alert createAbortAlert() {
		Alert alert = new Alert("Aborting", "Save message in Drafts?", null,
				null);
		alert.addCommand(MainController.yesCommand);
		alert.addCommand(MainController.noCommand);
		alert.setCommandListener(this);
		return alert;
	}

}
