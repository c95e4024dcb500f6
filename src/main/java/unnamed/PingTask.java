package unnamed;

import java.util.TimerTask;

/**
 * Sends a ping and waits up to idleTimeout seconds for acknowledge(). If no acknowledgement
 * arrives after the send, the connection is closed.
 */
public final class PingTask extends TimerTask {
	private static final Packet pingPacket = new Packet(57, 0);
	public long sentTime;
	public long ackTime;

	public final void run() {
		// taken before the send, as the acknowledgement may come before send returns
		sentTime = System.currentTimeMillis();
		boolean sent = SessionManager.send(pingPacket);
		if (sent) {
			try {
				synchronized (this) {
					if (ackTime < sentTime) wait(Settings.idleTimeout * 1000);
				}
			} catch (InterruptedException e) {
			}
		}
		long diff = ackTime - sentTime;
		// ackTime stays older than sentTime when no acknowledgement arrived within the wait, and
		// the difference is then below 0.
		if (diff < 0) {
			SessionManager.closeConnection();
		}
	}

	public final void acknowledge() {
		synchronized (this) {
			ackTime = System.currentTimeMillis();
			notify();
		}
	}
}
