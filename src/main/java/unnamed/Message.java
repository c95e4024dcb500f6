/*
 * Holds one message record with its text, times, status, optional attachment and a flags byte in
 * which 0x10 marks unread and 0x20 answered. The linked contact is written only as contactIndex
 * and senderId. getContact reloads the object on first use through ContactStore.findContact and
 * then keeps it.
 */
package unnamed;

public final class Message extends StoredRecord {
	private Contact contact;
	private String senderId = "";
	private int contactIndex;
	public String receiver = "";
	public long timestamp;
	public long modifiedTime;
	public long createdTime;
	public String text = "";
	public short status;
	public byte[] attachment;
	// bit 0x10: read, bit 0x20: delivered
	public byte flags = 0x10;
	public int sendResult;
	public int decodeStatus;
	public int decodeError;

	public Message() {
	}

	public Message(int type) {
		this.type = type;
	}

	public final void writeTo(ByteWriter w) {
		w.putString(senderId);
		w.putInt(contactIndex);
		w.putLong(createdTime);
		w.putLong(modifiedTime);
		w.putLong(timestamp);
		w.putShort(status);
		// readFrom reads and drops this byte, so type is not restored from the stream.
		w.putByte((byte) getType());
		w.putByte(flags);
		w.putString(receiver);
		w.putString(text);
		// -1 marks no attachment, so readFrom can tell null from an empty array, which is written
		// with length 0.
		if (attachment != null) {
			w.putInt(attachment.length);
			w.putBytes(attachment);
		} else {
			w.putInt(-1);
		}
		w.putInt(sendResult);
	}

	public final void readFrom(DataReader r) throws java.io.IOException {
		senderId = r.readString();
		contactIndex = r.readInt();
		createdTime = r.readLong();
		modifiedTime = r.readLong();
		timestamp = r.readLong();
		status = r.readShort();
		r.readByte();// type
		flags = r.readByte();
		receiver = r.readString();
		text = r.readString();
		int length = r.readInt();
		if (length == -1) {
			attachment = null;
		} else {
			attachment = r.readBytes(length);
		}
		sendResult = r.readInt();
	}

	public final String getAddress() {
		Contact c = getContact();
		if (c != null) {
			return c.name;
		}
		return receiver;
	}

	public final void setContact(Contact contact) {
		this.contact = contact;
		if (contact != null) {
			// A null contact leaves contactIndex and senderId as they were.
			contactIndex = contact.contactId;
			senderId = contact.userId;
		}
	}

	public final void setType(int type) {
		this.type = type;
	}

	/**
	 * The flags byte doubles as the record type, so changing the unread or answered bit changes the
	 * type.
	 */
	public final byte getRecordType() {
		return flags;
	}

	public final void setUnread(boolean r) {
		if (r) {
			flags |= 0x10;
		} else {
			flags &= ~0x10;
		}
	}

	public final void setAnswered(boolean d) {
		if (d) {
			flags |= 0x20;
		} else {
			flags &= ~0x20;
		}
	}

	public final boolean isUnread() {
		if ((flags & 0x10) != 0) {
			return true;
		}
		return false;
	}


	public final int getType() {
		return type;
	}

	/**
	 * The lookup repeats on every call for as long as it finds no contact.
	 */
	public final Contact getContact() {
		if (contact == null) {
			contact = ContactStore.findContact(contactIndex);
		}
		return contact;
	}

}
