/*
 * Form for the connection settings: ping interval, retries, retry delay and the two yes/no
 * choices. Its fields start from the current Settings values. Save parses them, clamps the ping
 * interval to 30–1800 and the retry delay to at least 30, and writes the corrected numbers back
 * into the fields. It then saves and returns to the options menu.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends BaseForm {
	/**
	 * NUMERIC with 4 characters limits input to at most 9999; a leading minus sign is also
	 * accepted.
	 */
	public TextField pingIntervalField = new TextField("Ping Interval:", Settings.pingInterval+"", 4,TextField.NUMERIC);
	public ChoiceGroup reconnectChoice = new ChoiceGroup("Reconnect on disconnection?", ChoiceGroup.EXCLUSIVE,
			new String[] {"Yes", "No"}, null);
	public ChoiceGroup connectOnStartChoice = new ChoiceGroup("Connect on startup?", ChoiceGroup.EXCLUSIVE,
			new String[] {"Yes", "No"}, null);
	public TextField retriesField = new TextField("Number of retries:", Settings.retryCount+"", 4,TextField.NUMERIC);
	public TextField retryDelayField = new TextField("Retry delay:", Settings.retryDelay+"", 4,TextField.NUMERIC);

	public SettingsScreen() {
		super("Connection");
		setReturnScreen(MainController.instance.getOptionsMenu());
		// Index 0 stands for Yes and 1 for No, mirroring the stored flag; an exclusive group needs
		// one selected entry.
		if(Settings.connectOnStartup) connectOnStartChoice.setSelectedIndex(0, true);
		else connectOnStartChoice.setSelectedIndex(1, true);
		append(connectOnStartChoice);
		append(pingIntervalField);
		if(Settings.reconnectOnDisconnect) reconnectChoice.setSelectedIndex(0, true);
		else reconnectChoice.setSelectedIndex(1, true);
		append(reconnectChoice);
		append(retriesField);
		append(retryDelayField);
		addCommand(MainController.saveCommand);
	}

	public final void handleCommand(Command c) {
		if (c == MainController.saveCommand) {
			// NUMERIC fields allow empty input, which Integer.parseInt refuses. Then the stored
			// settings are read back and nothing is saved.
			try {
				Settings.pingInterval = Integer.parseInt(pingIntervalField.getString());
				Settings.retryCount = Integer.parseInt(retriesField.getString());
				Settings.retryDelay = Integer.parseInt(retryDelayField.getString());
			} catch (NumberFormatException e) {
				Settings.loadSettings();
				AppUtil.showAlert("Info", "Please check input.", this);
				return;
			}
			// Index 0 is Yes, so a Yes choice sets the flag true.
			Settings.reconnectOnDisconnect = (reconnectChoice.getSelectedIndex() == 0);
			Settings.connectOnStartup = (connectOnStartChoice.getSelectedIndex() == 0);
			// For example, 10 becomes 30 and 5000 becomes 1800.
			if (Settings.pingInterval < 30) {
				Settings.pingInterval = 30;
				pingIntervalField.setString("30");
			}
			if (Settings.pingInterval > 1800) {
				Settings.pingInterval = 1800;
				pingIntervalField.setString("1800");
			}
			if (Settings.retryDelay < 30) {
				Settings.retryDelay = 30;
				retryDelayField.setString("30");
			}
			
			Settings.saveSettings();
			MainController.showScreen(MainController.instance.getOptionsMenu());
		}
	}
}
