package unnamed;

public final class HashDigest
{
    /**
     * The 32-byte length of a full SHA-256 digest.
     */
    private static final int DIGESTED_BYTE_COUNT = 32;

    /**
     * Round constants K[0..63].
     */
    private static final int[] K = {
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
    };

    private static final int[] zerosBuffer = new int[64];

    /**
     * Running hash value state.
     */
    private final int[] H = new int[8];

    /**
     * 64-word message schedule buffer.
     */
    private int[] WBUF = new int[64];

    /**
     * 4-byte buffer of the message digest.
     */
    private byte[] fourBytesBuffer = new byte[4];
    /**
     * The number of bytes in the message.
     */
    private long totalLen;
    /**
     * The number of words buffered for one round.
     */
    private int numBufferedWords;
    /**
     * The number of bytes buffered for one word.
     */
    private int numBufferedBytes;

    /**
     * Computes a SHA-256 hash of the given text and returns the 32-byte digest.
     *
     * @param text the text to hash
     * @return the 32-byte SHA-256 digest
     */
    public final byte[] hash(final String text)
    {
        this.updateString(text);

        return this.getDigestBytes();
    }

    /**
     * Hashes the buffer appended to itself and writes the digest back into
     * the same buffer.
     *
     * @param outputBuffer the buffer to hash and to place the digest in; it
     *                     should be a minimum of 32 bytes in length
     */
    public static void computeDigest(final byte[] outputBuffer)
    {
        HashDigest hashDigest = new HashDigest();

        // feed the buffer twice
        hashDigest.update(outputBuffer);
        hashDigest.update(outputBuffer);
        hashDigest.writeDigest(outputBuffer, 0);
    }

    /**
     * Hashes the input appended to itself followed by the key, writing the
     * digest back into the input buffer.
     *
     * @param inputBuffer the input buffer to digest, which will eventually hold the digest as an output
     * @param keyBuffer   the key to append to the input
     */
    public final void digestWithKey(final byte[] inputBuffer, final byte[] keyBuffer)
    {
        // feed the input twice, then the key
        this.update(inputBuffer);
        this.update(inputBuffer);
        this.update(keyBuffer);
        this.writeDigest(inputBuffer, 0);
    }

    /**
     * Constructs a new {@link HashDigest}.
     */
    public HashDigest()
    {
        super();
        reset();
    }

    /**
     * Reset the buffer.
     */
    private void reset()
    {
        this.totalLen = 0;
        this.numBufferedBytes = 0;
        this.fourBytesBuffer[0] = 0;
        this.fourBytesBuffer[1] = 0;
        this.fourBytesBuffer[2] = 0;
        this.fourBytesBuffer[3] = 0;
        this.H[0] = 0x6a09e667;
        this.H[1] = 0xbb67ae85;
        this.H[2] = 0x3c6ef372;
        this.H[3] = 0xa54ff53a;
        this.H[4] = 0x510e527f;
        this.H[5] = 0x9b05688c;
        this.H[6] = 0x1f83d9ab;
        this.H[7] = 0x5be0cd19;
        this.numBufferedWords = 0;

        System.arraycopy(zerosBuffer, 0, this.WBUF, 0, 64);
    }

    /**
     * Process one byte of data.
     *
     * @param data the data byte to digest
     */
    private void pushByte(final byte data)
    {
        this.fourBytesBuffer[this.numBufferedBytes++] = data;

        if (this.numBufferedBytes == 4)
        {
            this.WBUF[this.numBufferedWords++] =
                    (this.fourBytesBuffer[0] << 24) |
                            ((this.fourBytesBuffer[1] & 0xff) << 16) |
                            ((this.fourBytesBuffer[2] & 0xff) << 8)
                            | (this.fourBytesBuffer[3] & 0xff);

            if (this.numBufferedWords == 16) this.processBlock();

            this.numBufferedBytes = 0;
        }
        this.totalLen++;
    }

    private void absorb(final byte[] dataBuffer, int offset, int len)
    {
        // fill up the byte buffer and word buffer

        while (this.numBufferedBytes != 0 && len > 0)
        {
            this.pushByte(dataBuffer[offset++]);
            len--;
        }

        // prepare as many whole words as possible

        while (len > 4)
        {
            this.WBUF[this.numBufferedWords++] =
                    (dataBuffer[offset++] << 24) |
                            ((dataBuffer[offset++] & 0xff) << 16) |
                            ((dataBuffer[offset++] & 0xff) << 8) |
                            (dataBuffer[offset++] & 0xff);

            if (this.numBufferedWords == 16) this.processBlock();

            len -= 4;
            this.totalLen += 4;
        }

        // add any remaining bytes beginning a new word to the four byte buffer

        while (len > 0)
        {
            this.pushByte(dataBuffer[offset++]);

            len--;
        }
    }

