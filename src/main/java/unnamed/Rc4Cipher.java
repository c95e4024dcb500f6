/*
 * RC4 stream cipher: setKey runs the key schedule and resets both indices, and each process call
 * advances the keystream by one byte and XORs it with the given value. The same key and the same
 * sequence of calls therefore both encrypt and decrypt.
 */
package unnamed;

public final class Rc4Cipher {
    private int[] sbox;
    private int indexI;
    private int indexJ;

    public Rc4Cipher() {
        this.sbox = new int[256];
        this.indexI = 0;
        this.indexJ = 0;
    }

    public final void setKey(final byte[] array) {
        this.initKeySchedule(array);
    }

    public final int process(final int n) {
        this.indexI = (this.indexI + 1 & 0xFF);
        this.indexJ = (this.sbox[this.indexI] + this.indexJ & 0xFF);
        final int n2 = this.sbox[this.indexI];
        this.sbox[this.indexI] = this.sbox[this.indexJ];
        this.sbox[this.indexJ] = n2;
        return n ^ this.sbox[(this.sbox[this.indexI] + this.sbox[this.indexJ] & 0xFF)];
    }

    private void initKeySchedule(final byte[] array) {
        this.indexI = 0;
        this.indexJ = 0;
        for (int i = 0; i < 256; ++i) {
            this.sbox[i] = i;
        }
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < 256; ++i) {
            // the key is cycled, so a 5-byte key is read at offsets 0 to 4 over and over; an empty
            // key fails on array[0].
            n2 = ((array[n] & 0xFF) + this.sbox[i] + n2 & 0xFF);
            final int n3 = this.sbox[i];
            this.sbox[i] = this.sbox[n2];
            this.sbox[n2] = n3;
            n = (n + 1) % array.length;
        }
    }
}
