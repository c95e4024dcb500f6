/*
 * Stores one contact's text fields and reaches its two keys through a separate key record in
 * folder 6, found by keyIndex. The key getters copy bytes out of that record and then zero it. The
 * setters load it, change one key, write it back, close the store and zero it again. After each
 * call, the loaded key record no longer holds its key bytes.
 */
package unnamed;

public final class Contact extends StoredRecord {
	public String name="";
	public String userId="";
	public int sessionIndex;
	public int contactId;
	public int keyIndex;//key ID
	public String phone="";
	public String notes="";

	/**
	 * The order here must match readFrom field for field; contactId sits between name and userId.
	 */
	public final void writeTo(ByteWriter w) {
		w.putString(name);
		w.putInt(contactId);
		w.putString(userId);
		w.putInt(sessionIndex);
		w.putInt(keyIndex);
		w.putString(phone);
		w.putString(notes);
	}

	public final void readFrom(DataReader r) throws java.io.IOException {
		name = r.readString();
		contactId = r.readInt();
		userId = r.readString();
		sessionIndex = r.readInt();
		keyIndex = r.readInt();
		phone = r.readString();
		notes = r.readString();
	}
	public final ContactKey getKeyRecord() {	    
		return (ContactKey) ListFactory.getFolder(6).readRecord(keyIndex);
	}

	public final byte[] getPrimaryKeyCopy() {
		ContactKey key=getKeyRecord();
		byte[] keyData = new byte[key.primaryKey.length];
		System.arraycopy(key.primaryKey, 0, keyData, 0, key.primaryKey.length);
		// The copy is taken first because wipe zeroes the record's arrays.
		key.wipe();
		return keyData;	
	}

	public final byte[] getSecondaryKeyCopy() {
	    ContactKey key=getKeyRecord();
		byte[] keyData = new byte[key.secondaryKey.length];
		System.arraycopy(key.secondaryKey, 0, keyData, 0, key.secondaryKey.length);
		key.wipe();
		return keyData;
	}

	public final synchronized void setPrimaryKey(byte[] key) {
		ContactKey contactKey=getKeyRecord();
		contactKey.setPrimaryKey(key);
		ListFactory s = ListFactory.getFolder(6);
		s.updateRecord(contactKey);
		s.closeStore();
		contactKey.wipe();
		PersistentStore.copyScratch(key);
	}

	public final synchronized void setSecondaryKey(byte[] key) {
		ContactKey contactKey=getKeyRecord();
		contactKey.setSecondaryKey(key);
		ListFactory s = ListFactory.getFolder(6);
		s.updateRecord(contactKey);
		s.closeStore();
		contactKey.wipe();
		PersistentStore.copyScratch(key);
	}

	public final String getAddress() {
		return name;
	}

	public final byte getRecordType() {
		return 0;
	}

	public final String getFingerprint() {
		byte[] mergedKey = AppUtil.hashOrdered(getPrimaryKeyCopy(), getSecondaryKeyCopy());
		byte[] hash = new byte[16];

		for(int i=-1;++i<16;) {
			// Takes every second byte of the merged hash, indexes 0, 2, ... 30, so mergedKey needs
			// at least 31 bytes.
			hash[i]=mergedKey[i << 1];
		}
		return AppUtil.toHex(hash);
	}

}
