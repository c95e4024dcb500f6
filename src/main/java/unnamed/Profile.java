package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Profile {
    public int recordId;
    public String name;
    public byte[] passwordHash;
    public byte[] secretKey;
    public int rounds;
    public byte[] payload;

    private Profile(final int recordId, final String name, final byte[] passwordHash, final byte[] secretKey, final int rounds, final byte[] payload) {
        this.recordId = recordId;
        this.name = name;
        this.passwordHash = passwordHash;
        this.secretKey = secretKey;
        this.rounds = rounds;
        this.payload = payload;
    }

    private Profile copy() {
        final byte[] array = new byte[32];
        final byte[] array2 = new byte[32];
        final byte[] array3 = new byte[this.payload.length];
        System.arraycopy(this.passwordHash, 0, array, 0, 32);
        System.arraycopy(this.secretKey, 0, array2, 0, 32);
        System.arraycopy(this.payload, 0, array3, 0, this.payload.length);
        return new Profile(this.recordId, new String(this.name), array, array2, this.rounds, array3);
    }

    public final boolean isPending() {
        if ((this.rounds & 0xFF) != 0x0) {
            return true;
        }
        return false;
    }

    private byte[] serialize() {
        final ByteWriter byteWriter;
        final byte[] byteArray2 = (byteWriter = new ByteWriter(96)).putString(this.name).putBytes(this.passwordHash).putBytes(this.secretKey).putInt(this.rounds).putBytes(this.payload).toByteArray();
        try {
            byteWriter.close();
        }
        catch (final IOException ex) {}
        return byteArray2;
    }

    public static boolean unlock(final Profile profile, final String s) {
        final Profile copy = profile.copy();
        final HashDigest deriver;
        final byte[] key = (deriver = new HashDigest()).hash(s);
        for (int i = 0; i < profile.rounds; ++i) {
            deriver.digestWithKey(key, copy.payload);
        }
        PersistentStore.defaultCipher.setKey(key);
        PersistentStore.copyScratch(key);
        PersistentStore.defaultCipher.decrypt(copy.passwordHash, 32);
        PersistentStore.defaultCipher.setKey(copy.passwordHash);
        PersistentStore.copyScratch(copy.passwordHash);
        final boolean zero;
        // an all-zero secret key has not been generated yet
        if (zero = isZero(copy.secretKey)) {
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
        return isMatching(copy.secretKey);
    }

    public static boolean unlockWithKey(final Profile profile, final String s, final String s2) {
        final Storage cipher = new Storage();
        final Profile copy = profile.copy();
        final HashDigest deriver;
        final byte[] key = (deriver = new HashDigest()).hash(s);
        for (int i = 0; i < profile.rounds; ++i) {
            deriver.digestWithKey(key, copy.payload);
        }
        cipher.setKey(key);
        PersistentStore.copyScratch(key);
        cipher.decrypt(copy.passwordHash, 32);
        cipher.setKey(copy.passwordHash);
        cipher.decrypt(copy.secretKey, 32);
        cipher.decrypt(copy.secretKey, 32);
        if (isMatching(copy.secretKey)) {
            byte[] array;
            if (s2.equals("")) {
                copy.rounds = 0;
                array = deriver.hash(s2);
            }
            else {
                copy.rounds = 0;
                final long currentTimeMillis = System.currentTimeMillis();
                array = deriver.hash(s2);
                // stretch the new key for about one second and remember the round count
                while (System.currentTimeMillis() - currentTimeMillis < 1000L) {
                    deriver.digestWithKey(array, copy.payload);
                    ++copy.rounds;
                }
            }
            cipher.setKey(array);
            PersistentStore.copyScratch(array);
            final Storage keyCipher;
            (keyCipher = new Storage()).setKey(copy.passwordHash);
            cipher.encrypt(copy.passwordHash, 32);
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
                keyCipher.clear();
            }
        }
        cipher.clear();
        return false;
    }

    public static Profile[] loadAll() {
        final Vector records;
        final Profile[] array = new Profile[(records = readRecords()).size()];
        records.copyInto(array);
        return array;
    }

    private static Vector readRecords() {
        try {
            RecordStore store;
            int n;
            if ((n = (store = RecordStore.openRecordStore("profiles", true)).getNumRecords()) == 0) {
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
                final DataReader dataReader;
                final String profileName = (dataReader = new DataReader(record)).readString();
                final byte[] hash = dataReader.readBytes(32);
                final byte[] secret = dataReader.readBytes(32);
                final int c = dataReader.readIntValue();
                byte[] salt = new byte[0];
                try {
                    salt = dataReader.readBytes(32);
                }
                catch (final Exception ex2) {}
                vector.addElement(new Profile(nextRecordId, profileName, hash, secret, c, salt));
            }
            enumerateRecords.destroy();
            store.closeRecordStore();
            return vector;
        }
        catch (final RecordStoreException ex) {
            return null;
        }
    }

    private static Profile createProfile(final String s) throws RecordStoreException {
        final SeededRandom instance;
        (instance = SeededRandom.getInstance()).reseed();
        final RecordStore openRecordStore = RecordStore.openRecordStore("profiles", true);
        instance.reseed();
        final byte[] array = new byte[32];
        instance.fillRandom(array);
        final byte[] array2 = new byte[32];
        instance.reseed();
        final byte[] array3 = new byte[32];
        instance.fillRandom(array3);
        final Profile profile;
        final byte[] serialize = (profile = new Profile(openRecordStore.getNextRecordID(), s, array, array2, 0, array3)).serialize();
        openRecordStore.addRecord(serialize, 0, serialize.length);
        openRecordStore.closeRecordStore();
        return profile;
    }

    private static void saveProfile(final Profile profile) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("profiles", true);
        final int recordSize = store.getRecordSize(profile.recordId);
        // overwrite the old record with zeros before writing the new data
        store.setRecord(profile.recordId, new byte[recordSize], 0, recordSize);
        store.closeRecordStore();
        store = RecordStore.openRecordStore("profiles", true);
        final byte[] serialize = profile.serialize();
        store.setRecord(profile.recordId, serialize, 0, serialize.length);
        store.closeRecordStore();
    }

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

    private static void shiftHalves(final byte[] array) {
        final SeededRandom instance;
        (instance = SeededRandom.getInstance()).fillRandom(array);
        for (int i = 0; i < 16; ++i) {
            array[i] = array[i + 16];
        }
    }
}
