/*
 * Single-instance form that collects a user ID and password for a new account. Its Continue link
 * stores both into Settings with an empty auth token and login mode 3, shows a Connecting alert,
 * calls SessionManager.connect and then shows list 0. Exit closes the app.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class NewAccountScreen extends BaseForm implements ItemCommandListener {
	private TextField userIdField = new TextField("User ID:", null, 64,
			TextField.ANY);
	private TextField passwordField = new TextField("Password:", null, 120,
			TextField.PASSWORD);
	private StringItem continueItem = new StringItem(null, "Continue", Item.HYPERLINK);
	private static NewAccountScreen instance;

	/**
	 * Creates the shared screen on the first call and returns that same one afterwards.
	 */
	public static NewAccountScreen getInstance() {
		if (instance == null) {
			instance = new NewAccountScreen();
		}
		return instance;
	}

	private NewAccountScreen() {
		super(null);
		setTitle("New Account");
		// Since ANY is 0, this leaves ANY in place with predictive input turned off.
		userIdField.setConstraints(TextField.NON_PREDICTIVE);
		userIdField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		append(userIdField);
		append(passwordField);
		continueItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		continueItem.setDefaultCommand(MainController.continueCommand);
		continueItem.setItemCommandListener(this);
		append(continueItem);
		addCommand(MainController.exitCommand);
	}

	/**
	 * Runs for any command on the Continue item; the values are not checked, so empty strings are
	 * stored as they are.
	 */
	public final void commandAction(Command c, Item i) {
		String userId = userIdField.getString();
		String password = passwordField.getString();
		Settings.userId=userId;
		Settings.password=password;
		Settings.authToken="";
		Settings.loginMode=3;
		AppUtil.showAlert("Info", "Connecting...",
				MainController.instance.getMainMenu());
		SessionManager.connect();
		MainController.showListByIndex(0);
	}

	public final void handleCommand(Command c) {
		if (c == MainController.exitCommand) {
			MainController.instance.exitApp();
		}
	}

}
