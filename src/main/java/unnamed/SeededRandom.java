/*
 * Produces random bytes from a running hash: each 32-byte output block comes from
 * hasher.writeDigest and is chained with an incrementing counter. Entropy comes from clock
 * readings, free memory and earlier output. A 32-byte seed and a counter are kept in the record
 * store "rndseed", so later runs start from saved state. getInstance sets up that state once,
 * reseeds on every call and mixes twice more before returning the single instance.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SeededRandom {
	private static final HashDigest hasher = new HashDigest();
	private static final byte[] counterBytes = new byte[4];
	private static final byte[] longBytes = new byte[8];
	private static byte[] seedPool = new byte[32];
	private static int seedCounter;
	private long counter = 1;
	private byte[] outputBlock = new byte[32];
	private static SeededRandom instance;
	public static int failureCount = 0;

	private SeededRandom() {
		mixEntropy();
	}

	public static SeededRandom getInstance() {
		openStore();
		instance.mixEntropy();
		instance.mixEntropy();
		return instance;
	}
	private void warmUp(int n) {
		for (int i = 0; i < n; i++) {
			mixEntropy();
			try {
				Thread.sleep(i);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void reseed() {
		mixEntropy();
		saveStore();
	}

	private void mixEntropy() {
		mixLong(System.currentTimeMillis());
		feedDigest(newBytes(32));
		mixLong(Runtime.getRuntime().freeMemory());
		mixLong(System.currentTimeMillis());

		feedDigest(new HashDigest().hash(System.currentTimeMillis() + "SEED" + System.currentTimeMillis()));
		seedCounter++;
	}

	private void mixLong(long n) {
		// Zero readings are skipped and add nothing to the hash.
		if (n == 0) {
			return;
		}
		feedDigest(longToBytes(n));
	}

	private static void feedDigest(byte[] x) {
		hasher.update(x);
	}

	private byte[] newBytes(int num) {
		byte[] seed = new byte[num];
		fillRandom(seed);
		return seed;
	}

	public final void fillRandom(byte[] buffer) {
		int bufOffset = 0;
		hasher.writeDigest(outputBlock, 0);
		// One 32-byte block serves 32 output bytes; at the 33rd, the counter and the old block are
		// hashed into a new block. A 40-byte request thus uses two blocks, taking 8 bytes from the
		// second.
		for(int i=-1; ++i<buffer.length;) {
			if (bufOffset == 32) {
				byte[] counter = longToBytes(this.counter++);				
				hasher.update(counter);
				hasher.update(outputBlock);
				hasher.writeDigest(outputBlock, 0);
				bufOffset = 0;
			}
			buffer[i] = outputBlock[bufOffset++];
		}
		// The counter and the last block go back into the hash after each call, so the next call's
		// first block is derived from new input.
		byte[] counter = longToBytes(this.counter++);
		hasher.update(counter);
		hasher.update(outputBlock);
	}

	public final int nextInt() {
		fillRandom(counterBytes);
		return bytesToInt(counterBytes);
	}

	private static void openStore() {
		if (instance == null) {
			
			try {
				RecordStore store = RecordStore.openRecordStore("rndseed", true);
				instance = new SeededRandom();
				// write seed data
				if (store.getNumRecords() == 0) {
					instance.mixEntropy();
					instance.warmUp(25);
					seedCounter = 1;
					instance.fillRandom(seedPool);
					store.addRecord(seedPool, 0, 32);
					store.addRecord(intToBytes(seedCounter), 0, 4);
				} else {
					if (store.getNumRecords() == 2) {
						feedDigest(store.getRecord(1));
						instance.warmUp(5);
						seedCounter = bytesToInt(store.getRecord(2));
					}
				}

				store.closeRecordStore();
				instance.mixEntropy();
				saveStore();
			} catch (Exception e) {
				instance=null;
				failureCount++;
				// Retries by recursion after each failure; the tenth failure in a row resets the
				// count and throws.
				if (failureCount==10) {
					failureCount=0;
					throw new RuntimeException(e.toString());
			
				}			
				openStore();
			}
		}
		instance.reseed();
		failureCount=0;
	}

	private static void saveStore() {
		instance.fillRandom(seedPool);
		try {
			RecordStore store = RecordStore.openRecordStore("rndseed", true);

			if (store.getNumRecords() == 0) {
				store.addRecord(seedPool, 0, 32);
				store.addRecord(intToBytes(seedCounter), 0, 4);
			} else {
				store.setRecord(1, seedPool, 0, 32);
				store.setRecord(2, intToBytes(seedCounter), 0, 4);
			}
			store.closeRecordStore();
			instance.mixEntropy();
		} catch (Throwable e) {
		}
	}

	/**
	 * Little-endian decode, the byte order intToBytes writes the seed counter in.
	 */
	private static final int bytesToInt(byte value[]) {
		// value[3] is left unmasked because its sign belongs in the top bits. Bytes 01 00 00 00
		// give 1.
		return (value[3] << 24) | ((value[2] & 0xFF) << 16) | ((value[1] & 0xFF) << 8)
				| ((value[0] & 0xFF) << 0);
	}

	/**
	 * Writes into one shared static buffer, so the result is overwritten by the next call and must
	 * be used at once.
	 */
	private static final byte[] longToBytes(long v) {
		for (int i = 0; i < 8; i++) {
			longBytes[i] = (byte) v;
			v >>>= 8;
		}
		return longBytes;
	}

	private static final byte[] intToBytes(int v) {

		for (int i = 0; i != 4; i++) {
			counterBytes[i] = (byte) v;
			v >>>= 8;
		}
		return counterBytes;
	}

}
