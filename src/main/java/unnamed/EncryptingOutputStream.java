/*
 * Output stream that passes every byte through an Rc4Cipher before handing it to the wrapped
 * stream. The cipher state advances per byte, so bytes must reach the peer in the order its
 * decoder processes them.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class EncryptingOutputStream extends OutputStream {

	public OutputStream out;
	public Rc4Cipher scrambler = new Rc4Cipher();

	public EncryptingOutputStream(OutputStream stream) {
		out = stream;
	}

	public final void setKey(byte[] key) {
		scrambler.setKey(key);
	}

	public final void write(int b) throws IOException {
		out.write(scrambler.process(b));
	}

	public final void close() {
		try {
			out.close();
		} catch (IOException e) {
		}
	}

	public final void flush() throws IOException {
		out.flush();
	}

	/**
	 * Encrypts into a new array so the caller's buffer is left unchanged; & 0xFF maps the signed
	 * byte to 0-255.
	 */
	public final void write(byte[] b, int off, int len) throws IOException {
		byte[] encrypted = new byte[len];
		for (int i = 0; i < len; i++) {
			encrypted[i] = (byte) scrambler.process(b[off + i] & 0xFF);
		}
		out.write(encrypted, 0, len);
	}

	public final void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

}
