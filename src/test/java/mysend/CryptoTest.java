/*
 * Checks the phone's crypto pieces against known behaviour. HashDigest is compared with the JDK's
 * SHA-256, Storage is tested in its sealed mode and in its in-place mode, and a length-prefixed
 * Packet frame is written through EncryptingOutputStream and read back through DecodingInputStream
 * with the same key.
 */
package mysend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

import unnamed.DecodingInputStream;
import unnamed.EncryptingOutputStream;
import unnamed.HashDigest;
import unnamed.Packet;
import unnamed.Storage;

public class CryptoTest {
    @Test
    public void hashDigestIsSha256() throws Exception {
        // empty, one block less than the padding, exactly one block, several blocks
        int[] lengths = {0, 3, 55, 56, 64, 1000};
        // SHA-256 pads with one byte and an 8-byte length, so 55 bytes still fill a single 64-byte
        // block, while 56 spill over into a second one.
        for (int i = 0; i < lengths.length; i++) {
            byte[] data = new byte[lengths[i]];
            for (int j = 0; j < data.length; j++) {
                data[j] = (byte) (j * 7 + 1);
            }
            HashDigest digest = new HashDigest();
            digest.update(data);
            assertArrayEquals("length " + data.length,
                    MessageDigest.getInstance("SHA-256").digest(data), digest.getDigestBytes());
        }
    }

    @Test
    public void storageRoundTripsAndRefusesAWrongKey() {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 5);
        byte[] text = "a message of some length".getBytes();
        Storage cipher = new Storage();
        cipher.init(true, key);
        // sealed is the text's length plus the 8-byte check value, and the check is computed
        // before the text is encrypted.
        byte[] sealed = cipher.process(text, text.length);
        cipher.init(false, key);
        assertArrayEquals(text, cipher.processAndVerify(sealed, sealed.length));
        // A one-byte change of the key gives a different keystream and a different check, so
        // processAndVerify returns null rather than wrong plaintext.
        key[0] = 6;
        cipher.init(false, key);
        assertNull(cipher.processAndVerify(sealed, sealed.length));
    }

    @Test
    public void storageEncryptsInPlaceAndTwiceIsNotTheIdentity() {
        byte[] key = new byte[32];
        Storage cipher = new Storage();
        cipher.setKey(key);
        byte[] data = new byte[32];
        // With len 32 each half is 16 bytes: even rounds XOR bytes 16 to 31 with a keystream made
        // from bytes 0 to 15, and odd rounds do the reverse.
        for (int i = 0; i < 16; i++) {
            data[i] = data[i + 16] = (byte) i;
        }
        byte[] original = (byte[]) data.clone();
        cipher.encrypt(data, 32);
        assertFalse(Arrays.equals(original, data));
        cipher.encrypt(data, 32);
        assertFalse(Arrays.equals(original, data));
        // decrypt runs the four rounds in reverse order, so two decrypts undo the two encrypts.
        cipher.decrypt(data, 32);
        cipher.decrypt(data, 32);
        assertArrayEquals(original, data);
    }

    @Test
    public void framesSurviveTheRc4Link() throws Exception {
        byte[] key = new byte[28];
        key[3] = 9;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        EncryptingOutputStream out = new EncryptingOutputStream(wire);
        out.setKey(key);
        Packet packet = new Packet(72);
        packet.addText("bob");
        packet.addItem(new byte[] {1, 2, 3});
        byte[] frame = packet.serialize();
        // The frame's length goes first as two big-endian bytes through the same cipher stream,
        // and readUnsignedShort reads it back after decoding.
        out.write(frame.length >> 8);
        out.write(frame.length & 0xFF);
        out.write(frame, 0, frame.length);
        // Skipping the two length bytes compares the encrypted body with the plain frame.
        assertFalse(Arrays.equals(frame, Arrays.copyOfRange(wire.toByteArray(), 2, wire.size())));
        DecodingInputStream in = new DecodingInputStream(new ByteArrayInputStream(wire.toByteArray()));
        in.setKey(key);
        DataInputStream frames = new DataInputStream(in);
        byte[] received = new byte[frames.readUnsignedShort()];
        frames.readFully(received);
        Packet back = new Packet(received);
        // Items are indexed in the order they were added: the text at 0 and the bytes at 1.
        assertEquals(72, back.kind);
        assertEquals("bob", back.getText(0));
        assertArrayEquals(new byte[] {1, 2, 3}, back.getItem(1));
    }
}
