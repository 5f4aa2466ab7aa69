/*
 * Runs one side of a SPAKE2 password-authenticated key exchange on edwards25519, using plain
 * BigInteger arithmetic. The constructor hashes the password, draws a random private scalar and
 * builds the public message privateKey·B plus passwordScalar times M or N. getMessage returns that
 * message for sending to the peer. finish decodes the peer's message, removes the peer's password
 * blinding, multiplies by the private key and hashes both names, both messages, the shared point
 * and the password hash into a 64-byte result. The companion object holds the curve constants, the
 * lazily derived points and the encode, decode, add and multiply routines that both steps rely on.
 */
package app.valrovio

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SPAKE2 over edwards25519.
 *
 * [alice] picks the side of the exchange: Alice blinds her message with M and
 * unblinds the peer's with N, the other side does the reverse.
 */
class Spake2(
    private val alice: Boolean,
    private val myName: ByteArray,
    private val theirName: ByteArray,
    password: ByteArray
) {
    private val passwordHash: ByteArray // SHA-512 of the password
    private val privateKey: BigInteger
    private val passwordScalar: BigInteger
    private val message: ByteArray      // 32-byte public message to send to the peer

    init {
        passwordHash = MessageDigest.getInstance("SHA-512").digest(password)

        // scalar reads the 64 random bytes as a little-endian 512-bit number, and reducing that
        // mod L leaves only negligible bias.
        val randomBytes = ByteArray(64).also { SecureRandom().nextBytes(it) }
        privateKey = scalar(randomBytes).mod(L).shiftLeft(3) // multiply by 8 (cofactor clearing)

        // Adding multiples of L clears the three low bits without changing the value mod L. L ≡ 5
        // mod 8, so a pw ≡ 1 mod 8 becomes pw+L ≡ 6, then pw+3L ≡ 0 mod 8.
        var pw = scalar(passwordHash).mod(L)
        if (pw.testBit(0)) pw = pw.add(L)
        if (pw.testBit(1)) pw = pw.add(L.shiftLeft(1))
        if (pw.testBit(2)) pw = pw.add(L.shiftLeft(2))
        passwordScalar = pw

        val pwBlind = mul(passwordScalar, if (alice) M else N)
        // The message is encode(privateKey·B + passwordScalar·M) for Alice, and uses N for the
        // other side.
        message = encode(add(mul(privateKey, B), pwBlind))
    }

    fun getMessage(): ByteArray = message

    /** @return the 64-byte transcript hash, or null if the peer's message is invalid. */
    fun finish(theirs: ByteArray): ByteArray? {
        // decode rejects a wrong length, a y ≥ P, or a y with no matching x, and then nothing is
        // hashed.
        val w = decode(theirs) ?: return null
        // Subtracting the peer's blind leaves the peer's key times B. Multiplying that by our key
        // gives the same point on both sides only when both used the same password.
        val pwBlind = mul(passwordScalar, if (alice) N else M)
        val result = encode(mul(privateKey, add(w, neg(pwBlind))))

        val md = MessageDigest.getInstance("SHA-512")
        // Both sides write Alice's name and message first, so matching passwords produce
        // byte-identical transcripts.
        if (alice) {
            finishPut(md, myName); finishPut(md, theirName); finishPut(md, message); finishPut(md, theirs)
        } else {
            finishPut(md, theirName); finishPut(md, myName); finishPut(md, theirs); finishPut(md, message)
        }
        finishPut(md, result)
        finishPut(md, passwordHash)
        return md.digest()
    }

    // Writes the 8-byte little-endian length of b, then b itself.
    private fun finishPut(md: MessageDigest, b: ByteArray) {
        val len = b.size.toLong(); val lenBytes = ByteArray(8)
        // For a 32-byte input this writes 20 00 00 00 00 00 00 00.
        for (i in 0 until 8) lenBytes[i] = ((len shr (i * 8)) and 0xFF).toByte()
        md.update(lenBytes); md.update(b)
    }

    // ---- edwards25519 point math (extended coords: x=X/Z, y=Y/Z, T=XY/Z) ----
    private class Pt(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)
    companion object {
        private val TWO = BigInteger.valueOf(2)

        // group constants (edwards25519)
        private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        /**
         * D is the curve constant d = -121665/121666 mod P.
         */
        private val D: BigInteger = BigInteger.valueOf(-121665).mod(P)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        /**
         * L is the prime order of the basepoint subgroup.
         */
        private val L: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
        private val I: BigInteger = TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P) // sqrt(-1)

        /**
         * ZERO is the identity point (0, 1) in extended coordinates, and it is the starting
         * accumulator for mul.
         */
        private val ZERO = Pt(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

        // SPAKE2 uses the fixed group's basepoint B, not M/N.
        private val B: Pt by lazy {
            val four = BigInteger.valueOf(4)
            val five = BigInteger.valueOf(5)
            // y = 4/5 mod P, and recoverX with sign 0 picks the even x.
            val y0 = four.multiply(five.modInverse(P)).mod(P)
            val x0 = recoverX(y0, 0)
            Pt(x0!!, y0, BigInteger.ONE, x0.multiply(y0).mod(P))
        }

        // The fixed group points used as M/N in SPAKE2: SHA-256 of the seed
        // string, re-hashed until the digest decodes to a valid point.
        private val M: Pt by lazy {
            point("edwards25519 point generation seed (M)")
        }
        private val N: Pt by lazy {
            point("edwards25519 point generation seed (N)")
        }

        private fun recoverX(y: BigInteger, sign: Int): BigInteger? {
            val y2 = y.multiply(y).mod(P)
            val xx = y2.subtract(BigInteger.ONE).multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P)
            // x = 0 has no odd form, so sign 1 is rejected there.
            if (xx.signum() == 0) return if (sign == 1) null else BigInteger.ZERO
            var x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
            if (x.multiply(x).subtract(xx).mod(P).signum() != 0) {
                x = x.multiply(I).mod(P)
            }
            if (x.multiply(x).subtract(xx).mod(P).signum() != 0) return null
            // Returns whichever of x and P−x has its low bit equal to the requested sign.
            return if (x.testBit(0) == (sign == 1)) x else P.subtract(x)
        }

        // Decodes 32 little-endian bytes (top bit = sign of x). Null if invalid.
        private fun decode(b: ByteArray): Pt? {
            if (b.size != 32) return null
            // top bit is the sign of x, the lower 255 bits are y (little-endian)
            val bigEndian = b.reversedArray()      // bigEndian[0] is MSB
            val sign = (bigEndian[0].toInt() shr 7) and 1
            bigEndian[0] = (bigEndian[0].toInt() and 0x7F).toByte()
            val y = BigInteger(1, bigEndian)
            // A y at or above P is not a canonical encoding, so it is refused.
            if (y >= P) return null
            val x = recoverX(y, sign) ?: return null
            return Pt(x, y, BigInteger.ONE, x.multiply(y).mod(P))
        }

        // Encodes a point as 32 little-endian bytes
        private fun encode(pt: Pt): ByteArray {
            // Converts projective coordinates to affine before encoding, so equal points always
            // give equal bytes.
            val zi = pt.z.modInverse(P)
            val x = pt.x.multiply(zi).mod(P)
            val y = pt.y.multiply(zi).mod(P)
            val out = ByteArray(32)
            // little-endian y; set top bit from x parity
            val yBig = y.toByteArray().reversedArray() // little-endian, may be 32 or 33
            // BigInteger's big-endian form may carry a leading zero byte. After reversal that byte
            // sits last and is dropped, and shorter values leave the high bytes zero.
            System.arraycopy(yBig, 0, out, 0, minOf(32, yBig.size))
            if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
            return out
        }

        /**
         * Unified extended-coordinate addition for a = −1 twisted Edwards curves. It also serves
         * for doubling, which mul relies on.
         */
        private fun add(a: Pt, b: Pt): Pt {
            val Aa = (a.y.subtract(a.x)).multiply(b.y.subtract(b.x)).mod(P)
            val Bb = (a.y.add(a.x)).multiply(b.y.add(b.x)).mod(P)
            val Cc = a.t.multiply(TWO).multiply(D).multiply(b.t).mod(P)
            val Dd = a.z.multiply(TWO).multiply(b.z).mod(P)
            val E = Bb.subtract(Aa)
            val F = Dd.subtract(Cc)
            val G = Dd.add(Cc)
            val H = Bb.add(Aa)
            return Pt(E.multiply(F).mod(P), G.multiply(H).mod(P), F.multiply(G).mod(P), E.multiply(H).mod(P))
        }

        private fun neg(a: Pt): Pt {
            return Pt(P.subtract(a.x).mod(P), a.y, a.z, P.subtract(a.t).mod(P))
        }

        // simple double-and-add scalar multiply (variable time)
        private fun mul(k: BigInteger, pt: Pt): Pt {
            // Scans k from its top bit, so k = 5 (binary 101) gives pt, 2pt, then 4pt+pt. k = 0
            // returns ZERO.
            var r = ZERO
            for (i in k.bitLength() - 1 downTo 0) {
                r = add(r, r)
                if (k.testBit(i)) r = add(r, pt)
            }
            return r
        }

        private fun point(seed: String): Pt {
            var h = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
            // Re-hashes the previous digest until one of them decodes as a point.
            while (true) {
                val pt = decode(h)
                if (pt != null) return pt
                h = MessageDigest.getInstance("SHA-256").digest(h)
            }
        }

        // Hex encodings of M and N
        internal fun selfTest(): Pair<String, String> = hex(M) to hex(N)

        /**
         * Two lowercase hex digits for each byte of the 32-byte encoding.
         */
        private fun hex(pt: Pt) = encode(pt).joinToString("") { "%02x".format(it) }

        // little-endian bytes → BigInteger
        private fun scalar(le: ByteArray): BigInteger =
            BigInteger(1, le.reversedArray())
    }
}
