/*
 * Holds a message kind plus an ordered list of byte-array items and converts it to and from a flat
 * binary layout. The layout is a 2-byte kind, a 1-byte item count, then each item as a 2-byte
 * length followed by its bytes. Text items are stored as UTF-8, falling back to the platform
 * default encoding.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class Packet
{

	private Vector items;
	public int kind;
	
	private Packet()
	{
	}
	
	public Packet(byte[] binary)
	{
		DataReader reader = new DataReader(binary);
		this.kind = reader.readUShort();
		int count = reader.readUByte();
		this.items = new Vector(count);
		for (int i=0;i<count;i++)
		{
			int length = reader.readUShort();
			byte[] item = reader.readBytes(length);
			this.items.addElement(item);
		}
	}
	
	public Packet(int kind)
	{
		this.kind = kind;
		this.items = new Vector();
	}
	
	public Packet(int kind,int items)
	{
		this.kind = kind;
		this.items = new Vector(items);
	}
	
	public final int size()
	{
		return this.items.size();
	}
	
	public final void addItem(byte[] data)
	{
		this.items.addElement(data);
	}
	
	public final byte[] serialize()
	{
		int count = this.size();
		int packetSize = this.computeSize();
		ByteWriter writer = new ByteWriter(packetSize);
		writer.putShort((short)this.kind); 
		// The casts keep only the low bits, so the count must fit in one byte and each item length
		// in 16 bits to read back the same.
		writer.putByte((byte)count);  
		for (int i=0;i<count;i++)
		{
			byte[] data = (byte[])this.items.elementAt(i);
			writer.putShort((short)data.length);
			writer.putBytes(data);
		}
		byte[] result = writer.toByteArray();
		try
		{
			writer.close();
		}
		catch (IOException e)
		{
			/* swallow */
		}
		return result;
	}
	
	public final byte[] getItem(int index)
	{
		byte[] result = new byte[0];
		try
		{
			result = (byte[])this.items.elementAt(index);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			/* out of range: return an empty item */
		}
		return result;
	}

	public final String getText(int index)
	{
		byte[] bytes = this.getItem(index);
		String result = null;
		try
		{
			// An out-of-range index yields an empty string, since getItem returns an empty array.
			result = new String(bytes,"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			result = new String(bytes);
		}
		return result;
	}
	
	public final void addText(String text)
	{
		byte[] bytes;
		try
		{
			bytes = text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = text.getBytes();
		}
		this.addItem(bytes);
	}
	
	private int computeSize()
	{
		int result = 3; // kind (2 bytes) + item count (1 byte)
		for (int i=0;i<this.items.size();i++)
		{
			byte[] item = (byte[])this.items.elementAt(i);
			// Each item adds its 2-byte length prefix; kind 5 with items of 2 and 0 bytes totals 3
			// + 4 + 2 = 9 bytes.
			result += 2;
			result += item.length;
		}
		return result;
	}
	
}
