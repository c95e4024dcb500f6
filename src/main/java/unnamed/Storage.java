package unnamed;

/**
 * The cipher of the record stores, the profile keys and the messages: a Feistel network of four
 * rounds over the two halves of the data, each round XORing one half with a HashDigest keystream
 * of the key, the round number and the other half. Messages carry a check value, the first bytes
 * of a HashDigest of key and plaintext, so that a wrong key is found.
 */
public final class Storage {
	/**
	 * Four rounds alternate the halves, so each half is changed twice; decrypt runs the same
	 * rounds in reverse order.
	 */
	private static final int ROUNDS = 4;
	/**
	 * The first 8 of the 32 digest bytes are kept as the check value.
	 */
	private static final int CHECK_LENGTH = 8;

	// Working buffers shared by all instances, wiped by clear().
	private static final HashDigest digest = new HashDigest();
	/**
	 * Only used under the class lock held by check and feistel, since every instance shares them.
	 */
	private static final byte[] seed = new byte[32];
	private static final byte[] block = new byte[32];

	private byte[] key = new byte[0];

	public final void setKey(byte[] newKey) {
		// A copy, because callers wipe their key arrays right after handing them over.
		key = new byte[newKey.length];
		// reset wipes only this copy and never the caller's array.
		System.arraycopy(newKey, 0, key, 0, newKey.length);
	}

	/**
	 * The direction is chosen by the call that follows: process encrypts, processAndVerify
	 * decrypts.
	 */
	public final void init(boolean encrypt, byte[] newKey) {
		setKey(newKey);
	}

	/**
	 * In place and without a check value, so the length stays len; returns the same array.
	 */
	public final byte[] encrypt(byte[] data, int len) {
		feistel(key, data, len, true);
		return data;
	}

	public final byte[] decrypt(byte[] data, int len) {
		feistel(key, data, len, false);
		return data;
	}

	/**
	 * Returns the ciphertext of data[0..len) followed by its check value.
	 */
	public final byte[] process(byte[] data, int len) {
		// The check value sits after the ciphertext and is not itself enciphered, since feistel
		// covers only the first len bytes.
		byte[] out = new byte[len + CHECK_LENGTH];
		System.arraycopy(data, 0, out, 0, len);
		// The check is taken over the plaintext, before it is enciphered.
		check(key, out, len, out, len);
		feistel(key, out, len, true);
		return out;
	}

	/**
	 * Returns the plaintext of what process made, or null when its check value does not match.
	 */
	public final byte[] processAndVerify(byte[] data, int len) {
		// Shorter input cannot hold a check value. Exactly 8 bytes is an empty plaintext: feistel
		// then changes nothing.
		if (len < CHECK_LENGTH) {
			return null;
		}
		int plainLength = len - CHECK_LENGTH;
		byte[] plain = new byte[plainLength];
		// data is left untouched; only this copy is deciphered.
		System.arraycopy(data, 0, plain, 0, plainLength);
		feistel(key, plain, plainLength, false);
		byte[] expected = new byte[CHECK_LENGTH];
		check(key, plain, plainLength, expected, 0);
		for (int i = 0; i < CHECK_LENGTH; i++) {
			if (expected[i] != data[plainLength + i]) {
				return null;
			}
		}
		return plain;
	}

	/**
	 * Wipes this instance's key.
	 */
	public final void reset() {
		for (int i = 0; i < key.length; i++) {
			key[i] = 0;
		}
	}

	/**
	 * Wipes the shared working buffers; the keys of the instances stay.
	 */
	public static synchronized void clear() {
		for (int i = 0; i < 32; i++) {
			seed[i] = block[i] = 0;
		}
	}

	/**
	 * The caller's array may be longer than len (process passes out), so only the first len bytes
	 * are hashed.
	 */
	private static synchronized void check(byte[] key, byte[] plain, int len, byte[] out, int offset) {
		byte[] text = new byte[len];
		System.arraycopy(plain, 0, text, 0, len);
		digest.update(key);
		digest.update(text);
		digest.writeDigest(block, 0);
		System.arraycopy(block, 0, out, offset, CHECK_LENGTH);
	}

	/**
	 * Each round changes one half from the other, unchanged half, so repeating a round undoes it.
	 * For len 25, half is 12: even rounds change bytes 0..11 from 12..24, odd rounds change 12..24
	 * from 0..11.
	 */
	private static synchronized void feistel(byte[] key, byte[] data, int len, boolean forward) {
		int half = len / 2;
		for (int i = 0; i < ROUNDS; i++) {
			int round = forward ? i : ROUNDS - 1 - i;
			if ((round & 1) == 0) {
				mix(key, round, data, half, len - half, 0, half);
			} else {
				mix(key, round, data, 0, half, half, len - half);
			}
		}
	}

	// XORs data[to..to+toLength) with the keystream of key, round and data[from..from+fromLength).
	private static void mix(byte[] key, int round, byte[] data, int from, int fromLength, int to, int toLength) {
		byte[] other = new byte[fromLength + 1];
		// The round number goes into the hash so that the four rounds draw different keystreams.
		other[0] = (byte) round;
		System.arraycopy(data, from, other, 1, fromLength);
		digest.update(key);
		digest.update(other);
		digest.writeDigest(seed, 0);
		byte[] counter = new byte[4];
		// One 32-byte block per counter value, big-endian. For toLength 40, n is 0 and 1, and only
		// 8 bytes of the second block are used.
		for (int n = 0; n * 32 < toLength; n++) {
			counter[0] = (byte) (n >> 24);
			counter[1] = (byte) (n >> 16);
			counter[2] = (byte) (n >> 8);
			counter[3] = (byte) n;
			digest.update(seed);
			digest.update(counter);
			digest.writeDigest(block, 0);
			for (int i = 0; i < 32 && n * 32 + i < toLength; i++) {
				data[to + n * 32 + i] ^= block[i];
			}
		}
	}
}
