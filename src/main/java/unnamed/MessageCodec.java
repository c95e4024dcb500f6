/*
 * Turns a message into a packet for one contact and back. Status, a coarse modified time and the
 * text are serialized, encrypted with the contact's current key, and prefixed with the contact's
 * session index. Each side advances its key after use by hashing it, so sender and receiver step
 * through the same key chain. Decoding finds the contact by session index and tries the stored key
 * and up to 49 hashed successors, which lets it catch up after skipped messages.
 */
package unnamed;

/**
 * Encodes/decodes messages to/from standard packets.
 */
public final class MessageCodec
{
    private static final Storage cipher = new Storage();
    /**
     * Shared by both methods; they are synchronized because this buffer and the cipher are static.
     */
    private static final ByteWriter bufferPool = new ByteWriter(2048);

    static
    {
        // create these once when the codec is loaded
        new HashDigest();
        new AppStarter();
    }

    public static synchronized byte[] encodeMessage(final Message msg, final Contact c)
    {
        int sessionIndex = c.sessionIndex;

        // Message layout (fixed order):
        //
        // short: status
        // int: modifiedTime
        // string: text

        final short status = msg.status;
        final long modifiedTime = msg.modifiedTime;
        final String message = msg.text;

        final ByteWriter os = bufferPool;
        // Time is stored in units of 1024 ms, dropping the low 10 bits: 5000 ms becomes 4 and
        // decodes as 4096 ms.
        byte[] dataBuffer = os.putShort(status)
                .putInt((int) (modifiedTime >>> 10))
                .putString(message)
                .toByteArray();
        // Empties the shared buffer so the session index written below starts at offset 0.
        os.resetBuffer();

        final byte buffer[] = c.getPrimaryKeyCopy();
        cipher.init(true, buffer);
        dataBuffer = cipher.process(dataBuffer, dataBuffer.length);

        // hash key and store it back
        HashDigest.computeDigest(buffer);
        // The contact now holds the hash of the key just used, so the next message is encrypted
        // with a new key.
        c.setPrimaryKey(buffer);
        PersistentStore.copyScratch(buffer);

        cipher.reset();

        // prepend session index
        final ByteWriter byteWriter = bufferPool;
        final byte[] result = byteWriter.putInt(sessionIndex)
                .putBytes(dataBuffer)
                .toByteArray();
        byteWriter.resetBuffer();
        return result;
    }

    public static synchronized Message decodeMessage(final byte[] dataBuffer)
    {
        // parse combined packet of key and data
        final DataReader is = new DataReader(dataBuffer);
        int sessionIndex = is.readIntValue();
        // Everything after the 4-byte session index is ciphertext.
        final byte[] encryptedData = is.readBytes(dataBuffer.length - 4);
        // find the contact

        final Contact contact = ContactStore.findContact(sessionIndex);

        // Error results carry decodeStatus 0 and a code in decodeError: 2 for an unknown session
        // index, 3 for failed decryption.
        if (contact == null)
        {
            // Error #2: No contact found
            final Message msg = new Message(2);
            msg.createdTime = System.currentTimeMillis();
            msg.decodeStatus = 0;
            msg.decodeError = 2;
            return msg;
        }

        // try decrypting with a few keys
        byte[] message = null;
        byte[] digest = contact.getSecondaryKeyCopy();
        boolean hasDecrypted = false;
        int tries = 0;

        // Each attempt hashes the key forward one step, including the attempt that succeeds, so
        // digest ends one step past the key that worked. Example: success on the second try leaves
        // digest hashed twice from the stored key.
        do
        {
            cipher.init(false, digest);
            message = cipher.processAndVerify(encryptedData,
                    encryptedData.length);
            hasDecrypted = message != null;
            tries++;
            HashDigest.computeDigest(digest);
        }
        while (!hasDecrypted && tries < 50);

        cipher.reset();

        // After 50 failed attempts the contact's stored key is left unchanged.
        if (!hasDecrypted)
        {
            //
            // Error #3: Message decryption failed
            //
            final Message msg = new Message(2);
            msg.setContact(contact);
            msg.createdTime = System.currentTimeMillis();
            msg.decodeStatus = 0;
            msg.decodeError = 3;
            return msg;
        }
        // store hashed key
        contact.setSecondaryKey(digest);
        PersistentStore.copyScratch(digest);

        // read data
        {
            final DataReader dis = new DataReader(message);
            short s = dis.readShortValue();
            // Masked to unsigned before the shift, undoing the >>> 10 applied in encodeMessage.
            final long mt = ((long) dis.readIntValue()
                    & 0xffffffffL) << 10;
            String txt = dis.readString();
            dis.closeQuietly();

            final Message msg = new Message(2);
            msg.receiver = contact.name;
            msg.text = txt;
            msg.modifiedTime = mt;
            msg.createdTime = System.currentTimeMillis();
            msg.setContact(contact);
            msg.status = s;

            // decrypted successfully
            msg.decodeStatus = 1;

            return msg;
        }
    }
}
