/*
 * key agreement over CurvePoint: buildHandshake picks a random scalar and returns the base point
 * multiplied by it. verifyHandshake multiplies the peer's point by the same scalar and returns its
 * x coordinate, or null for a point off the curve or at identity. buildHandshake must run first to
 * set nonce.
 */
package unnamed;

public final class SessionCipher {
    public byte[] nonce;

    /**
     * shared by all instances and created by the first constructor.
     */
    private static CurvePoint basePoint;

    public SessionCipher() {
        if (SessionCipher.basePoint == null) {
            SessionCipher.basePoint = new CurvePoint();
        }
    }

    public final byte[] buildHandshake() {
        this.nonce = CurvePoint.randomScalar(SeededRandom.getInstance());
        return SessionCipher.basePoint.scalarMultiply(this.nonce).toBytes();
    }

    public final byte[] verifyHandshake(final byte[] array) {
        final CurvePoint curvePoint = new CurvePoint(array);
        if (curvePoint.checkCurve() && !curvePoint.isIdentity()) {
            return curvePoint.scalarMultiply(this.nonce).xToBytes();
        }
        return null;
    }
}
