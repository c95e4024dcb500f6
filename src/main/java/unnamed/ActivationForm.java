/*
 * Collects a 25-digit registration code as five groups of five digits, typed one group at a time
 * into a numeric field, and shows progress in a dash-separated display above it. Each finished
 * group is checked for digits and stored at partIndex. After the fifth group the whole code is
 * verified with a weighted checksum. On success the field is removed and a Send command sends the
 * digits without dashes to the server. A failed checksum clears every group and restarts at group
 * 0.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ActivationForm extends BaseForm implements
		CommandListener, ItemStateListener {
	/**
	 * Each slot holds five digits or the five-underscore placeholder, so formatCode(false) always
	 * yields exactly 25 characters.
	 */
	private String[] codeParts = new String[5];
	private StringItem codeDisplay;
	private TextField codeField = new TextField("Reg. No.", null, 5, TextField.NUMERIC);
	private Command sendCommand = new Command("Send", Command.OK, 0);
	public int partIndex = 0;

	public ActivationForm() {
		super("Enter code");
		setReturnScreen(MainController.instance.getUserAccountMenu());
		resetParts();
		codeDisplay = new StringItem("", formatCode(true));
		setItemStateListener(this);
		append(codeDisplay);
		append(codeField);
	}

	private void resetParts() {
		for (int i = 0; i < 5; i++) {
			codeParts[i] = "_____";
		}
	}

	public final void itemStateChanged(Item item) {
		if (item.equals(codeField)
				&& codeField.getString().length() == 5) {
			onCodeEntered();
		}
	}

	private void onCodeEntered() {
		boolean invalid = true;
		char[] buf = new char[5];
		int len = codeField.getChars(buf);
		// j reaches 4 only if the first five characters are all digits, so a shorter entry or one
		// with a non-digit stays invalid.
		for (int j = 0; j < len
				&& Character.isDigit(buf[j]); j++) {
			if (j == 4) {
				invalid = false;
			}
		}
		if (invalid) {
			showError();
			return;
		}
		codeParts[partIndex] = new String(buf);
		codeField.setString("");
		if (partIndex == 4) {
			if (validateCode()) {
				addCommand(sendCommand);
				// Item 1 is the code field appended in the constructor; removing it stops further
				// input once the code is complete.
				delete(1);
			} else {
				resetParts();
				partIndex = 0;
				AppUtil.showAlert("Info",
						"Input error, please try again.", this);
			}
		} else {
			// Resets the next group to the placeholder, so the display marks where input
			// continues.
			codeParts[++partIndex] = "_____";
		}

		codeDisplay.setText(formatCode(true));
	}

	private void showError() {
		removeCommand(sendCommand);
		AppUtil.showAlert("Info", "Please check input.", this);
	}

	private String formatCode(boolean withSeparators) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			sb.append(codeParts[i]);
			if (withSeparators) {
				sb.append('-');
			}
		}
		sb.append(codeParts[4]);
		return sb.toString();
	}

	private boolean validateCode() {
		String code = formatCode(false);
		int sum = 0;
		// Each digit is weighted by its position, e.g. a 7 in third place adds 21. The last two
		// digits are part of this sum and must also equal the sum mod 101.
		for (int i = 0; i < 25; i++) {
			char digit = code.charAt(i);
			sum += (i + 1) * Character.digit(digit, 10);
		}
		if (sum % 101 == Integer.parseInt(code.substring(23))) {
			return true;
		} else {
			return false;
		}
	}

	public final void handleCommand(Command cmd) {
		if (cmd == sendCommand) {
			Alert alert = AppUtil.showAlert("Info",
					"Sending data...", this);
			Packet pkt = new Packet(32, 1);
			pkt.addText(formatCode(false));
			if (SessionManager.send(pkt)) {
				alert.setString("...sent.");
			}
		}
	}
}