    /**
     * Add this byte string to be digested.
     *
     * @param text the byte string to be added to the running digest
     */
    public final void updateString(final String text)
    {
        this.update(AppUtil.toUtf8Bytes(text));
    }

    /**
     * Add this byte string to be digested.
     *
     * @param inputBuffer the byte string to be added to the running digest
     */
    public final void update(final byte[] inputBuffer)
    {
        this.absorb(inputBuffer, 0, inputBuffer.length);
    }

    /**
     * Pad the message with zeros up to the appropriate boundary.
     */
    private void padMessage()
    {
        final long messageLen = this.totalLen << 3;

        this.pushByte((byte) 0x80);

        while (this.numBufferedBytes != 0) this.pushByte((byte) 0x0);

        this.appendLength(messageLen);

        this.processBlock();
    }

    /**
     * Return a byte buffer sized as {@link #DIGESTED_BYTE_COUNT} and place
     * the digest result there.  Afterward, the state of the hash is reset.
     *
     * @return byte[]
     */
    public final byte[] getDigestBytes()
    {
        byte[] resultBuffer = new byte[DIGESTED_BYTE_COUNT];
        this.writeDigest(resultBuffer, 0);
        return resultBuffer;
    }

    /**
     * Place the 32-byte digest in the destination buffer.  The message is
     * complete, and the state of the hash is reset.  The message is padded,
     * and then the bytes are placed in the output buffer.
     *
     * @param resultBuffer the buffer to place the 8-word digest
     * @param startOffset  the array offset for the first word to place in the buffer
     * @return the number of bytes in the resulting digest
     */
    public final int writeDigest(final byte[] resultBuffer, final int startOffset)
    {
        this.finishInto(resultBuffer, startOffset, DIGESTED_BYTE_COUNT);
        return DIGESTED_BYTE_COUNT;
    }

    /**
     * Pad the message and write the digest into the destination buffer,
     * resetting the state of the hash.
     *
     * @param resultBuffer the buffer to place the 8-word digest
     * @param startOffset  the array offset for the first word to place in the buffer
     * @param len          the number of bytes to load
     */
    private void finishInto(final byte[] resultBuffer, int startOffset, int len)
    {
        this.padMessage();
        int h, k, i = 0;

        while (i < 8)
        {
            h = this.H[i];
            for (k = 0; k < 4; k++)
            {
                if (len-- <= 0)
                {
                    this.reset();
                    return;
                }
                resultBuffer[startOffset++] = (byte) (h >>>
                        (24 - (k << 3)));
            }
            i++;
        }

        this.reset();
    }

    /**
     * Append the length as two 32-bit words at the end of the buffer.
     *
     * @param messageLen the length in bits of the message to hash
     */
    private final void appendLength(final long messageLen)
    {
        if (this.numBufferedWords > 14) this.processBlock();

        this.WBUF[14] = (int) (messageLen >>> 32);
        this.WBUF[15] = (int) messageLen;
    }

    /**
     * Process one 16-word block and clear the word buffer.
     */
    private final void processBlock()
    {
        int t, s0, s1;

        for (t = 16; t < 64; t++)
        {
            s0 = this.WBUF[t - 2];
            s1 = this.WBUF[t - 15];

            this.WBUF[t] = (((s0 >>> 17) | (s0 << 15)) ^ ((s0 >>> 19) |
                    (s0 << 13)) ^ (s0 >>> 10)) + this.WBUF[t - 7] +
                    (((s1 >>> 7) | (s1 << 25)) ^
                            ((s1 >>> 18) | (s1 << 14)) ^ (s1 >>> 3))
                    + this.WBUF[t - 16];
        }

        int a = this.H[0];
        int b = this.H[1];
        int c = this.H[2];
        int d = this.H[3];
        int e = this.H[4];
        int f = this.H[5];
        int g = this.H[6];
        int h = this.H[7];

        for (t = 0; t < 64; t++)
        {
            s0 = h + (((e >>> 6) | (e << 26)) ^
                    ((e >>> 11) | (e << 21)) ^
                    ((e >>> 25) | (e << 7))) +
                    ((e & f) ^ (~e & g)) + K[t] +
                    this.WBUF[t];

            s1 = (((a >>> 2) | (a << 30)) ^
                    ((a >>> 13) | (a << 19)) ^
                    ((a >>> 22) | (a << 10)))
                    + ((a & b) ^ (a & c) ^ (b & c));
            h = g;

            g = f;
            f = e;
            e = d + s0;
            d = c;
            c = b;
            b = a;
            a = s0 + s1;
        }

        this.H[0] += a;
        this.H[1] += b;
        this.H[2] += c;
        this.H[3] += d;
        this.H[4] += e;
        this.H[5] += f;
        this.H[6] += g;
        this.H[7] += h;

        this.numBufferedWords = 0;

        System.arraycopy(zerosBuffer, 0, this.WBUF, 0, 64);
    }
}
