/*
 * Implements point arithmetic for a curve y^2 = x^3 − 3x + b over a 224-bit prime field. Field
 * elements are held as seven 32-bit words in longs, least significant first. Callers decode a
 * 56-byte affine encoding, which is rejected when off the curve, or start from a fixed base point,
 * then multiply by a byte-array scalar. The product comes back in affine form, so toBytes or
 * xToBytes can write it directly. Scalar multiplication builds a per-instance table of odd
 * multiples, walks the scalar from bit 223 down with doublePoint and add in Jacobian coordinates,
 * and ends with one inversion through invertBinary. Intermediates live in per-instance scratch and
 * Z^2/Z^3 cache arrays, so calls on one instance must not overlap, and add also writes its
 * argument's caches.
 */
package unnamed;

/**
 * Elliptic curve point arithmetic in Jacobian coordinates over a 224-bit prime field, for the curve
 * y^2 = x^3 - 3x + b. The instances of the CurvePoint class represent points on this curve.
 */
public final class CurvePoint {

    /**
     * The x-coordinate of the base point of group.
     */
    private static final long[] baseX = parseHexLimbs("b70e0cbd6bb4bf7f321390b94a03c1d356c21122343280d6115c1d21");

    /**
     * The y-coordinate of the base point of group.
     */
    private static final long[] baseY = parseHexLimbs("bd376388b5f723fb4c22dfe6cd4375a05a07476444d5819985007e34");

    /**
     * The curve coefficient b.
     */
    private static final long[] curveConstant = parseHexLimbs("b4050a850c04b3abf54132565044b0b7d7bfd8ba270b39432355ffb4");

    /**
     * The x-coordinate of this point.
     */
    private final transient long[] coordX = new long[7];

    /**
     * The y-coordinate of this point.
     */
    private final transient long[] coordY = new long[7];

    /**
     * The z-coordinate of this point.
     */
    private final transient long[] coordZ = new long[7];

    // cached Z^2
    private final transient long[] auxT = new long[7];

    // cached Z^3
    private final transient long[] auxU = new long[7];

    // scratch space
    private final transient long[] scratch0 = new long[7];
    /**
     * Further scratch words. add uses scratch0–3 and 5–8, doublePoint uses 0–5, 9 and 10,
     * normalize uses 0 and 3, and checkCurve uses 0 and 9. Any of these methods may therefore
     * overwrite any of them, and no value may be kept in them across calls.
     */
    private final transient long[] scratch1 = new long[7];
    private final transient long[] scratch2 = new long[7];
    private final transient long[] scratch3 = new long[7];
    private final transient long[] scratch4 = new long[7];
    private final transient long[] scratch5 = new long[7];
    private final transient long[] scratch6 = new long[7];
    private final transient long[] scratch7 = new long[7];
    private final transient long[] scratch8 = new long[7];
    private final transient long[] scratch9 = new long[7];
    private final transient long[] scratch10 = new long[7];


    /**
     * Table of precomputed curve points: the odd multiples of this point.
     */
    private CurvePoint[] precomputed;

    /**
     * Adds two field elements word by word, carrying with >>> since every input word is a
     * nonnegative 32-bit value. A carry out of word 6 means the sum reached 2^224, and the modulus
     * is then subtracted once. All words are computed before c is written, so c may be the same
     * array as a or b, as in doublePoint's feAdd(scratch0, scratch0, scratch0).
     */
    private static final void feAdd(final long[] c, final long[] a, final long[] b) {
        long x1, x0, x2, x3, x4, x5, x6;
        if ((x6 = ((x5 = ((x4 = ((x3 = ((x2 = ((x1 = ((x0 = a[0] + b[0]) >>> 32)
                + (a[1] + b[1])) >>> 32) + (a[2] + b[2])) >>> 32) + (a[3] + b[3])) >>> 32)
                + (a[4] + b[4])) >>> 32) + (a[5] + b[5])) >>> 32) + (a[6] + b[6]))
                >>> 32 != 0L) {
            // Subtracts the modulus. Its words are 1 in word 0, 0 in words 1 and 2, and 0xFFFFFFFF
            // in words 3 to 6, the same words invertBinary starts v with, so p = 2^224 − 2^96 + 1.
            // Each word is masked before the correction, and the signed >> lets a borrow run
            // upward.
            x6 = ((x5 = ((x4 = ((x3 = ((x2 = ((x1 = ((x0 = (x0 & ((1L << 32) - 1)) - 1L)
                    >> 32) + (x1 & ((1L << 32) - 1))) >> 32) + (x2 & ((1L << 32) - 1))) >> 32)
                    + (x3 & ((1L << 32) - 1)) - ((1L << 32) - 1)) >> 32) + (x4 & ((1L << 32) - 1))
                    - ((1L << 32) - 1)) >> 32) + (x5 & ((1L << 32) - 1)) - ((1L << 32) - 1))
                    >> 32) + (x6 & ((1L << 32) - 1)) - ((1L << 32) - 1);
        }
        c[0] = (x0 & ((1L << 32) - 1));
        c[1] = (x1 & ((1L << 32) - 1));
        c[2] = (x2 & ((1L << 32) - 1));
        c[3] = (x3 & ((1L << 32) - 1));
        c[4] = (x4 & ((1L << 32) - 1));
        c[5] = (x5 & ((1L << 32) - 1));
        c[6] = (x6 & ((1L << 32) - 1));
    }

    /**
     * Subtracts word by word. The signed >> lets each negative difference borrow from the next
     * word. A nonzero final borrow means a < b, and the modulus is then added once, mirroring
     * feAdd's correction. All words are formed before c is written, so c may alias a or b.
     */
    private static final void feSub(final long[] c, final long[] a, final long[] b) {
        long t1, t0, t2, t3, t4, t5, t6;
        if ((t6 = ((t5 = ((t4 = ((t3 = ((t2 = ((t1 = ((t0 = a[0] - b[0])
                >> 32) + (a[1] - b[1])) >> 32) + (a[2] - b[2])) >> 32) + (a[3]
                - b[3])) >> 32) + (a[4] - b[4])) >> 32) + (a[5] - b[5])) >> 32)
                + (a[6] - b[6])) >> 32 != 0L) {
            // Adding p means +1 in word 0 and +0xFFFFFFFF in words 3 to 6. Each word is first
            // masked to 32 bits, which accounts for the borrow out of word 6 as a wrap of 2^224.
            // The partial sums are nonnegative, so carries move with >>>.
            t6 = ((t5 = ((t4 = ((t3 = ((t2 = ((t1 = ((t0 = (t0 & ((1L << 32) - 1))
                    + 1L) >>> 32) + (t1 & ((1L << 32) - 1))) >>> 32)
                    + (t2 & ((1L << 32) - 1))) >>> 32) + (t3 & ((1L << 32) - 1)) + ((1L << 32) - 1))
                    >>> 32) + (t4 & ((1L << 32) - 1)) + ((1L << 32) - 1)) >>> 32)
                    + (t5 & ((1L << 32) - 1)) + ((1L << 32) - 1)) >>> 32)
                    + (t6 & ((1L << 32) - 1)) + ((1L << 32) - 1);
        }
        c[0] = (t0 & ((1L << 32) - 1));
        c[1] = (t1 & ((1L << 32) - 1));
        c[2] = (t2 & ((1L << 32) - 1));
        c[3] = (t3 & ((1L << 32) - 1));
        c[4] = (t4 & ((1L << 32) - 1));
        c[5] = (t5 & ((1L << 32) - 1));
        c[6] = (t6 & ((1L << 32) - 1));
    }

