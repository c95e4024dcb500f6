/*
 * Runs a Bluetooth contact exchange as a queued task. startSearch and startAccept set the mode and
 * queue the task, and run then follows the sender path (connect, exchange as client) or the
 * receiver path (start server, accept, exchange as server). Progress shows in an alert with a
 * gauge and a Cancel command. Cancel or dismiss returns to the list and drops the session. A
 * failure turns the alert into an error message, and success opens a ContactEditor for the
 * received contact.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

public final class ContactExchangeTask implements CommandListener, Runnable {
	private Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	public List list;
	
	private BluetoothConnection session;
	/**
	 * 1 runs the sender path and 2 the receiver path; the default 0 makes run do nothing.
	 */
	private int state;
	
	public ContactExchangeTask(List list) {
		this.list = list;
	}

	public final void startSearch() {
		// The mode must be set before queueing, because run reads it when it executes.
		state = 1;
		MainController.queueTask(this);
	}

	public final void startAccept() {
		state = 2;
		MainController.queueTask(this);
	}

	/**
	 * Created on first use. commandAction sets it back to null on cancel, so a later exchange
	 * starts with a new connection.
	 */
	private BluetoothConnection getSession() {
		if (session == null) {
			session = new BluetoothConnection();
		}
		
		return session;
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		// The cast relies on this listener being set only on the progress alerts built in run.
		if (command == cancelCommand || command == Alert.DISMISS_COMMAND) {
			MainController.showScreen(list);
			
			if (session != null) {
				session.disconnect();
				session = null;
			}
			
			((Alert)displayable).setIndicator(null);
		}
	}

	public final void run() {
		if (state == 1) {
			Alert alert;
			
			Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);

			alert = new Alert("Send contact", "Searching receiver...", null, null);
			// A timeout this long keeps the progress alert up until the exchange code replaces its
			// text or state.
			alert.setTimeout(Integer.MAX_VALUE);
			alert.addCommand(cancelCommand);
			setIndicator(alert, gauge);
			alert.setCommandListener(this);
			MainController.showScreen(alert);
			
			try {
				BluetoothConnection conn = getSession();
				conn.connectToServer();
			} catch (BluetoothStateException e) {
				showError(alert, "No receiver found.");
				
				return;
			} catch (IOException e) {
				showError(alert, "No receiver found.");
				
				return;
			}
			
			alert.setString("Receiver connected...");
			MainController.showScreen(alert);
			
			// Download contact.
			Contact contact = null;
			try {
				contact = getSession().exchangeAsClient();
			} catch (IOException e) {
				showError(alert, "Error: " + e.getMessage());
				
				return;
			}
	
			// For an indefinite gauge, 0 is CONTINUOUS_IDLE, so the animation stops once the
			// transfer is done.
			gauge.setValue(0);
			showContact(alert, contact);
		} else if (state == 2) {
			Alert alert;
			
			alert = new Alert("Contact received", "Opening server connection...", null, null);
			
			Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			setIndicator(alert, gauge);
			
			alert.setTimeout(Integer.MAX_VALUE);
			
			alert.addCommand(cancelCommand);
			alert.setCommandListener(this);
			
			MainController.showScreen(alert);
			
			try {
				getSession().startServer();
			} catch (BluetoothStateException e) {
				showError(alert, "Opening server connection failed: " + e);
				
				return;
			} catch (IOException e) {
				showError(alert, "Opening server connection failed: " + e);
				
				return;
			} catch (SecurityException e) {
				showError(alert, "Server connection not available: " + e);
				
				return;
			}

			gauge.setValue(0);
			alert.setString("Waiting for sender...");
			
			try {
				getSession().acceptClient();
			} catch (IOException e) {
				showError(alert, "Error connecting: " + e);
				
				return;
			}

			// 2 is CONTINUOUS_RUNNING, so the gauge animates again after it was idled while
			// waiting for a sender.
			gauge.setValue(2);
			alert.setString("Sender connected...");
			MainController.showScreen(alert);
			
			// Download contact.
			Contact contact = null;
			try {
				contact = getSession().exchangeAsServer();
			} catch (IOException e) {
				showError(alert, "Error: " + e);
				
				return;
			}
	
			gauge.setValue(0);
			showContact(alert, contact);
		}
	}

	/**
	 * MicroEmulator 2.0.4 refuses every gauge as an alert indicator; the alert then goes without.
	 */
	private static void setIndicator(Alert alert, Gauge gauge) {
		try {
			alert.setIndicator(gauge);
		} catch (IllegalArgumentException e) {
		}
	}

	private void showError(Alert alert, String message) {
		alert.removeCommand(cancelCommand);
		// The command listener stays set, so dismissing the error goes through commandAction and
		// back to the list.
		alert.setTimeout(Alert.FOREVER);
		alert.setIndicator(null);
		alert.setTitle("Error");
		alert.setString(message);
		getSession().disconnect();
	}

	private void showContact(Alert alert, Contact contact) {
		getSession().disconnect();
		alert.removeCommand(cancelCommand);
		// The listener is cleared so that dismissing is left to the display, which then moves on
		// to the ContactEditor shown beneath the alert.
		alert.setCommandListener(null);
		alert.setString("New contact added.");
		alert.setTimeout(Alert.FOREVER);
		
		MainController.showAlertOver(alert, new ContactEditor(contact));
	}
}
