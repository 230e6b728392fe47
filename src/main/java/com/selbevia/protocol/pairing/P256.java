/*
 * Implements elliptic-curve arithmetic with BigInteger for the curve the code calls P-256, the
 * curve y² = x³ + Ax + B modulo the prime P with A = P − 3. Public Points are affine, and a null y
 * stands for the point at infinity. add, subtract and multiply convert points to the private
 * Jacobian form and work there without a modular inverse per step, then convert back with a single
 * inverse. decode reads SEC1 uncompressed and compressed encodings, while encode writes only the
 * uncompressed one. randomScalar draws scalars from 1 to N − 1.
 */
package com.selbevia.protocol.pairing;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class P256 {
    public static final BigInteger P = new BigInteger(
            "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16);
    /**
     * A is −3 modulo P, which lets jacobianDouble use its specialised formula.
     */
    public static final BigInteger A = P.subtract(BigInteger.valueOf(3));
    public static final BigInteger B = new BigInteger(
            "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16);
    /**
     * Treated as the group order. isValid requires N times the point to be infinity, and
     * randomScalar stays below N.
     */
    public static final BigInteger N = new BigInteger(
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
    public static final BigInteger GX = new BigInteger(
            "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16);
    public static final BigInteger GY = new BigInteger(
            "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16);
    public static final Point G = new Point(GX, GY);

    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);
    private static final BigInteger FOUR = BigInteger.valueOf(4);
    private static final BigInteger EIGHT = BigInteger.valueOf(8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private P256() {
    }

    /**
     * The constructor is private, so outside code obtains points only through G, infinity(),
     * decode and the arithmetic methods.
     */
    public static final class Point {
        public final BigInteger x;
        public final BigInteger y;

        private Point(BigInteger x, BigInteger y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Infinity is marked only by y == null. Its x is a placeholder that equals and hashCode
         * ignore.
         */
        public static Point infinity() {
            return new Point(BigInteger.ZERO, null);
        }

        public boolean isInfinity() {
            return y == null;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Point)) {
                return false;
            }
            Point point = (Point) object;
            // Any two infinity points are equal, and infinity never equals a finite point.
            if (isInfinity() || point.isInfinity()) {
                return isInfinity() && point.isInfinity();
            }
            return x.equals(point.x) && y.equals(point.y);
        }

        @Override
        public int hashCode() {
            return isInfinity() ? 0 : x.hashCode() * 31 + y.hashCode();
        }

        @Override
        public String toString() {
            return isInfinity() ? "P256(infinity)" : "P256(" + x.toString(16) + "," + y.toString(16) + ")";
        }
    }

    private static final class JPoint {
        final BigInteger x;
        final BigInteger y;
        final BigInteger z;
        final boolean infinity;

        JPoint(BigInteger x, BigInteger y, BigInteger z, boolean infinity) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.infinity = infinity;
        }

        static JPoint infinity() {
            return new JPoint(BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO, true);
        }
    }

    /**
     * Rejects infinity and coordinates outside 0 to P − 1 before checking that y² equals x³ + Ax +
     * B modulo P.
     */
    public static boolean isOnCurve(Point point) {
        if (point == null || point.isInfinity()) {
            return false;
        }
        if (point.x.signum() < 0 || point.x.compareTo(P) >= 0 || point.y.signum() < 0 || point.y.compareTo(P) >= 0) {
            return false;
        }
        BigInteger left = point.y.multiply(point.y).mod(P);
        BigInteger right = point.x.multiply(point.x).multiply(point.x)
                .add(A.multiply(point.x))
                .add(B)
                .mod(P);
        return left.equals(right);
    }

    /**
     * Also requires N·point to be infinity, meaning the point lies in the subgroup of order N.
     * This check costs one full scalar multiplication.
     */
    public static boolean isValid(Point point) {
        return isOnCurve(point) && multiply(N, point).isInfinity();
    }

    /**
     * Infinity acts as the identity on either side. Both arguments must be non-null.
     */
    public static Point add(Point left, Point right) {
        if (left.isInfinity()) {
            return right;
        }
        if (right.isInfinity()) {
            return left;
        }
        return fromJacobian(jacobianAdd(toJacobian(left), toJacobian(right)));
    }

    public static Point subtract(Point left, Point right) {
        if (right.isInfinity()) {
            return left;
        }
        // Negation keeps x and replaces y with P − y. The mod maps y = 0 to 0 rather than P.
        return add(left, new Point(right.x, P.subtract(right.y).mod(P)));
    }

    /**
     * Uses left-to-right double-and-add over the scalar's bits. For scalar 5 (binary 101): bit 2
     * takes infinity to P, bit 1 doubles it to 2P, and bit 0 doubles to 4P and adds P, giving 5P.
     * A zero scalar or an infinity input returns infinity without entering the loop.
     */
    public static Point multiply(BigInteger scalar, Point point) {
        if (scalar.signum() < 0) {
            throw new IllegalArgumentException("negative scalar");
        }
        if (point.isInfinity() || scalar.signum() == 0) {
            return Point.infinity();
        }
        JPoint result = JPoint.infinity();
        JPoint addend = toJacobian(point);
        for (int bit = scalar.bitLength() - 1; bit >= 0; bit--) {
            result = jacobianDouble(result);
            if (scalar.testBit(bit)) {
                result = jacobianAdd(result, addend);
            }
        }
        return fromJacobian(result);
    }

    /**
     * Writes the uncompressed SEC1 form: the prefix 0x04, then x and y, each left-padded to 32
     * bytes, for 65 bytes in all.
     */
    public static byte[] encode(Point point) {
        if (point.isInfinity()) {
            throw new IllegalArgumentException("cannot encode the point at infinity");
        }
        byte[] encoded = new byte[65];
        encoded[0] = 0x04;
        writeFixed(point.x, encoded, 1);
        writeFixed(point.y, encoded, 33);
        return encoded;
    }

    public static Point decode(byte[] encoded) {
        if (encoded == null) {
            throw new IllegalArgumentException("null point encoding");
        }
        // The uncompressed form is accepted only if isOnCurve passes, which also rejects
        // coordinates of P or more.
        if (encoded.length == 65 && (encoded[0] & 0xff) == 0x04) {
            BigInteger x = new BigInteger(1, slice(encoded, 1, 32));
            BigInteger y = new BigInteger(1, slice(encoded, 33, 32));
            Point point = new Point(x, y);
            if (!isOnCurve(point)) {
                throw new IllegalArgumentException("point is not on P-256");
            }
            return point;
        }
        if (encoded.length == 33 && ((encoded[0] & 0xff) == 0x02 || (encoded[0] & 0xff) == 0x03)) {
            BigInteger x = new BigInteger(1, slice(encoded, 1, 32));
            if (x.signum() < 0 || x.compareTo(P) >= 0) {
                throw new IllegalArgumentException("compressed point x is out of range");
            }
            // Computes the right-hand side of the curve equation for this x; the matching y must
            // be one of its square roots.
            BigInteger ySquared = x.multiply(x).multiply(x).add(A.multiply(x)).add(B).mod(P);
            // P is 3 mod 4, so the square root is ySquared^((P + 1) / 4).
            BigInteger y = ySquared.modPow(P.add(BigInteger.ONE).shiftRight(2), P);
            // If ySquared has no square root modulo P, the candidate fails this check, so an x
            // that is not on the curve is rejected.
            if (!y.multiply(y).mod(P).equals(ySquared)) {
                throw new IllegalArgumentException("compressed point is not on P-256");
            }
            // Prefix 0x03 asks for an odd y and 0x02 for an even one. When the root has the wrong
            // parity, P − y is the other root, and because P is odd it has the opposite parity.
            boolean wantOdd = (encoded[0] & 0x01) == 1;
            if (y.testBit(0) != wantOdd) {
                y = P.subtract(y).mod(P);
            }
            return new Point(x, y);
        }
        throw new IllegalArgumentException("unsupported SEC1 point encoding");
    }

    /**
     * Uses rejection sampling: it draws 32 random bytes until the value lies between 1 and N − 1,
     * so every value in that range is equally likely.
     */
    public static BigInteger randomScalar() {
        byte[] bytes = new byte[32];
        BigInteger result;
        do {
            RANDOM.nextBytes(bytes);
            result = new BigInteger(1, bytes);
        } while (result.signum() <= 0 || result.compareTo(N) >= 0);
        return result;
    }

    /**
     * toByteArray uses two's complement and may add a leading zero byte for the sign. That byte is
     * dropped and the value is right-aligned in a zero-filled array. For 255 and length 4, raw is
     * [0x00, 0xff] and the result is [0, 0, 0, 0xff]. A value that needs more than length bytes
     * throws.
     */
    public static byte[] unsignedFixed(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        int offset = raw.length > 1 && raw[0] == 0 ? 1 : 0;
        int size = raw.length - offset;
        if (size > length) {
            throw new IllegalArgumentException("integer does not fit in " + length + " bytes");
        }
        byte[] fixed = new byte[length];
        System.arraycopy(raw, offset, fixed, length - size, size);
        return fixed;
    }

    private static byte[] slice(byte[] bytes, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, offset, result, 0, length);
        return result;
    }

    private static void writeFixed(BigInteger value, byte[] target, int offset) {
        byte[] bytes = unsignedFixed(value, 32);
        System.arraycopy(bytes, 0, target, offset, 32);
    }

    private static BigInteger mod(BigInteger value) {
        BigInteger reduced = value.mod(P);
        return reduced.signum() < 0 ? reduced.add(P) : reduced;
    }

    /**
     * An affine (x, y) becomes (x, y, 1). A Jacobian point (X, Y, Z) stands for the affine point
     * (X/Z², Y/Z³).
     */
    private static JPoint toJacobian(Point point) {
        if (point.isInfinity()) {
            return JPoint.infinity();
        }
        return new JPoint(point.x, point.y, BigInteger.ONE, false);
    }

    /**
     * One modular inverse of Z gives x = X·Z⁻² and y = Y·Z⁻³. A Z of zero is read as infinity.
     */
    private static Point fromJacobian(JPoint point) {
        if (point.infinity || point.z.signum() == 0) {
            return Point.infinity();
        }
        BigInteger inverse = point.z.modInverse(P);
        BigInteger inverseSquare = inverse.multiply(inverse).mod(P);
        BigInteger x = point.x.multiply(inverseSquare).mod(P);
        BigInteger y = point.y.multiply(inverseSquare).multiply(inverse).mod(P);
        return new Point(x, y);
    }

    // Jacobian doubling specialised for a = -3.
    private static JPoint jacobianDouble(JPoint point) {
        // A point with y = 0 has a vertical tangent, so doubling it gives infinity.
        if (point.infinity || point.y.signum() == 0) {
            return JPoint.infinity();
        }
        BigInteger z2 = point.z.multiply(point.z).mod(P);
        BigInteger y2 = point.y.multiply(point.y).mod(P);
        BigInteger s = point.x.multiply(y2).mod(P);
        // With a = −3, the tangent numerator 3X² + aZ⁴ factors as 3(X − Z²)(X + Z²), which is
        // computed here from z2.
        BigInteger m = THREE.multiply(point.x.subtract(z2).multiply(point.x.add(z2))).mod(P);
        BigInteger x = m.multiply(m).subtract(EIGHT.multiply(s)).mod(P);
        // (Y + Z)² − Y² − Z² equals 2YZ, the doubled point's Z.
        BigInteger z = point.y.add(point.z).multiply(point.y.add(point.z))
                .subtract(y2)
                .subtract(z2)
                .mod(P);
        BigInteger y = m.multiply(FOUR.multiply(s).subtract(x))
                .subtract(EIGHT.multiply(y2).multiply(y2))
                .mod(P);
        return new JPoint(mod(x), mod(y), mod(z), false);
    }

    // Jacobian addition; equal inputs fall back to doubling, opposite inputs give infinity.
    private static JPoint jacobianAdd(JPoint left, JPoint right) {
        if (left.infinity) {
            return right;
        }
        if (right.infinity) {
            return left;
        }

        // Brings both points to a common denominator. u and s are each point's X and Y scaled by
        // the other point's Z² and Z³, so the two can be compared directly.
        BigInteger z1Squared = left.z.multiply(left.z).mod(P);
        BigInteger z2Squared = right.z.multiply(right.z).mod(P);
        BigInteger u1 = left.x.multiply(z2Squared).mod(P);
        BigInteger u2 = right.x.multiply(z1Squared).mod(P);
        BigInteger s1 = left.y.multiply(right.z).multiply(z2Squared).mod(P);
        BigInteger s2 = right.y.multiply(left.z).multiply(z1Squared).mod(P);
        // Equal u means equal affine x. If s also matches, the points are the same and doubling is
        // used; otherwise they are negatives of each other and sum to infinity.
        if (u1.equals(u2)) {
            if (!s1.equals(s2)) {
                return JPoint.infinity();
            }
            return jacobianDouble(left);
        }

        BigInteger h = u2.subtract(u1).mod(P);
        // r = 2(s2 − s1) and h2 = (2h)². z uses (Z1 + Z2)² − Z1² − Z2² = 2·Z1·Z2, so Z3 =
        // 2·Z1·Z2·h matches that factor of two in r and h2.
        BigInteger r = TWO.multiply(s2.subtract(s1)).mod(P);
        BigInteger h2 = TWO.multiply(h).multiply(TWO.multiply(h)).mod(P);
        BigInteger h3 = h.multiply(h2).mod(P);
        BigInteger v = u1.multiply(h2).mod(P);
        BigInteger x = r.multiply(r).subtract(h3).subtract(TWO.multiply(v)).mod(P);
        BigInteger y = r.multiply(v.subtract(x)).subtract(TWO.multiply(s1).multiply(h3)).mod(P);
        BigInteger z = left.z.add(right.z).multiply(left.z.add(right.z))
                .subtract(z1Squared)
                .subtract(z2Squared)
                .multiply(h)
                .mod(P);
        // Each coordinate is reduced into 0 to P − 1 before it is stored.
        return new JPoint(mod(x), mod(y), mod(z), false);
    }
}
