/*
 * Shows date, time and user ID. When connected at construction, it also shows time online and
 * approximate bytes sent and received. A timer task on SessionManager.timer calls refresh every
 * second from construction on. stopRefresh cancels that task; until it is called, the task keeps
 * running.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.StringItem;

public final class StatusScreen extends BaseForm {
	public StringItem dateItem;
	public StringItem timeItem;
	public StringItem onlineItem;
	public StringItem sentItem;
	public StringItem receivedItem;
	/**
	 * Fixed at construction; a later connect or disconnect does not add or remove the connection
	 * lines.
	 */
	public boolean connected;
	public TimerTask refreshTask = new TimerTask() {
		private final StatusScreen screen=StatusScreen.this;
		public void run() {
			screen.refresh();
		}
	};

	public StatusScreen() {
		super("Status");
		setReturnScreen(MainController.instance.getConnectionMenu());
		dateItem = createItem("Date: ", null);
		timeItem = createItem("Time: ", null);
		append(dateItem);
		append(timeItem);
		appendItem(this, "User ID: ", Settings.userId);
		if (SessionManager.isConnected()) {
			connected = true;
			onlineItem = createItem("Connection: ", null);
			sentItem = createItem("Sent: ", null);
			receivedItem = createItem("Received: ", null);
			append(onlineItem);
			append(sentItem);
			append(receivedItem);
		} else {
			appendItem(this, "", "Connection closed.");
		}
		refresh();
		// A cancelled TimerTask cannot be scheduled again, so each screen instance refreshes only
		// until stopRefresh.
		SessionManager.timer.schedule(refreshTask, 0, 1000);
	}

	public final void stopRefresh() {
		refreshTask.cancel();
	}

	public final void refresh() {
		long time = System.currentTimeMillis();
		dateItem.setText(AppUtil.formatLongDate(time));
		timeItem.setText(AppUtil.formatHourMinute(time));
		if (connected) {
			long online = System.currentTimeMillis() - SessionManager.getConnectedSince();
			String onlineString = AppUtil.formatDuration(online);
			onlineItem.setText(" online " + onlineString);
			sentItem.setText(" ca. " + SessionManager.getBytesSent()
					+ " Bytes");
			receivedItem.setText(" ca. " + SessionManager.getBytesReceived()
					+ " Bytes");
		}
	}
}
