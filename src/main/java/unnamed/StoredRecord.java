/*
 * Base type for stored records: id starts at -1 and also serves as the hash code.
 */
package unnamed;

public abstract class StoredRecord {
	public int id=-1;
	public abstract void writeTo(ByteWriter dos);

	public abstract void readFrom(DataReader dis) throws java.io.IOException;
	
	public int hashCode(){
		return id;
	}
	
	public abstract String getAddress();
	public abstract byte getRecordType();
    public int type;
}