    /**
     * Squares a field element. It forms each cross product a[i]·a[j] with i < j once, doubles
     * those, adds the diagonal squares to get the 448-bit square as 14 words, then reduces modulo
     * p. A 32×32-bit product plus two 32-bit words is at most 2^64 − 1, so >>> 32 extracts each
     * carry without loss. Inputs are copied to locals first, so c may be a.
     */
    private static final void feSquare(final long[] c, final long[] a) {
        final long a0 = a[0];
        final long a1 = a[1];
        final long a2 = a[2];
        final long a3 = a[3];
        final long a4 = a[4];
        final long a5 = a[5];
        final long a6 = a[6];
        // cross products a[i] * a[j] with i < j, one row per i, named by column:
        final long p1 = a1 * a0;
        final long p2 = (p1 >>> 32) + a2 * a0;
        final long p3 = (p2 >>> 32) + a3 * a0;
        final long p4 = (p3 >>> 32) + a4 * a0;
        final long p5 = (p4 >>> 32) + a5 * a0;
        final long p6 = (p5 >>> 32) + a6 * a0;
        // p7 is the carry out of row 0. Row 1 adds it whole into column 7, which row 1 has no
        // earlier entry for. Each later row's top column (q8, r9, s10, t12) is handled the same
        // way.
        final long p7 = p6 >>> 32;
        final long q3 = (p3 & ((1L << 32) - 1)) + a2 * a1;
        final long q4 = (q3 >>> 32) + (p4 & ((1L << 32) - 1)) + a3 * a1;
        final long q5 = (q4 >>> 32) + (p5 & ((1L << 32) - 1)) + a4 * a1;
        final long q6 = (q5 >>> 32) + (p6 & ((1L << 32) - 1)) + a5 * a1;
        final long q7 = p7 + ((q6 >>> 32) + a6 * a1);
        final long q8 = q7 >>> 32;
        final long r5 = (q5 & ((1L << 32) - 1)) + a3 * a2;
        final long r6 = (r5 >>> 32) + (q6 & ((1L << 32) - 1)) + a4 * a2;
        final long r7 = (r6 >>> 32) + (q7 & ((1L << 32) - 1)) + a5 * a2;
        final long r8 = q8 + ((r7 >>> 32) + a6 * a2);
        final long r9 = r8 >>> 32;
        final long s7 = (r7 & ((1L << 32) - 1)) + a4 * a3;
        final long s8 = (s7 >>> 32) + (r8 & ((1L << 32) - 1)) + a5 * a3;
        final long s9 = r9 + ((s8 >>> 32) + a6 * a3);
        final long s10 = s9 >>> 32;
        final long t9 = (s9 & ((1L << 32) - 1)) + a5 * a4;
        final long t10 = s10 + ((t9 >>> 32) + a6 * a4);
        final long t11 = (t10 >>> 32) + a6 * a5;
        final long t12 = t11 >>> 32;
        final long cross11 = t11 & ((1L << 32) - 1);
        final long cross10 = t10 & ((1L << 32) - 1);
        final long cross9 = t9 & ((1L << 32) - 1);
        final long cross8 = s8 & ((1L << 32) - 1);
        final long cross7 = s7 & ((1L << 32) - 1);
        final long cross6 = r6 & ((1L << 32) - 1);
        final long cross5 = r5 & ((1L << 32) - 1);
        final long cross4 = q4 & ((1L << 32) - 1);
        final long cross3 = q3 & ((1L << 32) - 1);
        final long cross2 = p2 & ((1L << 32) - 1);
        final long cross1 = p1 & ((1L << 32) - 1);
        // double the cross products and add the squares a[i]^2:
        final long sq0 = a0 * a0;
        // Column k of the square is twice the cross sum in column k, plus the carry from column k
        // − 1, plus a[k/2]^2 when k is even. sq0 is a0^2 alone.
        final long sq1 = cross1 + (cross1 + (sq0 >>> 32));
        final long sq2 = cross2 + (cross2 + (sq1 >>> 32) + a1 * a1);
        final long sq3 = cross3 + (cross3 + (sq2 >>> 32));
        final long sq4 = cross4 + (cross4 + (sq3 >>> 32) + a2 * a2);
        final long sq5 = cross5 + (cross5 + (sq4 >>> 32));
        final long sq6 = cross6 + (cross6 + (sq5 >>> 32) + a3 * a3);
        final long sq7 = cross7 + (cross7 + (sq6 >>> 32));
        final long sq8 = cross8 + (cross8 + (sq7 >>> 32) + a4 * a4);
        final long sq9 = cross9 + (cross9 + (sq8 >>> 32));
        final long sq10 = cross10 + (cross10 + (sq9 >>> 32) + a5 * a5);
        final long sq11 = cross11 + (cross11 + (sq10 >>> 32));
        // t12 is the last cross row's carry and thus column 12's cross sum. It is doubled like the
        // others, and a6^2 joins it there.
        final long sq12 = t12 + (t12 + (sq11 >>> 32) + a6 * a6);
        // h7 to h13 are the words at 2^224 and above, which the next block folds into words 0 to
        // 6.
        final long h13 = sq12 >>> 32;
        final long h12 = sq12 & ((1L << 32) - 1);
        final long h11 = sq11 & ((1L << 32) - 1);
        final long h10 = sq10 & ((1L << 32) - 1);
        final long h9 = sq9 & ((1L << 32) - 1);
        final long h8 = sq8 & ((1L << 32) - 1);
        final long h7 = sq7 & ((1L << 32) - 1);
        // fold the high words back into the low seven words:
        long c0 = (sq0 & ((1L << 32) - 1)) - h7 - h11;
        long c1 = (c0 >> 32) + (sq1 & ((1L << 32) - 1)) - h8 - h12;
        long c2 = (c1 >> 32) + (sq2 & ((1L << 32) - 1)) - h9 - h13;
        long c3 = (c2 >> 32) + (sq3 & ((1L << 32) - 1)) + h7 + h11 - h10;
        long c4 = (c3 >> 32) + (sq4 & ((1L << 32) - 1)) + h8 + h12 - h11;
        long c5 = (c4 >> 32) + (sq5 & ((1L << 32) - 1)) + h9 + h13 - h12;
        long c6 = (c5 >> 32) + (sq6 & ((1L << 32) - 1)) + h10 - h13;
        // borrow is the signed overflow beyond word 6. A positive value means the total is still
        // at least 2^224 and p must be subtracted; a negative value means it fell below zero and p
        // must be added.
        int borrow = (int) (c6 >>> 32);
        // Each pass adds or subtracts p once, then adds the new overflow out of word 6 to borrow.
        // The loop ends when the two cancel. For example, subtracting p from a value just above
        // 2^224 borrows −1 out of word 6 and takes borrow from 1 to 0.
        while (borrow != 0) {
            if (borrow > 0) {
                // Subtracting p: −1 in word 0 and −0xFFFFFFFF in words 3 to 6. Each word is
                // applied to its masked 32-bit value.
                c6 = ((c5 = ((c4 = ((c3 = ((c2 = ((c1 = ((c0 = (c0 & ((1L << 32) - 1)) - 1L) >> 32)
                        + (c1 & ((1L << 32) - 1))) >> 32) + (c2 & ((1L << 32) - 1))) >> 32) + (c3 & ((1L << 32) - 1))
                        - ((1L << 32) - 1)) >> 32) + (c4 & ((1L << 32) - 1)) - ((1L << 32) - 1)) >> 32)
                        + (c5 & ((1L << 32) - 1)) - ((1L << 32) - 1)) >> 32) + (c6 & ((1L << 32) - 1))
                        - ((1L << 32) - 1);
            } else {
                c6 = ((c5 = ((c4 = ((c3 = ((c2 = ((c1 = ((c0 = (c0 & ((1L << 32) - 1)) + 1L) >> 32)
                        + (c1 & ((1L << 32) - 1))) >> 32) + (c2 & ((1L << 32) - 1))) >> 32) + (c3 & ((1L << 32) - 1))
                        + ((1L << 32) - 1)) >> 32) + (c4 & ((1L << 32) - 1)) + ((1L << 32) - 1)) >> 32)
                        + (c5 & ((1L << 32) - 1)) + ((1L << 32) - 1)) >> 32) + (c6 & ((1L << 32) - 1))
                        + ((1L << 32) - 1);
            }
            borrow += (int) (c6 >> 32);
        }
        c[0] = (c0 & ((1L << 32) - 1));
        c[1] = (c1 & ((1L << 32) - 1));
        c[2] = (c2 & ((1L << 32) - 1));
        c[3] = (c3 & ((1L << 32) - 1));
        c[4] = (c4 & ((1L << 32) - 1));
        c[5] = (c5 & ((1L << 32) - 1));
        c[6] = (c6 & ((1L << 32) - 1));
    }

