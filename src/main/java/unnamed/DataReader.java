/*
 * Reads primitive values and strings from a fixed byte array, turning each read failure, such as
 * running past the end of the data, into an unchecked RuntimeException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader extends DataInputStream {

	public DataReader(byte[] a) {
		super(new ByteArrayInputStream(a));
	}
	


/**
 * Any nonzero byte reads as true, so both 0x01 and 0xFF give true.
 */
public final boolean readFlag() {
	if(this.readByteValue()!=0)
		return true;
	return false;
}

public final byte readByteValue() {
	try{
		return this.readByte();
	}catch(Exception E){
		throw wrap(E);
	}
}

public final short readShortValue() {
	try{
		return this.readShort();
	}catch(Exception E){
		throw wrap(E);
	}
}

public final int readIntValue() {
	try{
		return this.readInt();
	}catch(Exception E){
		throw wrap(E);
	}
}

/**
 * A negative length fails at the allocation, before the try, so that exception is not wrapped.
 */
public final byte[] readBytes(int length) {
	byte[] bytes=new byte[length];

	try{
		this.readFully(bytes);
		return bytes;
	}catch(Exception E){
		throw wrap(E);
	}	
}

public final void readInto(byte[] bytes) {
	try{
		this.readFully(bytes);
	}catch(Exception E){
		throw wrap(E);
	}	
}

public final long readLongValue() {
	try{
		return this.readLong();
	}catch(Exception E){
		throw wrap(E);
	}
}

public final String readString() {
	try{
		return this.readUTF();
	}catch(Exception E){
		throw wrap(E);
	}
}

/**
 * Only the failure's toString text survives; the original exception is not kept as a cause.
 */
private static RuntimeException wrap(Exception E) {
	return new RuntimeException(E.toString());
}


public final void closeQuietly() {
	try {
		this.close();
	} catch (IOException e) {
		;
	}
}


public final int readUByte() {
	try{
		return this.readUnsignedByte();
	}catch(Exception E){
		throw wrap(E);
	}
}

public final int readUShort() {
	try{
		return this.readUnsignedShort();
	}catch(Exception E){
		throw wrap(E);
	}
}

}
