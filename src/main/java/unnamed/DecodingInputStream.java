package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DecodingInputStream extends InputStream
{
    private InputStream is;
    /**
     * data decoder
     */
    public Rc4Cipher decoder = new Rc4Cipher();

    /**
     * Constructor
     *
     * @param is the underlying stream
     */
    public DecodingInputStream(InputStream is)
    {
        this.is = is;
    }

    /**
     * Sets decoder key
     *
     * @param digest the key
     */
    public final void setKey(byte[] digest)
    {
        decoder.setKey(digest);
    }

    /**
     * Reads one byte and decodes it
     *
     * @return the decoded byte, or -1 at end of stream
     * @throws IOException
     */
    public final int read() throws IOException
    {
        int data = is.read();
        if (data == -1) return -1;

        return decoder.process(data);
    }

    /**
     * Counts available bytes
     *
     * @return number of bytes available in the underlying stream
     * @throws IOException
     */
    public final int available() throws IOException
    {
        return is.available();
    }

    /**
     * Closes the stream quietly
     */
    public final void close()
    {
        try
        {
            is.close();
        } catch (IOException ioe)
        {
        }
    }
}
