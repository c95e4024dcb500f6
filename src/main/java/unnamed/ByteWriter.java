package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Collects everything written into an in-memory buffer; the put methods return this so calls can
 * be chained.
 */
public final class ByteWriter extends DataOutputStream implements DataOutput  {
	public ByteWriter() {
		super(new ByteArrayOutputStream());
	}
	
	public ByteWriter(int size) {
		super(new ByteArrayOutputStream(size));
	}

	/**
	 * Returns a copy of all bytes written since construction or the last resetBuffer.
	 */
	public final byte[] toByteArray() {
		try {
			flush(); // Method declares exception, but does not throw.
		} catch (IOException e) {
		}
		
		// The cast holds because both constructors wrap a ByteArrayOutputStream.
		return ((ByteArrayOutputStream)this.out).toByteArray();
	}
	
	public final ByteWriter putByte(byte value) {
		try {
			writeByte(value); // Method declares exception, but does not throw.
		} catch (IOException e) {
		}
		return this;
	}
	
	public final ByteWriter putBoolean(boolean value) {
		// Encodes true as 1 and false as 0 in a single byte.
		return putByte(value ? (byte)1 : 0);
	}
	
	public final ByteWriter putShort(short value) {
		try {
			writeShort(value); // Method declares exception, but does not throw.
		} catch (IOException e) {
		}
		
		return this;
	}
	
	public final ByteWriter putInt(int value) {
		try {
			writeInt(value); // Method declares exception, but does not throw.
		} catch (IOException e) {
		}
		
		return this;
	}
	
	public final ByteWriter putLong(long value) {
		try {
			writeLong(value); // Method declares exception, but does not throw.
		} catch (IOException e) {
		}
		return this;
	}
	
	public final ByteWriter putBytes(byte[] bytes) {
		try {
			write(bytes);
		} catch (IOException e) {
		}
		
		return this;
	}
	
	public final ByteWriter putString(String value) {
		try {
			// Writes a two-byte length prefix followed by modified UTF-8, so a reader must use
			// readUTF.
			writeUTF(value); // Method declares exception, but does not throw.
		} catch (IOException e) {
		}
	
		return this;
	}
	
	/**
	 * Clears the buffer so the writer can be reused; the count kept by DataOutputStream is not
	 * reset.
	 */
	public final void resetBuffer() {
		((ByteArrayOutputStream)this.out).reset();
	}
}