    /**
     * Multiplies two field elements by schoolbook rows, one row per word of b (rows p, q, r, s, t,
     * u, v for b0 to b6), into a 14-word product. It then reduces with the same folding and
     * correction loop as feSquare. All fourteen input words are read first, so c may alias a or b,
     * as in add's feMul(coordZ, coordZ, point.coordZ).
     */
    private static final void feMul(final long[] c, final long[] a, final long[] b) {
        final long a0 = a[0];
        final long a1 = a[1];
        final long a2 = a[2];
        final long a3 = a[3];
        final long a4 = a[4];
        final long a5 = a[5];
        final long a6 = a[6];
        final long b0 = b[0];
        final long b1 = b[1];
        final long b2 = b[2];
        final long b3 = b[3];
        final long b4 = b[4];
        final long b5 = b[5];
        final long b6 = b[6];

        // one row per word of b, accumulated into the columns (named by column):
        final long p0 = a0 * b0;
        final long p1 = (p0 >>> 32) + a1 * b0;
        final long p2 = (p1 >>> 32) + a2 * b0;
        final long p3 = (p2 >>> 32) + a3 * b0;
        final long p4 = (p3 >>> 32) + a4 * b0;
        final long p5 = (p4 >>> 32) + a5 * b0;
        final long p6 = (p5 >>> 32) + a6 * b0;
        final long p7 = p6 >>> 32;
        final long q1 = (p1 & ((1L << 32) - 1)) + a0 * b1;
        final long q2 = (q1 >>> 32) + (p2 & ((1L << 32) - 1)) + a1 * b1;
        final long q3 = (q2 >>> 32) + (p3 & ((1L << 32) - 1)) + a2 * b1;
        final long q4 = (q3 >>> 32) + (p4 & ((1L << 32) - 1)) + a3 * b1;
        final long q5 = (q4 >>> 32) + (p5 & ((1L << 32) - 1)) + a4 * b1;
        final long q6 = (q5 >>> 32) + (p6 & ((1L << 32) - 1)) + a5 * b1;
        // q7 adds row 0's final carry p7 whole rather than a masked word, since row 0 left column
        // 7 as that carry alone.
        final long q7 = p7 + ((q6 >>> 32) + a6 * b1);
        final long q8 = q7 >>> 32;
        final long r2 = (q2 & ((1L << 32) - 1)) + a0 * b2;
        final long r3 = (r2 >>> 32) + (q3 & ((1L << 32) - 1)) + a1 * b2;
        final long r4 = (r3 >>> 32) + (q4 & ((1L << 32) - 1)) + a2 * b2;
        final long r5 = (r4 >>> 32) + (q5 & ((1L << 32) - 1)) + a3 * b2;
        final long r6 = (r5 >>> 32) + (q6 & ((1L << 32) - 1)) + a4 * b2;
        final long r7 = (r6 >>> 32) + (q7 & ((1L << 32) - 1)) + a5 * b2;
        final long r8 = q8 + ((r7 >>> 32) + a6 * b2);
        final long r9 = r8 >>> 32;
        final long s3 = (r3 & ((1L << 32) - 1)) + a0 * b3;
        final long s4 = (s3 >>> 32) + (r4 & ((1L << 32) - 1)) + a1 * b3;
        final long s5 = (s4 >>> 32) + (r5 & ((1L << 32) - 1)) + a2 * b3;
        final long s6 = (s5 >>> 32) + (r6 & ((1L << 32) - 1)) + a3 * b3;
        final long s7 = (s6 >>> 32) + (r7 & ((1L << 32) - 1)) + a4 * b3;
        final long s8 = (s7 >>> 32) + (r8 & ((1L << 32) - 1)) + a5 * b3;
        final long s9 = r9 + ((s8 >>> 32) + a6 * b3);
        final long s10 = s9 >>> 32;
        final long t4 = (s4 & ((1L << 32) - 1)) + a0 * b4;
        final long t5 = (t4 >>> 32) + (s5 & ((1L << 32) - 1)) + a1 * b4;
        final long t6 = (t5 >>> 32) + (s6 & ((1L << 32) - 1)) + a2 * b4;
        final long t7 = (t6 >>> 32) + (s7 & ((1L << 32) - 1)) + a3 * b4;
        final long t8 = (t7 >>> 32) + (s8 & ((1L << 32) - 1)) + a4 * b4;
        final long t9 = (t8 >>> 32) + (s9 & ((1L << 32) - 1)) + a5 * b4;
        final long t10 = s10 + ((t9 >>> 32) + a6 * b4);
        final long t11 = t10 >>> 32;
        final long u5 = (t5 & ((1L << 32) - 1)) + a0 * b5;
        final long u6 = (u5 >>> 32) + (t6 & ((1L << 32) - 1)) + a1 * b5;
        final long u7 = (u6 >>> 32) + (t7 & ((1L << 32) - 1)) + a2 * b5;
        final long u8 = (u7 >>> 32) + (t8 & ((1L << 32) - 1)) + a3 * b5;
        final long u9 = (u8 >>> 32) + (t9 & ((1L << 32) - 1)) + a4 * b5;
        final long u10 = (u9 >>> 32) + (t10 & ((1L << 32) - 1)) + a5 * b5;
        final long u11 = t11 + ((u10 >>> 32) + a6 * b5);
        final long u12 = u11 >>> 32;
        final long v6 = (u6 & ((1L << 32) - 1)) + a0 * b6;
        final long v7 = (v6 >>> 32) + (u7 & ((1L << 32) - 1)) + a1 * b6;
        final long v8 = (v7 >>> 32) + (u8 & ((1L << 32) - 1)) + a2 * b6;
        final long v9 = (v8 >>> 32) + (u9 & ((1L << 32) - 1)) + a3 * b6;
        final long v10 = (v9 >>> 32) + (u10 & ((1L << 32) - 1)) + a4 * b6;
        final long v11 = (v10 >>> 32) + (u11 & ((1L << 32) - 1)) + a5 * b6;
        final long v12 = u12 + ((v11 >>> 32) + a6 * b6);
        final long v13 = v12 >>> 32;
        // v7 to v13 are columns 7 to 13, the part of the product at 2^224 and above.
        final long h7 = v7 & ((1L << 32) - 1);
        final long h8 = v8 & ((1L << 32) - 1);
        final long h9 = v9 & ((1L << 32) - 1);
        final long h10 = v10 & ((1L << 32) - 1);
        final long h11 = v11 & ((1L << 32) - 1);
        final long h12 = v12 & ((1L << 32) - 1);
        final long h13 = v13;

        // fold the high words back into the low seven words:
        long r0 = (p0 & ((1L << 32) - 1)) - h7 - h11;
        long r1 = (r0 >> 32) + (q1 & ((1L << 32) - 1)) - h8 - h12;
        long rr2 = (r1 >> 32) + (r2 & ((1L << 32) - 1)) - h9 - h13;
        long rr3 = (rr2 >> 32) + (s3 & ((1L << 32) - 1)) + h7 + h11 - h10;
        long rr4 = (rr3 >> 32) + (t4 & ((1L << 32) - 1)) + h8 + h12 - h11;
        long rr5 = (rr4 >> 32) + (u5 & ((1L << 32) - 1)) + h9 + h13 - h12;
        long rr6 = (rr5 >> 32) + (v6 & ((1L << 32) - 1)) + h10 - h13;
        // hi is the signed overflow above word 6. Each loop pass subtracts p while hi is positive,
        // or adds p while it is negative, until the accumulated overflow cancels.
        int hi = (int) (rr6 >>> 32);

        while (hi != 0) {
            if (hi > 0) {
                rr6 = ((rr5 = ((rr4 = ((rr3 = ((rr2 = ((r1 = ((r0 = (r0 & ((1L << 32) - 1)) - 1L) >> 32)
                        + (r1 & ((1L << 32) - 1))) >> 32) + (rr2 & ((1L << 32) - 1))) >> 32) + (rr3 &
                        ((1L << 32) - 1)) - ((1L << 32) - 1)) >> 32) + (rr4 & ((1L << 32) - 1)) - ((1L
                        << 32) - 1)) >> 32) + (rr5 & ((1L << 32) - 1)) - ((1L << 32) - 1)) >> 32) +
                        (rr6 & ((1L << 32) - 1)) - ((1L << 32) - 1);
            } else {
                rr6 = ((rr5 = ((rr4 = ((rr3 = ((rr2 = ((r1 = ((r0 = (r0 & ((1L << 32) - 1)) + 1L) >> 32)
                        + (r1 & ((1L << 32) - 1))) >> 32) + (rr2 & ((1L << 32) - 1))) >> 32) + (rr3 &
                        ((1L << 32) - 1)) + ((1L << 32) - 1)) >> 32) + (rr4 & ((1L << 32) - 1)) + ((1L
                        << 32) - 1)) >> 32) + (rr5 & ((1L << 32) - 1)) + ((1L << 32) - 1)) >> 32) +
                        (rr6 & ((1L << 32) - 1)) + ((1L << 32) - 1);
            }
            hi += (int) (rr6 >> 32);
        }
        c[0] = (r0 & ((1L << 32) - 1));
        c[1] = (r1 & ((1L << 32) - 1));
        c[2] = (rr2 & ((1L << 32) - 1));
        c[3] = (rr3 & ((1L << 32) - 1));
        c[4] = (rr4 & ((1L << 32) - 1));
        c[5] = (rr5 & ((1L << 32) - 1));
        c[6] = (rr6 & ((1L << 32) - 1));
    }

