/*
 * Sets up a Bluetooth serial-port (RFCOMM) link between two devices and exchanges contact keys
 * over it. One side calls startServer then acceptClient, the other connectToServer; both then call
 * their exchange method. That method runs a SessionCipher handshake, keys the stream ciphers in
 * both directions with the resulting secret, swaps user id, a random int and 32 random key bytes,
 * and stores the result as a contact. The Data streams sit on the cipher streams, which sit on the
 * raw connection. disconnect tears this down and restores the saved discoverable mode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothConnection {

	public LocalDevice localDevice = null;
	public DiscoveryAgent agent = null;
	public StreamConnectionNotifier notifier = null;
	public StreamConnection connection = null;
	public DataInputStream input = null;
	public DataOutputStream output = null;
	public String addr = null;

	public DecodingInputStream decryptingInput = null;
	public EncryptingOutputStream encryptingOutput = null;

	/**
	 * Saves the current discoverable mode for disconnect and makes the device generally
	 * discoverable. It then publishes a serial-port service under the UUID in the URL, which
	 * connectToServer looks up with the same UUID.
	 */
	public final void startServer() throws IOException, SecurityException {
		String addr = "btspp://localhost:" + "8B5376D9CCBDB39245D577921BB9230F";

		localDevice = LocalDevice.getLocalDevice();
		savedDiscoverable = localDevice.getDiscoverable();
		localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		notifier = (StreamConnectionNotifier) Connector.open(addr);
	}

	/**
	 * Blocks until a client connects. Because the Data streams wrap the cipher streams, every
	 * later read and write passes through them.
	 */
	public final void acceptClient() throws IOException {
		connection = ((StreamConnection) notifier.acceptAndOpen());
		decryptingInput = new DecodingInputStream(connection
				.openInputStream());
		encryptingOutput = new EncryptingOutputStream(connection
				.openOutputStream());
		input = new DataInputStream(decryptingInput);

		output = new DataOutputStream(encryptingOutput);
	}

	/**
	 * Both sides write their handshake before reading, so neither waits on the other; the peer's
	 * reply is read as exactly 16 + 32 + 8 = 56 bytes. After keying, the server first reads the
	 * client's id, int and 32-byte key and only then sends its own. The client does the reverse,
	 * and this mirrored order keeps both from blocking on a read at once.
	 */
	public final Contact exchangeAsServer() throws IOException {
		SessionCipher sessionCipher = new SessionCipher();
		byte[] header = sessionCipher.buildHandshake();
		output.write(header);
		output.flush();
		byte[] response = new byte[16 + 32 + 8];
		input.readFully(response);
		byte[] sharedSecret = sessionCipher.verifyHandshake(response);
		decryptingInput.setKey(sharedSecret);
		encryptingOutput.setKey(sharedSecret);
		String remoteUserId = input.readUTF();
		int contactId = input.readInt();
		byte[] remoteKey = new byte[32];
		input.readFully(remoteKey);
		byte[] ownKey = new byte[32];
		SeededRandom.getInstance().fillRandom(ownKey);
		int sessionIndex = SeededRandom.getInstance().nextInt();
		String id = Settings.userId;
		output.writeUTF(id);
		output.writeInt(sessionIndex);
		output.write(ownKey);
		output.flush();
		// Stores the contact from the local random int and key plus the peer's id, int and key,
		// then reads the new record back from folder 5 as a Contact.
		int newRecordId = MainController.storeContact(remoteUserId, sessionIndex, contactId,
				remoteUserId, ownKey, remoteKey);
		return (Contact) ListFactory.getFolder(5)
				.readRecord(newRecordId);
	}

	/**
	 * Discoverable mode found before this class changed it; disconnect puts it back.
	 */
	public int savedDiscoverable;

	/**
	 * Looks up the service by the same UUID that startServer publishes. Security 0 means no
	 * authentication or encryption is required, and false means the master role is not required. A
	 * null address means no device offered the service.
	 */
	public final void connectToServer() throws BluetoothStateException,
			IOException {
		localDevice = LocalDevice.getLocalDevice();
		savedDiscoverable = localDevice.getDiscoverable();
		agent = localDevice.getDiscoveryAgent();
		UUID uuid = new UUID("8B5376D9CCBDB39245D577921BB9230F", false);
		addr = agent.selectService(uuid, 0, false);
		if (addr == null) {
			throw new BluetoothStateException("No server found.");
		}
		connection = (StreamConnection) Connector.open(addr);
		decryptingInput = new DecodingInputStream(connection
				.openInputStream());
		encryptingOutput = new EncryptingOutputStream(connection
				.openOutputStream());
		input = new DataInputStream(decryptingInput);
		output = new DataOutputStream(encryptingOutput);
	}

	/**
	 * Mirror of exchangeAsServer: after the handshake the client sends its id, int and key before
	 * reading the server's.
	 */
	public final Contact exchangeAsClient() throws IOException {
		SessionCipher sessionCipher = new SessionCipher();
		byte[] header = sessionCipher.buildHandshake();
		output.write(header);
		output.flush();
		byte[] response = new byte[16 + 32 + 8];
		input.readFully(response);
		byte[] sharedSecret = sessionCipher.verifyHandshake(response);
		decryptingInput.setKey(sharedSecret);
		encryptingOutput.setKey(sharedSecret);
		byte[] ownKey = new byte[32];
		SeededRandom.getInstance().fillRandom(ownKey);
		int sessionIndex = SeededRandom.getInstance().nextInt();
		String id = Settings.userId;
		output.writeUTF(id);
		output.writeInt(sessionIndex);
		output.write(ownKey);
		output.flush();
		String remoteUserId = input.readUTF();
		int contactId = input.readInt();
		byte[] remoteKey = new byte[32];
		input.readFully(remoteKey);
		int newRecordId = MainController.storeContact(remoteUserId, sessionIndex, contactId,
				remoteUserId, ownKey, remoteKey);
		return (Contact) ListFactory.getFolder(5)
				.readRecord(newRecordId);
	}

	/**
	 * Null-checks each resource and swallows close errors, so it can run after a partial setup or
	 * a second time. The Data streams close before the cipher streams and the connection, and the
	 * notifier closes last.
	 */
	public final void disconnect() {
		if (agent != null) {
			agent = null;
		}
		if (localDevice != null) {
			try {
				localDevice.setDiscoverable(savedDiscoverable);
			} catch (BluetoothStateException e) {
			}
			localDevice = null;
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
			input = null;
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
			output = null;
		}
		if (encryptingOutput != null) {
			encryptingOutput.close();
			encryptingOutput = null;
		}
		if (decryptingInput != null) {
			decryptingInput.close();
			decryptingInput = null;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException e) {
			}
			notifier = null;
		}
		agent = null;
		addr = null;
	}
}
