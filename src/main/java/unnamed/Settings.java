package unnamed;

/**
 * Process-wide settings held in static fields. The single record instance only serializes these
 * statics.
 */
public final class Settings extends StoredRecord {
	public static String choicePrompt = "please choose";
	public static String dateFormat = "yyyy-mm-dd";
	/**
	 * Evaluated once when the class loads. Any Throwable, not just ClassNotFoundException, counts
	 * as unavailable.
	 */
	public static final boolean bluetoothAvailable = isClassAvailable("javax.bluetooth.LocalDevice");
	public static int loginMode = 1;
	public static Settings instance;
	public static byte[] nonce = new byte[8];
	public static byte[] sessionKey = new byte[32];
	public static String userId = "";
	public static String password = "";
	public static String authToken = "";
	public static String deviceName = "";
	public static int pingInterval = 900;
	public static boolean reconnectOnDisconnect = true;
	public static int retryDelay = 120;
	public static int retryCount = 10;
	public static int idleTimeout = 30;
	public static boolean notifyOnMessage = true;
	public static int maxMessageSize = 2000;
	public static String lastError = "";
	public static int readTimeout = 300;
	public static int writeTimeout = 600;
	public static String serverAddress="203.0.113.10:6669";
	public static String termsUrl="http://wap.messenger.example/agb.wml";
	public static boolean debugMode = false;
	public static boolean keepAliveEnabled = true;
	public static long lastSyncTime = 0;
	public static int pageSize = 50;
	public static boolean vibrateOnMessage = true;
	public static boolean soundEnabled = true;
	public static int historyLimit = 10;
	public static int maxRetriesPerMessage = 3;
	public static boolean compressionEnabled = true;
	public static boolean ackEnabled = true;
	public static boolean encryptionEnabled = false;
	public static boolean debugLogging = false;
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

	/**
	 * Creates the instance lazily with record id 1. saveSettings updates that record, so it has to
	 * be the record that loadSettings reads back.
	 */
	private static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
			instance.id = 1;
		}
		return instance;
	}

	/**
	 * The field order here is the stored format. read must consume exactly the same sequence, and
	 * a new field can only be added at the end, in both methods.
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
		w.putBoolean(notifyOnMessage);
		w.putInt(maxMessageSize);
		// nonce and sessionKey are written raw, without a length. read fills arrays of the same
		// fixed size, 8 and 32 bytes.
		w.putBytes(nonce);
		w.putBytes(sessionKey);
		w.putString(lastError);
		w.putInt(loginMode);
		w.putInt(readTimeout);
		w.putInt(writeTimeout);
		w.putString(serverAddress);
		w.putBoolean(keepAliveEnabled);
		w.putLong(lastSyncTime);
		w.putBoolean(debugMode);
		w.putInt(pageSize);
		w.putInt(historyLimit);
		w.putBoolean(compressionEnabled);
		w.putString(choicePrompt);
		w.putBoolean(encryptionEnabled);
		w.putInt(maxRetriesPerMessage);
		w.putBoolean(debugLogging);
		w.putString(dateFormat);
		w.putBoolean(ackEnabled);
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
		notifyOnMessage = r.readBoolean();
		maxMessageSize = r.readInt();
		// readFully fills the existing arrays in place, so every reference to nonce or sessionKey
		// stays valid after loading.
		r.readFully(nonce);
		r.readFully(sessionKey);
		lastError = r.readString();
		loginMode = r.readInt();
		readTimeout = r.readInt();
		writeTimeout = r.readInt();
		serverAddress = r.readString();
		keepAliveEnabled = r.readBoolean();
		lastSyncTime = r.readLong();
		debugMode = r.readBoolean();
		pageSize = r.readInt();
		historyLimit = r.readInt();
		compressionEnabled = r.readBoolean();
		choicePrompt = r.readString();
		encryptionEnabled = r.readBoolean();
		maxRetriesPerMessage = r.readInt();
		debugLogging = r.readBoolean();
		dateFormat = r.readString();
		ackEnabled = r.readBoolean();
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
		ListFactory.getFolder(8).updateRecord(getInstance());
	}

	/**
	 * Loads record 1 when the store has any records. If no instance results, it writes a default
	 * record instead. Any exception is swallowed, which leaves the current static values in use.
	 */
	public static void loadSettings() {
		try {
			if (ListFactory.getFolder(8).getRecordCount() > 0) {
				instance = (Settings) ListFactory.getFolder(8).readRecord(1);
			}
			if (instance == null)
				ListFactory.getFolder(8).addRecord2(getInstance());
			ListFactory.getFolder(8).closeStore();
		} catch (Exception e) {
		}
	}

}
