/*
 * Shows a contact's editable name, phone and notes, plus its key index, user ID and fingerprint,
 * and saves edits back into the contacts list. Save shows a message and hands run to
 * MainController.runOnUiThread. run copies the fields into the Contact, removes it from the
 * contacts list and adds it again, refreshes message list 0 for a new contact, then goes back. The
 * phone field's Call command opens a tel: URL built from the typed number.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ContactEditor extends BaseForm implements Runnable, ItemCommandListener {
	private Command callCommand = new Command("Call", Command.OK, 5);
	private TextField nameField = new TextField("Name:", null, 64, TextField.INITIAL_CAPS_WORD);
	private TextField telField = new TextField("Tel:", null, 64, TextField.PHONENUMBER);
	private TextField notesField = new TextField("Notes:", null, 2000, TextField.INITIAL_CAPS_SENTENCE);
	private Contact contact;
	private boolean isNew;

	/**
	 * Chains to the one-argument constructor, then replaces its title, name text and return
	 * screen; contact must not be null here, since getAddress is called on it.
	 */
	public ContactEditor(Contact contact, boolean isNew) {
		this(contact);
		setTitle("New contact");
		nameField.setString(contact.getAddress());
		this.isNew = isNew;
 		setReturnScreen(MainController.getMessageList(0));
	}

	public ContactEditor(Contact contact) {
		super("Contact details");
		this.contact = contact;
		if (contact != null) {
			addCommand(MainController.saveCommand);
			telField.setDefaultCommand(callCommand);
			telField.setItemCommandListener(this);
			nameField.setString(contact.name);
			telField.setString(contact.phone);
			notesField.setString(contact.notes);
			append(nameField);
			append(telField);
			append(notesField);
			StringItem contactIdItem = new StringItem("Contact No.:",
					" " + contact.keyIndex);
			contactIdItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			append(contactIdItem);
			StringItem userIdItem = new StringItem("User ID:", " "
					+ contact.userId);
			userIdItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			append(userIdItem);
			StringItem checksumItem = new StringItem("Checksum: ", null);
			checksumItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			append(checksumItem);
			// The fingerprint is appended as plain text below the Checksum label.
			append((contact.getFingerprint()));
		} else {
			append("Error reading contact data.");
		}
 		setReturnScreen(MainController.instance.getContactsList());
	}

	public final void handleCommand(Command c) {
		if (c == MainController.saveCommand) {
			AppUtil.showTimedMessage("Info", "Saving...");
			MainController.runOnUiThread(this);
		}
	}

	public final void commandAction(Command c, Item i) {
		String phone = telField.getString();
		try {
			MainController.openUrl("tel:" + phone);
		} catch (ConnectionNotFoundException e) {
			// The alert is shown only when the number is empty; for a non-empty number the failure
			// passes silently.
			if (phone.equals("")) {
				AppUtil.showAlert("Problem",
						"Please choose phone no.",MainController.getCurrentScreen());
			}
		}
	}

	public final void run() {
		// An empty name falls back to the user ID, so the saved name is empty only if userId is
		// too.
		if (nameField.getString().equals(""))
			nameField.setString(contact.userId);
		contact.name = nameField.getString();
		contact.phone = telField.getString();
		contact.notes = notesField.getString();
		MainController.instance.getContactsList().removeItem(contact);
		MainController.instance.getContactsList().addRecord(contact);
		if (isNew) {
			MainController.getMessageList(0).refresh();
		}
		super.commandAction(MainController.backCommand, this);
	}
}
