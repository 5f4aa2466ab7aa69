/*
 * Stand-in for adbd's wireless pairing port (a device daemon, not rebuilt here). On loopback it
 * takes TLS 1.3 with the client's certificate, runs the server side of SPAKE2 with the app's own
 * Spake2 over the six-digit [code] and the key exported from TLS, then swaps the peer info sealed
 * with AES-GCM. A client whose info does not open sent the wrong code and is hung up on; the key
 * in the info of one that does is kept in [paired], which the TLS connect port (Adbd) lets in.
 */
package stubs

import app.valrovio.Spake2
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Vector
import java.util.concurrent.CopyOnWriteArraySet
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.tls.Certificate
import org.bouncycastle.tls.CertificateEntry
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.DefaultTlsServer
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.SignatureAndHashAlgorithm
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsServerProtocol
import org.bouncycastle.tls.crypto.TlsCryptoParameters
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

class AdbPairing(val code: String, port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    /** The moduli of the RSA keys that have paired. */
    val paired = CopyOnWriteArraySet<BigInteger>()

    init { serve(server, "adbd-pairing") { pair(it) } }

    override fun close() = server.close()

    /** Whether [key] has paired. */
    fun allows(key: RSAPublicKey) = key.modulus in paired

    private fun pair(socket: Socket) {
        val crypto = BcTlsCrypto(SecureRandom())
        var exported: ByteArray? = null
        val tls = object : DefaultTlsServer(crypto) {
            override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.TLSv13.only()
            override fun getCredentials(): TlsCredentials = BcDefaultTlsCredentialedSigner(
                TlsCryptoParameters(context), crypto, PrivateKeyFactory.createKey(Host.signing.privateKey.encoded),
                Certificate(ByteArray(0), arrayOf(CertificateEntry(crypto.createCertificate(Host.signing.certificate.encoded), null))),
                SignatureAndHashAlgorithm.rsa_pss_rsae_sha256)
            override fun getCertificateRequest() = CertificateRequest(ByteArray(0),
                Vector(listOf(SignatureAndHashAlgorithm.rsa_pss_rsae_sha256)), null, null)
            override fun notifyClientCertificate(clientCertificate: Certificate) {}
            override fun notifyHandshakeComplete() {
                super.notifyHandshakeComplete()
                exported = context.exportKeyingMaterial("adb-label\u0000", null, 64)
            }
        }
        val protocol = TlsServerProtocol(socket.getInputStream(), socket.getOutputStream())
        protocol.accept(tls)
        val i = DataInputStream(protocol.inputStream)
        val o = protocol.outputStream
        val spake = Spake2(false, "adb pair server\u0000".toByteArray(), "adb pair client\u0000".toByteArray(),
            code.toByteArray() + exported!!)
        val key = spake.finish(read(i, 0)) ?: return
        packet(o, 0, spake.getMessage())
        val aes = SecretKeySpec(hkdf(key, "adb pairing_auth aes-128-gcm key".toByteArray()), "AES")
        val info = runCatching { gcm(Cipher.DECRYPT_MODE, aes, read(i, 1)) }.getOrNull() ?: return println("adbd: wrong pairing code")
        val text = String(info, 1, info.size - 1).trimEnd('\u0000')
        paired += modulus(Base64.getDecoder().decode(text.substringBefore(' ')))
        println("adbd: paired")
        val ours = ByteArray(8192).also { it[0] = 1; "adb-standin".toByteArray().copyInto(it, 1) }
        packet(o, 1, gcm(Cipher.ENCRYPT_MODE, aes, ours))
        runCatching { i.read() }
    }

    /** The modulus of a key in adb's own form: word count, n0inv, then the modulus little-endian. */
    private fun modulus(adbKey: ByteArray): BigInteger {
        val words = ByteBuffer.wrap(adbKey).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
        return BigInteger(1, adbKey.copyOfRange(8, 8 + words * 4).reversedArray())
    }

    /** The first message each way, so nonce 0 for both. */
    private fun gcm(mode: Int, key: SecretKeySpec, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, ByteArray(12))) }.doFinal(data)

    /** HKDF-SHA256, zero salt, 16 bytes. */
    private fun hkdf(secret: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(secret), "HmacSHA256"))
        return mac.doFinal(info + 1).copyOf(16)
    }

    private fun packet(o: OutputStream, type: Int, body: ByteArray) {
        o.write(ByteBuffer.allocate(6 + body.size).put(1).put(type.toByte()).putInt(body.size).put(body).array())
        o.flush()
    }

    private fun read(i: DataInputStream, type: Int): ByteArray {
        require(i.readUnsignedByte() == 1 && i.readUnsignedByte() == type)
        return ByteArray(i.readInt()).also { i.readFully(it) }
    }
}
