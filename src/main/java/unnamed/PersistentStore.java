/*
 * Abstract base for an encrypted record store. Subclasses supply empty records via newRecord. This
 * class serializes records through the shared ByteWriter, encrypts them with a per-store Storage
 * or the shared default, and writes them to an RMS store named Settings.storePrefix plus the given
 * name. Reads reverse this: fetch the bytes, decrypt them, and let the record parse itself with
 * readFrom. Before a record is rewritten or deleted, its stored bytes are overwritten with scratch
 * contents of the same length.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class PersistentStore {
	/**
	 * Static and shared by every store, so each use locks on it and resets it before releasing the
	 * lock.
	 */
	private static final ByteWriter buffer = new ByteWriter(3072); // to encode
																	// stuff

	private static boolean recycleBuffers = false;
	public Storage cipher = null;

	/**
	 * Source of the bytes used to overwrite records. It is grown as needed and is initialized
	 * before the static block below calls copyScratch.
	 */
	private static byte[] scratch = new byte[1024];

	// Overwrites data with the scratch buffer's contents, growing the buffer
	// first if it is too small.
	public static final void copyScratch(byte[] data) {
		// Doubles the buffer until it fits, e.g. 1024 -> 2048 -> 4096 for a 3000-byte array, then
		// copies the first data.length scratch bytes into data; null is ignored.
		if (data != null) {
			if (scratch.length < data.length) {
				scratch = new byte[scratch.length * 2];
				copyScratch(data);
			}
			System.arraycopy(scratch, 0, data, 0, data.length);
		}
	}

	/**
	 * A null seedKey makes this store share defaultCipher; otherwise it gets its own keyed
	 * Storage. name is set before openStore because buildStoreName reads it.
	 */
	public PersistentStore(String s, byte[] seedKey) {
		if (seedKey == null) {
			this.cipher = defaultCipher;
		} else {
			this.cipher = new Storage();
			this.cipher.setKey(seedKey);
		}
		name = s;
		openStore();
	}

	public PersistentStore(String s) {
		this(s, null);
	}

	private String name;

	private RecordStore recordStore = null;

	/**
	 * Creates the store if missing. On failure recordStore stays null and null is returned;
	 * openCount counts successful opens for closeStore.
	 */
	public final synchronized RecordStore openStore() {
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore(buildStoreName(),
						true);
				openCount++;
			} catch (Exception e) {
			}
		}
		return recordStore;
	}

	/**
	 * Serializes under the buffer lock and copies the bytes out before resetting, so encryption
	 * and the store write run without holding the lock. Returns the new record id, or -1 if
	 * serialization yields null or the store write fails; rec.id gets the same value.
	 */
	public int addRecord(StoredRecord rec) {
		int rId = -1;
		byte[] data;
		synchronized (buffer) {
			rec.writeTo(buffer);
			data = buffer.toByteArray();
			buffer.resetBuffer();
		}
		if (data == null) {
			return -1;
		}
		final int length = data.length;
		data = this.cipher.encrypt(data, length);
		try {
			RecordStore rs = this.openStore();
			rId = rs.addRecord(data, 0, data.length);
			if (Settings.closeAfterWrite == true) {
				this.closeStore();
			}
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreException e) {
		}
		rec.id = rId;
		return rId;
	}

	/**
	 * Returns -1 when the store is not open.
	 */
	public final int getRecordCount() {
		try {
			return openStore().getNumRecords();
		} catch (RecordStoreNotOpenException e) {
			return -1;
		}
	}

	public final RecordEnumeration enumerate(RecordFilter v,
			RecordComparator c, boolean k) {
		try {
			return openStore().enumerateRecords(v, c, k);
		} catch (RecordStoreNotOpenException e) {
			return null;
		}
	}

	public final StoredRecord[] loadAll() {
		return loadMatching(null, null);
	}

	/**
	 * Makes two passes over one non-updating enumeration: the first collects ids, and the second
	 * reads records after reset. ids[i] matches the i-th record only because both passes see the
	 * same order. A record that fails to parse is still returned, partly filled. An empty array
	 * rather than null is returned when nothing matches or the store is empty or fails.
	 */
	public final StoredRecord[] loadMatching(RecordComparator cc, RecordFilter fc) {
		int rc = getRecordCount();
		StoredRecord[] all = null;
		if (rc > 0) {
			try {
				RecordEnumeration enumerator = openStore().enumerateRecords(fc, cc, false);
				int[] ids = new int[enumerator.numRecords()];
				for (int i = 0; enumerator.hasNextElement(); i++) {
					ids[i] = enumerator.nextRecordId();
				}
				enumerator.reset();
				all = new StoredRecord[ids.length];
				for (int i = 0; enumerator.hasNextElement(); i++) {
					StoredRecord record = newRecord();
					// getRecord returns a copy; MicroEmulator's nextRecord hands out the stored array itself,
					// which the in-place decrypt below would overwrite
					byte[] encrypted = openStore().getRecord(enumerator.nextRecordId());
					byte[] plain = this.cipher.decrypt(encrypted,
							encrypted.length);
					DataReader inp = null;
					try {
						inp = new DataReader(plain);
						record.readFrom(inp);
					} catch (Exception e) {
					}
					record.id = ids[i];
					all[i] = record;

					if (recycleBuffers == true) {
						if (inp != null) {
							inp.closeQuietly();
						}
					}
				}
				enumerator.destroy();
			} catch (RecordStoreNotOpenException e) {
			} catch (InvalidRecordIDException e) {
			} catch (RecordStoreException e) {
			}
		}
		return all != null ? all : new StoredRecord[0];
	}

	private int openCount = 0;

	/**
	 * Closes once per counted open so the record store's own open count drops back, then forgets
	 * the handle so the next openStore reopens it.
	 */
	public final synchronized void closeStore() {
		if (this.recordStore != null) {
			try {
				while (this.openCount > 0) {
					this.recordStore.closeRecordStore();
					this.openCount--;
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
			this.recordStore = null;
		}
	}

	/**
	 * Overwrites the record's bytes before deleting it.
	 */
	public void deleteRecord(int id) {
		wipeRecord(id);
		try {
			openStore().deleteRecord(id);
		} catch (RecordStoreNotOpenException e) {
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Returns null if the id is invalid or the store fails. A parse error is swallowed, and the
	 * partly filled record is still returned with its id set.
	 */
	public StoredRecord readRecord(int id) {
		try {
			StoredRecord rec = newRecord();
			byte[] encrypted = openStore().getRecord(id);
			byte[] plain = this.cipher.decrypt(encrypted, encrypted.length);
			DataReader inp = null;
			try {
				inp = new DataReader(plain);
				rec.readFrom(inp);
			} catch (Exception e) {
			} finally {
				if (inp != null) {
					inp.closeQuietly();
				}
			}
			rec.id = id;
			if (recycleBuffers == true) {
				copyScratch(encrypted);
			}
			return rec;
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreException e) {
		}
		return null;
	}

	/**
	 * Holds the buffer lock for the whole update. The old bytes are overwritten first; if
	 * closeAfterWrite is set, the store is then closed and reopened by openStore. Finally the
	 * encrypted new bytes replace the record.
	 */
	public void updateRecord(StoredRecord rec) {
		int recordId = rec.id;
		synchronized (buffer) {
			rec.writeTo(buffer);
			byte[] data = buffer.toByteArray();
			final int length = data.length;
			data = this.cipher.encrypt(data, length);
			wipeRecord(recordId);
			if (Settings.closeAfterWrite == true) {
				this.closeStore();
			}
			try {
				openStore().setRecord(recordId, data, 0, data.length);
				if (Settings.closeAfterWrite == true) {
					this.closeStore();
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (InvalidRecordIDException e) {
			} catch (RecordStoreException e) {
			}
			buffer.resetBuffer();
		}
	}

	// Overwrites the stored record with the scratch buffer's contents.
	private void wipeRecord(int id) {
		try {
			// Keeps the record's size unchanged; scratch grows to size + 1024 when too small, e.g.
			// 2000 -> 3024.
			int size = openStore().getRecordSize(id);
			if (size > scratch.length) {
				scratch = new byte[size + 1024];
			}
			if (size >= 0) {
				openStore().setRecord(id, scratch, 0, size);
			}
		} catch (RecordStoreNotOpenException e1) {
		} catch (InvalidRecordIDException e1) {
		} catch (RecordStoreException e1) {
		}
	}

	private void wipeAllRecords() {
		RecordEnumeration en = enumerate(null, null, false);
		try {
			while (en.hasNextElement()) {
				wipeRecord(en.nextRecordId());
			}
		} catch (InvalidRecordIDException e) {
		}
		en.destroy();
		closeStore();
	}

	/**
	 * The store must be closed before RecordStore.deleteRecordStore, which throws while it is
	 * still open. The second close is harmless because closeStore does nothing once the handle is
	 * null.
	 */
	public final void deleteStore() {
		wipeAllRecords();
		closeStore();
		try {
			RecordStore.deleteRecordStore(buildStoreName());
		} catch (RecordStoreNotFoundException e) {
		} catch (Throwable e) {
		}
	}

	private String buildStoreName() {
		return new StringBuffer().append(Settings.storePrefix).append(name)
				.toString();
	}

	/**
	 * Supplies an empty record of the subclass's type for readFrom to fill.
	 */
	public abstract StoredRecord newRecord();

	public static final Storage defaultCipher = new Storage();

	static {
		// Keys the shared default cipher from a fixed 32-byte array, then overwrites that array
		// with scratch contents through copyScratch.
		byte[] data = new byte[32];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		defaultCipher.setKey(data);
		copyScratch(data);
	}
}