    /**
     * Bit i sits in limb i >> 5 at position i & 31, because each limb holds 32 bits with limb 0
     * least significant. For example, bit 223 is bit 31 of limb 6. The scalar must have more than
     * i >> 5 limbs.
     */
    private static final boolean testBit(final long[] scalar, final int i) {
        if ((scalar[i >> 5] & (1L << (i & 0x1F))) != 0L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inverts a modulo p with the binary extended Euclidean method on 8-word two's-complement
     * numbers, where word 7 carries sign and overflow. u starts as a, v as p, x1 as 1 and x2 as 0,
     * keeping u ≡ x1·a and v ≡ x2·a (mod p). When u reaches zero, v is gcd(a, p) = 1, so x2 is the
     * inverse. For a = 0 the loop never runs and 0 is returned.
     */
    private static final int[] invertBinary(final long[] a) {
        final int[] u = {(int) a[0], (int) a[1], (int) a[2], (int) a[3], (int) a[4], (int) a[5],
                (int) a[6], 0};
        final int[] v = {1, 0, 0, -1, -1, -1, -1, 0};
        final int[] x1 = {1, 0, 0, 0, 0, 0, 0, 0};
        final int[] x2 = {0, 0, 0, 0, 0, 0, 0, 0};
        while (!isZeroInts(u)) {
            // Halving u must halve x1 modulo p. When x1 is odd, incrementInts first adds the odd
            // p, making it even, so the shift is exact.
            while (!isOdd(u)) {
                shiftRightOne(u);
                if (isOdd(x1)) {
                    incrementInts(x1);
                }
                shiftRightOne(x1);
            }
            // Same halving for v and x2.
            while (!isOdd(v)) {
                shiftRightOne(v);
                if (isOdd(x2)) {
                    incrementInts(x2);
                }
                shiftRightOne(x2);
            }
            // The larger of u and v loses the smaller, so both stay nonnegative. isGreater answers
            // true on equality, so equal values send u to zero and end the loop.
            if (isGreater(u, v)) {
                subtractInts(u, v);
                subtractInts(x1, x2);
            } else {
                subtractInts(v, u);
                subtractInts(x2, x1);
            }
        }
        // x2 can end negative or above seven words. Adding or subtracting p moves it until word 7
        // is zero, so fromInts can drop that word.
        while (x2[7] != 0) {
            if (x2[7] < 0) {
                incrementInts(x2);
            } else {
                decrementInts(x2);
            }
        }
        return x2; // returns integer such that a * x2 == 1 (mod p)
    }

    /**
     * Adds point into this point in place with the Jacobian addition formulas. If either operand
     * is the identity, the method copies point or returns unchanged. The argument's coordinates
     * are not written, but its auxT and auxU may be. When a Z is one, its auxT and auxU are used
     * as stored and must be one, which setAffine, setFrom and normalize set.
     */
    private final void add(final CurvePoint point) {
        if (isIdentity()) {
            setFrom(point);
            return;
        }
        if (point.isIdentity()) {
            return;
        }
        // The argument's Z is not one, so Z2^2 and Z2^3 are stored in its own caches for the U1
        // and S1 products.
        if (isOne(point.coordZ) == false) {
            feSquare(point.auxT, point.coordZ);
            feMul(point.auxU, point.auxT, point.coordZ);
        }
        // U1 = X1*Z2^2, S1 = Y1*Z2^3
        feMul(scratch0, coordX, point.auxT);
        feMul(scratch1, coordY, point.auxU);
        // Likewise auxT and auxU become Z1^2 and Z1^3 unless Z1 is one.
        if (isOne(coordZ) == false) {
            feSquare(auxT, coordZ);
            feMul(auxU, auxT, coordZ);
        }
        // H = X2*Z1^2 - U1, R = Y2*Z1^3 - S1
        feMul(scratch2, point.coordX, auxT);
        feSub(scratch2, scratch2, scratch0);
        feMul(scratch3, point.coordY, auxU);
        feSub(scratch3, scratch3, scratch1);
        // X3 = R^2 - 2*U1*H^2 - H^3
        feSquare(coordX, scratch3);
        feSquare(scratch5, scratch2);
        feMul(scratch6, scratch5, scratch2);
        feMul(scratch7, scratch0, scratch5);
        feSub(coordX, coordX, scratch7);
        feSub(coordX, coordX, scratch7);
        feSub(coordX, coordX, scratch6);
        // Y3 = R*(U1*H^2 - X3) - S1*H^3
        feSub(scratch7, scratch7, coordX);
        feMul(coordY, scratch3, scratch7);
        feMul(scratch8, scratch1, scratch6);
        feSub(coordY, coordY, scratch8);
        // Z3 = Z1*Z2*H
        feMul(coordZ, coordZ, point.coordZ);
        feMul(coordZ, coordZ, scratch2);
    }

    /**
     * Doubles this point in place with the a = −3 Jacobian doubling, where M = 3(X − Z^2)(X + Z^2)
     * = 3X^2 − 3Z^4. Zero Y gives the identity. The identity (1, 1, 0) maps to itself: auxT = 0, S
     * = 4, M = 3, X3 = 9 − 8 = 1, Y3 = 3·(4 − 1) − 8 = 1, Z3 = 0.
     */
    private final void doublePoint() {
        if (isZero(coordY)) {
            setIdentity();
            return;
        }
        // S = 4*X*Y^2
        feAdd(scratch0, coordX, coordX);
        feAdd(scratch0, scratch0, scratch0);
        feSquare(scratch9, coordY);
        feMul(scratch0, scratch0, scratch9);
        // 8*Y^4
        feSquare(scratch1, scratch9);
        feAdd(scratch1, scratch1, scratch1);
        feAdd(scratch1, scratch1, scratch1);
        feAdd(scratch1, scratch1, scratch1);
        // M = 3*(X - Z^2)*(X + Z^2)
        if (isOne(coordZ) == false) {
            feSquare(auxT, coordZ);
        }
        feSub(scratch4, coordX, auxT);
        feAdd(scratch5, coordX, auxT);
        feMul(scratch10, scratch4, scratch5);
        feAdd(scratch2, scratch10, scratch10);
        feAdd(scratch2, scratch2, scratch10);
        // X3 = M^2 - 2*S
        feSquare(scratch3, scratch2);
        feSub(scratch3, scratch3, scratch0);
        // X3 is written only after S and M no longer need the old X. Y still holds its old value,
        // which the Z3 step needs.
        feSub(coordX, scratch3, scratch0);
        // Z3 = 2*Y*Z
        feAdd(scratch3, coordY, coordY);
        feMul(coordZ, scratch3, coordZ);
        // Y3 = M*(S - X3) - 8*Y^4
        feSub(scratch0, scratch0, coordX);
        feMul(scratch0, scratch2, scratch0);
        feSub(coordY, scratch0, scratch1);
    }

    /**
     * Multiply the this point with the integer <code>k < n</code>. Point multiplication is
     * performed by using a sliding window of width <code>w=5</code>.
     *
     * @param t the scalar to multiply with.
     * @return the product <code>k * this</code>.
     */
    private CurvePoint multiply(final long[] t) {
        // The table is built on the first call and reused afterwards. Entry 0 is this point itself
        // and each next entry adds 2P, so entry i is (2i + 1)·P, from P to 31P.
        if (precomputed == null) {
            // precompute table:
            precomputed = new CurvePoint[16];
            precomputed[0] = this;
            final CurvePoint temp = copyOf(this);
            temp.doublePoint();
            for (int i = 1; i < 16; i++) {
                precomputed[i] = new CurvePoint(precomputed[i - 1]);
                precomputed[i].add(temp);
            }
        }
        final CurvePoint result = new CurvePoint(true);
        int todo = bitLength() - 1;
        // process input scalar:
        while (todo > 0) {
            // A zero bit only doubles and moves down. When that reaches bit 0, the bit is handled
            // by adding one copy of this point instead of using the table.
            if (testBit(t, todo) == false) {
                result.doublePoint();
                todo--;
                if (todo == 0) {
                    if (testBit(t, todo)) {
                        result.add(this);
                    }
                }
            } else {
                int rr = todo - 5;
                // extract window:
                if (rr <= -1) {
                    rr = -1;
                }
                int tmp = rr + 1;
                while (!testBit(t, tmp)) {
                    tmp++;
                }
                int val = 0;
                int rtemp = todo;
                while (rtemp >= tmp) {
                    val <<= 1;
                    if (testBit(t, rtemp)) {
                        val++;
                    }
                    --rtemp;
                }
                // perform inner loop iterations:
                while (todo > tmp + 1) {
                    result.doublePoint();
                    todo--;
                }
                if (todo > tmp) {
                    result.doublePoint();
                    todo--;
                }
                result.add(precomputed[(val - 1) >> 1]);
                // double past the zero bits below the window:
                while (todo > rr && todo > 0) {
                    result.doublePoint();
                    todo--;
                    if (todo == 0) {
                        if (testBit(t, todo)) {
                            result.add(this);
                        }
                    }
                }
            }
        }
        // convert back to affine coordinates:
        return result.normalize();
    }


    /**
     * Create a point representing the identity of the group if the provided flag is set; if the flag is cleared,
     * the coordinates are left at zero.
     *
     * @param flag the flag indicating the nature of this point.
     */
    private CurvePoint(final boolean flag) {
        // With the flag cleared, the arrays keep Java's zero defaults for the caller to overwrite.
        if (flag) {
            setIdentity();
        }
    }

    /**
     * Create a new point by decoding it from the 56-byte encoding of its affine x and y coordinates.
     *
     * @param bytes the encoded point.
     */
    public CurvePoint(final byte[] bytes) {
        // Starts from all-zero coordinates, which decode fills or rejects with an exception.
        this(false);
        decode(bytes);
    }

    /**
     * Decode the given byte array into this point; the array holds the affine x and y coordinates, 28 bytes each.
     * An all-zero encoding decodes to the identity.
     *
     * @param bytes the encoded point.
     * @throws IllegalArgumentException if the encoded coordinates do not describe a point on the curve.
     */
    private void decode(final byte[] bytes) {
        // x is the first 28 bytes and y the next 28, each big-endian, so the array needs at least
        // 56 bytes.
        bytesToLimbs(bytes, coordX, 0, 28);
        bytesToLimbs(bytes, coordY, 28, 28);
        // All-zero x and y encode the identity, which has no affine form.
        if ((isZero(coordX)) && isZero(coordY)) {
            setIdentity();
        } else {
            // checkCurve normalizes first; that is a no-op here because setAffine made Z one.
            setAffine(coordX, coordY);
            if (!checkCurve()) {
                throw new IllegalArgumentException("point is not on the curve");
            }
        }
    }

    /**
     * Create new point: this point will be set to the base point of the group.
     */
    public CurvePoint() {
        this(false);
        setAffine(baseX, baseY);
    }

    /**
     * Create a new point that is a copy of the provided point.
     *
     * @param point the point to copy.
     */
    private CurvePoint(final CurvePoint point) {
        this(false);
        setFrom(point);
    }

    // Copy the coordinates of the other point.
    private final void setFrom(final CurvePoint point) {
        // auxT and auxU are reset to one, not copied. This is correct for a copied Z of one, and
        // add and doublePoint recompute them for any other Z.
        copyLimbs(coordX, point.coordX);
        copyLimbs(coordY, point.coordY);
        copyLimbs(coordZ, point.coordZ);
        setOne(auxT);
        setOne(auxU);
    }

    /**
     * The identity form is X = 1, Y = 1, Z = 0, which is what isIdentity tests. The caches are
     * zeroed to match Z^2 and Z^3.
     */
    private final void setIdentity() {
        setOne(coordX);
        setOne(coordY);
        setZero(coordZ);
        setZero(auxT);
        setZero(auxU);
    }

    /**
     * With Z = 1 the Jacobian form equals the affine point, and Z^2 and Z^3 are one as well.
     */
    private final void setAffine(final long[] xAffine, final long[] yAffine) {
        copyLimbs(coordX, xAffine);
        copyLimbs(coordY, yAffine);
        setOne(coordZ);
        setOne(auxT);
        setOne(auxU);
    }

    /**
     * Create a new point that is a copy of the provided point.
     *
     * @param point the point to copy.
     * @return the copy of the provided point.
     */
    private static final CurvePoint copyOf(final CurvePoint point) {
        return new CurvePoint(point);
    }

    /**
     * Converts to affine form in place and returns this. It is skipped when Z is already one or
     * the point is the identity, so it costs at most one inversion.
     */
    private final CurvePoint normalize() {
        if (!isOne(coordZ) && !isIdentity()) {
            // x = X/Z^2, y = Y/Z^3
            fromInts(scratch0, invertBinary(coordZ));
            feSquare(scratch3, scratch0);
            feMul(scratch0, scratch0, scratch3);
            feMul(coordX, coordX, scratch3);
            feMul(coordY, coordY, scratch0);
            setOne(coordZ);
            setOne(auxT);
            setOne(auxU);
        }
        // An affine (0, 0) is mapped to the identity, matching decode's all-zero convention.
        if ((isZero(coordX)) && isZero(coordY)) {
            setIdentity();
        }
        return this;
    }

    /**
     * Check whether this point satisfies the curve equation y^2 = x^3 - 3x + b.
     *
     * @return true if this point is on the curve or is the identity.
     */
    public final boolean checkCurve() {
        // Normalizing first lets the equation be tested on affine x and y. This changes the stored
        // form of this point, not the point itself.
        normalize();
        if (isIdentity()) {
            return true;
        }
        feSquare(scratch9, coordY);
        // x^3 - 3x + b
        feSquare(scratch0, coordX);
        feMul(scratch0, scratch0, coordX);
        feSub(scratch0, scratch0, coordX);
        feSub(scratch0, scratch0, coordX);
        feSub(scratch0, scratch0, coordX);
        feAdd(scratch0, scratch0, curveConstant);
        // The two sides are compared limb by limb; any differing limb means the point is off the
        // curve.
        for (int i = 0; i < 7; i++) {
            if (scratch0[i] == scratch9[i]) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Check whether this point is the identity of the group. The identity of the group is represented by X = 1,
     * Y = 1, Z = 0.
     *
     * @return true if this point is the identity of the group.
     */
    public final boolean isIdentity() {
        if (isOne(coordX) && (isOne(coordY)) && isZero(coordZ)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Multiply this point by the given scalar.
     *
     * @param t the multiplier.
     * @return the product of this value and the given value.
     */
    public final CurvePoint scalarMultiply(final byte[] t) {
        // A 28-byte array, as randomScalar returns, becomes seven limbs with the first byte most
        // significant. multiply reads bits 0 to 223, so the array must yield at least seven limbs,
        // which takes 25 bytes or more.
        return multiply(toLimbs(t));
    }

    // ----------------------------------------------------------------------------
    // Utility functions:
    private static final void fromInts(final long[] target, final int[] source) {
        // Masks each int to an unsigned 32-bit limb. Word 7 of the source is dropped, which relies
        // on invertBinary's final loop having made it zero.
        target[0] = source[0] & ((1L << 32) - 1);
        target[1] = source[1] & ((1L << 32) - 1);
        target[2] = source[2] & ((1L << 32) - 1);
        target[3] = source[3] & ((1L << 32) - 1);
        target[4] = source[4] & ((1L << 32) - 1);
        target[5] = source[5] & ((1L << 32) - 1);
        target[6] = source[6] & ((1L << 32) - 1);
    }

    private static final void copyLimbs(final long[] target, final long[] source) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        target[3] = source[3];
        target[4] = source[4];
        target[5] = source[5];
        target[6] = source[6];
    }

    private static final void setOne(final long[] target) {
        target[0] = 1L;
        target[6] = 0L;
        target[5] = 0L;
        target[4] = 0L;
        target[3] = 0L;
        target[2] = 0L;
        target[1] = 0L;
    }

    private static final void setZero(final long[] target) {
        target[6] = 0L;
        target[5] = 0L;
        target[4] = 0L;
        target[3] = 0L;
        target[2] = 0L;
        target[1] = 0L;
        target[0] = 0L;
    }

    private static final boolean isZero(final long[] a) {
        if ((a[0] | a[1] | a[2] | a[3] | a[4] | a[5] | a[6]) == 0L) {
            return true;
        } else {
            return false;
        }
    }

    private static final boolean isOne(final long[] a) {
        if ((a[0] == 1L) && ((a[1] | a[2] | a[3] | a[4] | a[5] | a[6]) == 0L)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only words 0 to 6 are tested. Word 7 of u stays zero in invertBinary because u is only
     * halved or reduced by a v no larger than itself.
     */
    private static final boolean isZeroInts(final int[] x) {
        if ((x[0] | x[1] | x[2] | x[3] | x[4] | x[5] | x[6]) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Computes a −= b on 8-word two's-complement numbers. Each word is taken unsigned, the signed
     * >> passes a borrow of −1 upward, and word 7 ends holding the sign.
     */
    private static final void subtractInts(final int[] a, final int[] b) {
        long t0, t1, t2, t3, t4, t5, t6;
        a[0] = (int) (t0 = (a[0] & ((1L << 32) - 1)) - (b[0] & ((1L << 32) - 1)));
        a[1] = (int) (t1 = (t0 >> 32) + (a[1] & ((1L << 32) - 1)) - (b[1] & ((1L << 32) - 1)));
        a[2] = (int) (t2 = (t1 >> 32) + (a[2] & ((1L << 32) - 1)) - (b[2] & ((1L << 32) - 1)));
        a[3] = (int) (t3 = (t2 >> 32) + (a[3] & ((1L << 32) - 1)) - (b[3] & ((1L << 32) - 1)));
        a[4] = (int) (t4 = (t3 >> 32) + (a[4] & ((1L << 32) - 1)) - (b[4] & ((1L << 32) - 1)));
        a[5] = (int) (t5 = (t4 >> 32) + (a[5] & ((1L << 32) - 1)) - (b[5] & ((1L << 32) - 1)));
        a[6] = (int) (t6 = (t5 >> 32) + (a[6] & ((1L << 32) - 1)) - (b[6] & ((1L << 32) - 1)));
        a[7] = (int) ((t6 >> 32) + (a[7] & ((1L << 32) - 1)) - (b[7] & ((1L << 32) - 1)));
    }

    /**
     * Subtracts p (1, 0, 0, then 0xFFFFFFFF in words 3 to 6) from an 8-word number, borrowing into
     * word 7. invertBinary uses it to pull down an x2 that is too large.
     */
    private static final void decrementInts(final int[] a) {
        long t0, t1, t2, t3, t4, t5, t6;
        a[0] = (int) (t0 = (a[0] & ((1L << 32) - 1)) - 1L);
        a[1] = (int) (t1 = (t0 >> 32) + (a[1] & ((1L << 32) - 1)));
        a[2] = (int) (t2 = (t1 >> 32) + (a[2] & ((1L << 32) - 1)));
        a[3] = (int) (t3 = (t2 >> 32) + (a[3] & ((1L << 32) - 1)) - ((1L << 32) - 1));
        a[4] = (int) (t4 = (t3 >> 32) + (a[4] & ((1L << 32) - 1)) - ((1L << 32) - 1));
        a[5] = (int) (t5 = (t4 >> 32) + (a[5] & ((1L << 32) - 1)) - ((1L << 32) - 1));
        a[6] = (int) (t6 = (t5 >> 32) + (a[6] & ((1L << 32) - 1)) - ((1L << 32) - 1));
        a[7] = (int) ((t6 >> 32) + (a[7] & ((1L << 32) - 1)));
    }

    /**
     * Adds p with carries into word 7. invertBinary uses it to make an odd x1 or x2 even before
     * halving, and to raise a negative x2.
     */
    private static final void incrementInts(final int[] a) {
        long t0, t1, t2, t3, t4, t5, t6;
        a[0] = (int) (t0 = (a[0] & ((1L << 32) - 1)) + 1L);
        a[1] = (int) (t1 = (t0 >>> 32) + (a[1] & ((1L << 32) - 1)));
        a[2] = (int) (t2 = (t1 >>> 32) + (a[2] & ((1L << 32) - 1)));
        a[3] = (int) (t3 = (t2 >>> 32) + (a[3] & ((1L << 32) - 1)) + ((1L << 32) - 1));
        a[4] = (int) (t4 = (t3 >>> 32) + (a[4] & ((1L << 32) - 1)) + ((1L << 32) - 1));
        a[5] = (int) (t5 = (t4 >>> 32) + (a[5] & ((1L << 32) - 1)) + ((1L << 32) - 1));
        a[6] = (int) (t6 = (t5 >>> 32) + (a[6] & ((1L << 32) - 1)) + ((1L << 32) - 1));
        a[7] = (int) ((t6 >>> 32) + (a[7] & ((1L << 32) - 1)));
    }

    /**
     * Shifts an 8-word number right by one. Each word takes the low bit of the word above as its
     * top bit. Word 7 uses the signed >>=, so negative values keep their sign; for example, −2
     * becomes −1.
     */
    private static final void shiftRightOne(final int[] a) {
        final int z0 = a[0];
        final int z1 = a[1];
        a[0] = (z1 << 31) | (z0 >>> 1);
        final int z2 = a[2];
        a[1] = (z2 << 31) | (z1 >>> 1);
        final int z3 = a[3];
        a[2] = (z3 << 31) | (z2 >>> 1);
        final int z4 = a[4];
        a[3] = (z4 << 31) | (z3 >>> 1);
        final int z5 = a[5];
        a[4] = (z5 << 31) | (z4 >>> 1);
        final int z6 = a[6];
        a[5] = (z6 << 31) | (z5 >>> 1);
        a[6] = (a[7] << 31) | (z6 >>> 1);
        a[7] >>= 1;
    }

    /**
     * Compares words 6 down to 0 as unsigned values. Word 7 is ignored, and equal inputs give
     * true.
     */
    private static final boolean isGreater(final int[] a, final int[] b) {
        if (a[6] != b[6]) {
            if ((a[6] & ((1L << 32) - 1)) > (b[6] & ((1L << 32) - 1))) {
                return true;
            } else {
                return false;
            }
        }
        if (a[5] != b[5]) {
            if ((a[5] & ((1L << 32) - 1)) > (b[5] & ((1L << 32) - 1))) {
                return true;
            } else {
                return false;
            }
        }
        if (a[4] != b[4]) {
            if ((a[4] & ((1L << 32) - 1)) > (b[4] & ((1L << 32) - 1))) {
                return true;
            } else {
                return false;
            }
        }
        if (a[3] != b[3]) {
            if ((a[3] & ((1L << 32) - 1)) > (b[3] & ((1L << 32) - 1))) {
                return true;
            } else {
                return false;
            }
        }
        if (a[2] != b[2]) {
            if ((a[2] & ((1L << 32) - 1)) > (b[2] & ((1L << 32) - 1))) {
                return true;
            } else {
                return false;
            }
        }
        if (a[1] != b[1]) {
            if ((a[1] & ((1L << 32) - 1)) > (b[1] & ((1L << 32) - 1))) {
                return true;
            } else {
                return false;
            }
        }
        if (a[0] != b[0]) {
            if ((a[0] & ((1L << 32) - 1)) > (b[0] & ((1L << 32) - 1))) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private static final boolean isOdd(final int[] t) {
        if ((t[0] & 0x1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fill a new 28-byte array from the given random source.
     *
     * @return the byte array containing the random value that was generated.
     */
    public static final byte[] randomScalar(final SeededRandom rand) {
        // 28 bytes match the seven 32-bit limbs that multiply scans. The content comes entirely
        // from the source's fillRandom.
        final byte[] result = new byte[28];
        rand.fillRandom(result);
        return result;
    }

    /**
     * 224 bits, or seven 32-bit limbs. multiply starts its scan at bitLength() − 1.
     */
    private static final int bitLength() {
        return 224;
    }

    /**
     * Encode the x and y coordinates of this point, 28 bytes each.
     *
     * @return the encoding of the this point.
     */
    public final byte[] toBytes() {
        // 56 bytes: X then Y, 28 big-endian bytes each, written as stored. Points from the public
        // constructors and from scalarMultiply are already affine.
        final byte[] out = new byte[56];
        writeLimbs(coordX, out, 0);
        writeLimbs(coordY, out, 28);
        return out;
    }

    /**
     * Writes only X as 28 big-endian bytes; like toBytes, it does not normalize.
     */
    public final byte[] xToBytes() {
        final byte[] x = new byte[28];
        writeLimbs(coordX, x, 0);
        return x;
    }

    /**
     * Splits a hex string into 32-bit limbs from the right, eight digits per limb, so limb 0 is
     * least significant and a shorter leading remainder becomes the top limb. A 56-digit string
     * gives seven limbs. A 10-digit string puts the last 8 digits in limb 0 and the first 2 in
     * limb 1. Long.parseLong lets chunks above 0x7FFFFFFF stay positive.
     */
    private static long[] parseHexLimbs(final String hexString) {
        int hexStrOffset;
        final int limbCount = ((hexStrOffset = hexString.length()) >> 3);
        final int bucketIdx = ((hexStrOffset - (limbCount << 3)) > 0) ? (limbCount + 1) : limbCount;
        final long[] limbs = new long[bucketIdx];
        int off = 0;
        while (hexStrOffset >= 8) {
            final String hexSubstr = hexString.substring(hexStrOffset - 8, hexStrOffset);
            final long limb = Long.parseLong(hexSubstr, 16);
            limbs[off++] = limb;
            hexStrOffset -= 8;
        }
        if (hexStrOffset > 0) {
            final String hexSubstr = hexString.substring(0, hexStrOffset);
            final long limb = Long.parseLong(hexSubstr, 16);
            limbs[off] = limb;
        }
        return limbs;
    }

    /**
     * Reads size bytes from offset in groups of four, big-endian within each group, and fills out
     * from the highest limb downward, so the first bytes are most significant; 28 bytes fill limbs
     * 6 down to 0. Leftover bytes after the last full group are packed into limb 0. Masking with
     * 2^32 − 1 keeps a group whose top bit is set nonnegative.
     */
    private static void bytesToLimbs(final byte[] in, final long[] out, final int offset, final int size) {
        final int limbCount = size >> 2;
        final int bucketIdx = (size - (limbCount << 2)) > 0 ? (limbCount + 1) : limbCount;
        int out_offset = bucketIdx - 1;
        int in_offset = offset;
        int size_cpy = size;
        while (size_cpy >= 4) {
            int x;
            x = (((int) in[in_offset++] & 0xFF) << 24);
            x += (((int) in[in_offset++] & 0xFF) << 16);
            x += (((int) in[in_offset++] & 0xFF) << 8);
            x += (((int) in[in_offset++] & 0xFF));
            out[out_offset--] = (x & ((1L << 32) - 1));
            size_cpy -= 4;
        }
        if (size_cpy > 0) {
            int x = 0;
            while (size_cpy > 0) {
                x <<= 8;
                x = (x | (in[in_offset++] & 0xFF));
                size_cpy--;
            }
            out[out_offset] = (x & ((1L << 32) - 1));
        }
    }

    /**
     * Writes v big-endian into four bytes starting at offset.
     */
    private static final void writeInt(final int v, final byte[] bytes, final int offset) {
        int pos = offset;
        bytes[pos++] = (byte) (v >>> 24);
        bytes[pos++] = (byte) (v >>> 16);
        bytes[pos++] = (byte) (v >>> 8);
        bytes[pos] = (byte) (v);
    }

    /**
     * Writes limbs from the highest index down, four bytes each, so the output is big-endian and
     * spans 4 × limbs.length bytes. Only the low 32 bits of each limb are written.
     */
    private static final void writeLimbs(final long[] limbs, final byte[] target, final int offset) {
        int pos = offset;
        int i = limbs.length;
        while (--i != -1) {
            writeInt((int) limbs[i], target, pos);
            pos += 4;
        }
    }

    /**
     * Allocates one limb per four bytes, rounding up, and lets bytesToLimbs fill it; 28 bytes give
     * seven limbs.
     */
    private static final long[] toLimbs(final byte[] bytes) {
        int bytesLen;
        final int limbCount = ((bytesLen = bytes.length) >> 2);
        final int bucketIdx = ((bytesLen - (limbCount << 2)) > 0) ? (limbCount + 1) : limbCount;
        final long[] limbs = new long[bucketIdx];
        bytesToLimbs(bytes, limbs, 0, bytes.length);
        return limbs;
    }
}
