package unnamed;

public final class TextMessage extends StoredRecord {
	private String address;
	public byte[] body;
	private byte[] attachment;
	public int timestamp;

	public TextMessage() {
	}
	
	public TextMessage(String address, byte[] body, byte[] attachment, int timestamp) {
		this.address=address;
		this.body=body;
		this.attachment=attachment;
		this.timestamp=timestamp;
	
	}
	
	/**
	 * Write message bytes
	 */
	public final void writeTo(ByteWriter dos){
		// Field order here must match readFrom exactly.
		dos.putString(address);
		dos.putInt(timestamp);
		
		dos.putShort((short) body.length);
		dos.putBytes(body);
		
		dos.putShort((short) attachment.length);
		dos.putBytes(attachment);
	}
	
	/**
	 * Reads the fields of this message.
	 * @param dis the reader to read from.
	 */
	public final void readFrom(DataReader dis){
		address=dis.readString();
		timestamp=dis.readIntValue();
		
		// Lengths are read as signed shorts, so only arrays of up to 32767 bytes round-trip.
		body=new byte[dis.readShortValue()];
		dis.readInto(body);
		
		attachment=new byte[dis.readShortValue()];
		dis.readInto(attachment);
	}
	
	
	/**
	 * Returns the address of this message.
	 * @return the address.
	 */
	public final String getAddress() {
		return address;
	}

	/**
	 * Returns the kind of this record.
	 * @return always 0.
	 */
	public final byte getRecordType() {
		return 0;
	}
}
