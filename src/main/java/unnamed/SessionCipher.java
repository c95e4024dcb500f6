package unnamed;

public final class SessionCipher {
    public byte[] nonce;

    private static CurvePoint keyCipher;

    public SessionCipher() {
        if (SessionCipher.keyCipher == null) {
            SessionCipher.keyCipher = new CurvePoint();
        }
    }

    public final byte[] buildHandshake() {
        this.nonce = CurvePoint.readBytes(SeededRandom.getInstance());
        final CurvePoint curvePoint;
        return (curvePoint = SessionCipher.keyCipher.scalarMultiply(this.nonce)).toBytes();
    }

    public final byte[] verifyHandshake(final byte[] array) {
        final CurvePoint curvePoint;
        if ((curvePoint = new CurvePoint(array)).checkCurve() && !curvePoint.isIdentity()) {
            final CurvePoint curvePoint2;
            return (curvePoint2 = curvePoint.scalarMultiply(this.nonce)).xToBytes();
        }
        return null;
    }
}
