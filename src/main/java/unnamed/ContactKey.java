package unnamed;

/**
 * Stores two 32-byte keys for a contact. Both arrays are fixed in size and are filled in place.
 */
public final class ContactKey extends StoredRecord {
/**
 * the primary key.
 */
	public final transient byte[] primaryKey = new byte[32];
/**
 * the secondary key.
 */
	public final transient byte[] secondaryKey = new byte[32];

	public final void writeTo(ByteWriter w) {
		w.putBytes(primaryKey);
		w.putBytes(secondaryKey);
	}

	public final void readFrom(DataReader r) throws java.io.IOException {
		r.readFully(primaryKey);
		r.readFully(secondaryKey);
	}
/**
 * sets the primary key to the supplied value.
 * @param key the new key.
 */
	public final void setPrimaryKey(byte[] key) {
		// Copies exactly 32 bytes. A shorter key throws an exception, and any bytes past 32 are
		// ignored.
		System.arraycopy(key, 0, primaryKey, 0, 32);
	}
/**
 * sets the secondary key to the supplied value.
 * @param key the new key.
 */
	public final void setSecondaryKey(byte[] key) {
		System.arraycopy(key, 0, secondaryKey, 0, 32);
	}
/**
 * fills both keys with zeros.
 */
	public final void wipe() {
		// Callers wipe the key record after copying or saving, so key bytes do not stay in this
		// object.
		for(int i=0;i<32;i++) {
			secondaryKey[i]=primaryKey[i]=0;
		}
	}

	public final String getAddress() {
		return "ContactKey" + id;
	}

	public final byte getRecordType() {
		return 0;
	}

}
