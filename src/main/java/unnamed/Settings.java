/*
 * Holds every app setting as a static field and stores them all as one record, id 1, in folder 8.
 * writeTo and readFrom move the statics through the single shared instance, which carries no
 * values of its own, so the two methods must keep the same field order. loadSettings reads the
 * record if the folder has any, otherwise it adds a fresh one. saveSettings writes the current
 * values back.
 */
package unnamed;

public final class Settings extends StoredRecord {
	public static String signalFile = "please choose";
	public static String dateFormat = "yyyy-mm-dd";
	/**
	 * Checks at class load whether the Bluetooth API class can be loaded on this device.
	 */
	public static final boolean bluetoothAvailable = isClassAvailable("javax.bluetooth.LocalDevice");
	public static int loginMode = 1;
	public static Settings instance;
	/**
	 * readFrom fills these arrays by their length, so they must keep 8 and 32 bytes to match what
	 * was written.
	 */
	public static byte[] nonce = new byte[8];
	public static byte[] sessionKey = new byte[32];
	public static String userId = "";
	public static String password = "";
	public static String authToken = "";
	public static String email = "";
	public static int pingInterval = 900;
	public static boolean reconnectOnDisconnect = true;
	public static int retryDelay = 120;
	public static int retryCount = 10;
	public static int idleTimeout = 30;
	public static boolean saveSentMessages = true;
	public static int maxMessageSize = 2000;
	public static String storePrefix = "";
	public static int readTimeout = 300;
	public static int vibrateDuration = 600;
	public static String serverAddress="203.0.113.10:6669";
	public static String termsUrl="http://wap.messenger.example/agb.wml";
	public static boolean enumerateMessages = false;
	public static boolean showSendingConfirmation = true;
	public static long timeOffset = 0;
	public static int volume = 50;
	public static boolean closeAfterWrite = true;
	public static boolean vibrationEnabled = true;
	public static int vibrationLength = 10;
	public static int vibrationRepeats = 3;
	public static boolean soundEnabled = true;
	public static boolean standardSignal = true;
	public static boolean sendOutboxOnConnect = false;
	public static boolean navigationLinks = false;
	public static boolean connectOnStartup = true;
	public static boolean fullscreen = false;

	private static boolean isClassAvailable(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	private static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
			// Id 1 matches the record number loadSettings reads.
			instance.id = 1;
		}
		return instance;
	}

	/**
	 * New fields must be appended at the end here and in readFrom together; a mismatch shifts
	 * every later value.
	 */
	public final void writeTo(ByteWriter w) {
		w.putString(userId);
		w.putString(password);
		w.putString(authToken);
		w.putInt(pingInterval);
		w.putBoolean(reconnectOnDisconnect);
		w.putInt(retryDelay);
		w.putInt(retryCount);
		w.putInt(idleTimeout);
		w.putBoolean(saveSentMessages);
		w.putInt(maxMessageSize);
		w.putBytes(nonce);
		w.putBytes(sessionKey);
		w.putString(storePrefix);
		w.putInt(loginMode);
		w.putInt(readTimeout);
		w.putInt(vibrateDuration);
		w.putString(serverAddress);
		w.putBoolean(showSendingConfirmation);
		w.putLong(timeOffset);
		w.putBoolean(enumerateMessages);
		w.putInt(volume);
		w.putInt(vibrationLength);
		w.putBoolean(soundEnabled);
		w.putString(signalFile);
		w.putBoolean(sendOutboxOnConnect);
		w.putInt(vibrationRepeats);
		w.putBoolean(navigationLinks);
		w.putString(dateFormat);
		w.putBoolean(standardSignal);
		w.putBoolean(connectOnStartup);
		w.putBoolean(fullscreen);
	}

	public final void readFrom(DataReader r) throws java.io.IOException {
		userId = r.readString();
		password = r.readString();
		authToken = r.readString();
		pingInterval = r.readInt();
		reconnectOnDisconnect = r.readBoolean();
		retryDelay = r.readInt();
		retryCount = r.readInt();
		idleTimeout = r.readInt();
		saveSentMessages = r.readBoolean();
		maxMessageSize = r.readInt();
		r.readFully(nonce);
		r.readFully(sessionKey);
		storePrefix = r.readString();
		loginMode = r.readInt();
		readTimeout = r.readInt();
		vibrateDuration = r.readInt();
		serverAddress = r.readString();
		showSendingConfirmation = r.readBoolean();
		timeOffset = r.readLong();
		enumerateMessages = r.readBoolean();
		volume = r.readInt();
		vibrationLength = r.readInt();
		soundEnabled = r.readBoolean();
		signalFile = r.readString();
		sendOutboxOnConnect = r.readBoolean();
		vibrationRepeats = r.readInt();
		navigationLinks = r.readBoolean();
		dateFormat = r.readString();
		standardSignal = r.readBoolean();
		connectOnStartup = r.readBoolean();
		fullscreen = r.readBoolean();
	}

	public final String getAddress() {
		return "Options";
	}

	public final byte getRecordType() {
		return 0;
	}

	public static void saveSettings() {
		// The record's contents come from the static fields at write time, not from the instance.
		ListFactory.getFolder(8).updateRecord(getInstance());
	}

	public static void loadSettings() {
		// Errors are swallowed, so a failed load leaves the statics at whatever values they held
		// when reading stopped.
		try {
			if (ListFactory.getFolder(8).getRecordCount() > 0) {
				instance = (Settings) ListFactory.getFolder(8).readRecord(1);
			}
			// If the folder is empty or reading gives null, a new instance holding the current
			// values is added as the record.
			if (instance == null)
				ListFactory.getFolder(8).addRecord(getInstance());
			ListFactory.getFolder(8).closeStore();
		} catch (Exception e) {
		}
	}

}
