/*
 * user profiles kept in the "profiles" record store, each record holding a name, two 32-byte
 * fields, a round count and a salt. A password is hashed and passed through digestWithKey rounds
 * times with the salt to form a key that decrypts passwordHash. The decrypted value in turn keys
 * the decryption of secretKey, and the password is accepted when the result's two 16-byte halves
 * are equal. Both checks work on a copy, so the loaded profile keeps its stored bytes. Loading an
 * empty store first creates one profile.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Profile {
    /**
     * record store id, used by saveProfile to overwrite the same record.
     */
    public int recordId;
    public String name;
    public byte[] passwordHash;
    public byte[] secretKey;
    /**
     * number of digestWithKey passes; zero for a new profile or after an empty new password.
     */
    public int rounds;
    /**
     * 32 random bytes for new profiles, empty when a record ends before a salt.
     */
    public byte[] salt;

    private Profile(final int recordId, final String name, final byte[] passwordHash, final byte[] secretKey, final int rounds, final byte[] salt) {
        this.recordId = recordId;
        this.name = name;
        this.passwordHash = passwordHash;
        this.secretKey = secretKey;
        this.rounds = rounds;
        this.salt = salt;
    }

    /**
     * copies passwordHash and secretKey as fixed 32-byte arrays, so decrypting the copy in place
     * leaves this profile's bytes as stored; both arrays must hold at least 32 bytes.
     */
    private Profile copy() {
        final byte[] passwordHash = new byte[32];
        final byte[] secretKey = new byte[32];
        final byte[] salt = new byte[this.salt.length];
        System.arraycopy(this.passwordHash, 0, passwordHash, 0, 32);
        System.arraycopy(this.secretKey, 0, secretKey, 0, 32);
        System.arraycopy(this.salt, 0, salt, 0, this.salt.length);
        return new Profile(this.recordId, new String(this.name), passwordHash, secretKey, this.rounds, salt);
    }

    /**
     * true when the low eight bits of rounds are non-zero, so 256 rounds gives false and 257 gives
     * true.
     */
    public final boolean isPending() {
        if ((this.rounds & 0xFF) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * field order here must match the reading order in readRecords: name, passwordHash, secretKey,
     * rounds, salt.
     */
    private byte[] serialize() {
        final ByteWriter byteWriter = new ByteWriter(96);
        final byte[] data = byteWriter.putString(this.name).putBytes(this.passwordHash).putBytes(this.secretKey).putInt(this.rounds).putBytes(this.salt).toByteArray();
        try {
            byteWriter.close();
        }
        catch (final IOException ex) {}
        return data;
    }

    /**
     * with a wrong password the decrypted passwordHash is a different value, and
     * PersistentStore.defaultCipher is left keyed with it either way.
     */
    public static boolean unlock(final Profile profile, final String password) {
        final Profile copy = profile.copy();
        final HashDigest deriver = new HashDigest();
        final byte[] key = deriver.hash(password);
        // with rounds 0 the plain hash of the password is the key.
        for (int i = 0; i < profile.rounds; ++i) {
            deriver.digestWithKey(key, copy.salt);
        }
        PersistentStore.defaultCipher.setKey(key);
        PersistentStore.copyScratch(key);
        PersistentStore.defaultCipher.decrypt(copy.passwordHash, 32);
        PersistentStore.defaultCipher.setKey(copy.passwordHash);
        PersistentStore.copyScratch(copy.passwordHash);
        // an all-zero secret key has not been generated yet
        if (isZero(copy.secretKey)) {
            // shiftHalves gives a random value with equal halves, which is encrypted twice and
            // saved so later checks find it; the copy takes the encrypted bytes, so the decryption
            // below runs on the same data.
            shiftHalves(profile.secretKey);
            PersistentStore.defaultCipher.encrypt(profile.secretKey, 32);
            PersistentStore.defaultCipher.encrypt(profile.secretKey, 32);
            try {
                saveProfile(profile);
            }
            catch (final RecordStoreException ex3) {}
            System.arraycopy(profile.secretKey, 0, copy.secretKey, 0, 32);
        }
        // the copy is decrypted, so the profile keeps its stored key for the next attempt
        PersistentStore.defaultCipher.decrypt(copy.secretKey, 32);
        PersistentStore.defaultCipher.decrypt(copy.secretKey, 32);
        // true only when the two halves agree after decryption.
        return isMatching(copy.secretKey);
    }

    /**
     * checks oldPassword as unlock does but with a private Storage cipher, then on success
     * re-encrypts the copy under newPassword and saves it; false for a wrong old password or a
     * failed save.
     */
    public static boolean unlockWithKey(final Profile profile, final String oldPassword, final String newPassword) {
        final Storage cipher = new Storage();
        final Profile copy = profile.copy();
        final HashDigest deriver = new HashDigest();
        final byte[] key = deriver.hash(oldPassword);
        for (int i = 0; i < profile.rounds; ++i) {
            deriver.digestWithKey(key, copy.salt);
        }
        cipher.setKey(key);
        PersistentStore.copyScratch(key);
        cipher.decrypt(copy.passwordHash, 32);
        cipher.setKey(copy.passwordHash);
        cipher.decrypt(copy.secretKey, 32);
        cipher.decrypt(copy.secretKey, 32);
        if (isMatching(copy.secretKey)) {
            byte[] newKey;
            // an empty new password skips the timed loop and stores rounds 0.
            if (newPassword.equals("")) {
                copy.rounds = 0;
                newKey = deriver.hash(newPassword);
            }
            else {
                copy.rounds = 0;
                final long currentTimeMillis = System.currentTimeMillis();
                newKey = deriver.hash(newPassword);
                // stretch the new key for about one second and remember the round count
                while (System.currentTimeMillis() - currentTimeMillis < 1000L) {
                    deriver.digestWithKey(newKey, copy.salt);
                    ++copy.rounds;
                }
            }
            cipher.setKey(newKey);
            PersistentStore.copyScratch(newKey);
            final Storage keyCipher = new Storage();
            // keyCipher must take the plain passwordHash as its key before cipher encrypts that
            // array in place on the next line.
            keyCipher.setKey(copy.passwordHash);
            cipher.encrypt(copy.passwordHash, 32);
            // the secret key is replaced by a fresh random value with equal halves and encrypted
            // twice under the plain passwordHash.
            shiftHalves(copy.secretKey);
            keyCipher.encrypt(copy.secretKey, 32);
            keyCipher.encrypt(copy.secretKey, 32);
            try {
                saveProfile(copy);
                cipher.clear();
                keyCipher.clear();
                return true;
            }
            catch (final RecordStoreException ex) {
            }
            finally {
                // keyCipher is cleared on every path; cipher is cleared inside the try on success
                // and otherwise at the end.
                keyCipher.clear();
            }
        }
        cipher.clear();
        return false;
    }

    /**
     * profiles come in record enumeration order, which the record store API leaves unspecified.
     */
    public static Profile[] loadAll() {
        final Vector records = readRecords();
        final Profile[] profiles = new Profile[records.size()];
        records.copyInto(profiles);
        return profiles;
    }

    /**
     * each record is read field by field in serialize's order; a record store error returns null.
     */
    private static Vector readRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("profiles", true);
            int n = store.getNumRecords();
            if (n == 0) {
                // a first launch thus lists one profile named "profile".
                createProfile("profile");
                // MicroEmulator closes a store at its first close, whatever the open count
                store = RecordStore.openRecordStore("profiles", true);
                n = 1;
            }
            final Vector vector = new Vector(n);
            final RecordEnumeration enumerateRecords = store.enumerateRecords(null, null, false);
            while (enumerateRecords.hasNextElement()) {
                final int nextRecordId = enumerateRecords.nextRecordId();
                final byte[] record = store.getRecord(nextRecordId);
                final DataReader dataReader = new DataReader(record);
                final String profileName = dataReader.readString();
                final byte[] hash = dataReader.readBytes(32);
                final byte[] secret = dataReader.readBytes(32);
                final int rounds = dataReader.readIntValue();
                byte[] salt = new byte[0];
                // records without a trailing salt still load, with an empty salt.
                try {
                    salt = dataReader.readBytes(32);
                }
                catch (final Exception ex2) {}
                vector.addElement(new Profile(nextRecordId, profileName, hash, secret, rounds, salt));
            }
            enumerateRecords.destroy();
            store.closeRecordStore();
            return vector;
        }
        catch (final RecordStoreException ex) {
            return null;
        }
    }

    /**
     * new profile with random passwordHash and salt, zero rounds and a secretKey left unset, which
     * unlock detects with isZero at the first check.
     */
    private static Profile createProfile(final String name) throws RecordStoreException {
        final SeededRandom instance = SeededRandom.getInstance();
        instance.reseed();
        final RecordStore openRecordStore = RecordStore.openRecordStore("profiles", true);
        instance.reseed();
        final byte[] passwordHash = new byte[32];
        instance.fillRandom(passwordHash);
        final byte[] secretKey = new byte[32];
        instance.reseed();
        final byte[] salt = new byte[32];
        instance.fillRandom(salt);
        // the record id is taken from getNextRecordID before addRecord, so nothing else may add to
        // the store between the two calls.
        final Profile profile = new Profile(openRecordStore.getNextRecordID(), name, passwordHash, secretKey, 0, salt);
        final byte[] serialize = profile.serialize();
        openRecordStore.addRecord(serialize, 0, serialize.length);
        openRecordStore.closeRecordStore();
        return profile;
    }

    private static void saveProfile(final Profile profile) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("profiles", true);
        // recordId must name an existing record, or getRecordSize throws.
        final int recordSize = store.getRecordSize(profile.recordId);
        // overwrite the old record with zeros before writing the new data
        store.setRecord(profile.recordId, new byte[recordSize], 0, recordSize);
        store.closeRecordStore();
        store = RecordStore.openRecordStore("profiles", true);
        final byte[] serialize = profile.serialize();
        store.setRecord(profile.recordId, serialize, 0, serialize.length);
        store.closeRecordStore();
    }

    /**
     * an empty array also counts as zero.
     */
    private static boolean isZero(final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & 0xFF) != 0x0) {
                return false;
            }
        }
        return true;
    }

    // the key is valid when both 16-byte halves are equal
    private static boolean isMatching(final byte[] array) {
        for (int i = 0; i < 16; ++i) {
            if (array[i] != array[i + 16]) {
                return false;
            }
        }
        return true;
    }

    /**
     * a random fill followed by copying bytes 16..31 onto 0..15 gives equal halves, which
     * isMatching accepts; the array needs at least 32 bytes.
     */
    private static void shiftHalves(final byte[] array) {
        SeededRandom.getInstance().fillRandom(array);
        for (int i = 0; i < 16; ++i) {
            array[i] = array[i + 16];
        }
    }
}
