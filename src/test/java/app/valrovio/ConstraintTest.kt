/*
 * Checks which RSA uses each QuantumVulnerableConstraint preset refuses, and which policy names
 * forPolicy accepts. A check that returns normally counts as allowed; a refusal must be a
 * CryptoServiceConstraintsException.
 */
package app.valrovio

import java.math.BigInteger
import org.bouncycastle.crypto.CryptoServiceConstraintsException
import org.bouncycastle.crypto.CryptoServiceProperties
import org.bouncycastle.crypto.CryptoServicePurpose
import org.bouncycastle.crypto.constraints.DefaultServiceProperties
import org.bouncycastle.crypto.constraints.QuantumVulnerableConstraint
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** QuantumVulnerableConstraint.check with bcprov's service properties under each preset, and forPolicy's names. */
class ConstraintTest {
    /**
     * A public RSA key, with false as its first argument, built from small numbers. The cases
     * below differ only in purpose, in algorithm or in which preset checks them.
     */
    private val rsa = RSAKeyParameters(false, BigInteger.valueOf(3233), BigInteger.valueOf(17), true)

    private fun rsa(purpose: CryptoServicePurpose): CryptoServiceProperties = DefaultServiceProperties("RSA", 112, rsa, purpose)

    /**
     * rejectAll refuses RSA for verifying but lets AES encryption pass, and naming RSA in its set
     * lets RSA signing through. legacyUseOnly allows verifying but refuses signing, and logOnly
     * refuses neither.
     */
    @Test fun eachPresetDecidesByPurpose() {
        val refused = CryptoServiceConstraintsException::class.java
        val reject = QuantumVulnerableConstraint.rejectAll()
        assertEquals(refused, runCatching { reject.check(rsa(CryptoServicePurpose.VERIFYING)) }.exceptionOrNull()?.javaClass)
        reject.check(DefaultServiceProperties("AES", 128, KeyParameter(ByteArray(16)), CryptoServicePurpose.ENCRYPTION))
        QuantumVulnerableConstraint.rejectAll(setOf("RSA")).check(rsa(CryptoServicePurpose.SIGNING))

        val legacy = QuantumVulnerableConstraint.legacyUseOnly()
        legacy.check(rsa(CryptoServicePurpose.VERIFYING))
        assertEquals(refused, runCatching { legacy.check(rsa(CryptoServicePurpose.SIGNING)) }.exceptionOrNull()?.javaClass)

        QuantumVulnerableConstraint.logOnly().check(rsa(CryptoServicePurpose.SIGNING))
    }

    /**
     * " None ", with spaces and mixed case, gives null, which means no constraint. Any other
     * unknown name throws, and the message names the name given.
     */
    @Test fun forPolicyTakesTheKnownNamesOnly() {
        assertNull(QuantumVulnerableConstraint.forPolicy(" None "))
        val unknown = runCatching { QuantumVulnerableConstraint.forPolicy("quantum") }.exceptionOrNull()
        assertEquals("unknown quantum-vulnerable policy: quantum", unknown?.message)
    }
}
