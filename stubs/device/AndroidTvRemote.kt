// Stand-in for the Android TV remote service on the TV (remote protocol v2 over loopback TLS):
// pairing on port 6467 shows a code ([code]) made from both certificates' RSA keys and a nonce,
// and pairs the client certificate whose secret matches; port 6466 takes key presses from a paired
// certificate only and records their key codes ([keys]). It presses nothing.
package device

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import kotlin.concurrent.thread

object AndroidTvRemote {
    const val REMOTE_PORT = 6466
    const val PAIRING_PORT = 6467

    /** The key codes received from paired remotes. */
    @JvmField val keys: MutableList<Int> = CopyOnWriteArrayList()
    /** The code on the TV's screen while a pairing waits for it. */
    @JvmStatic @Volatile var code: String? = null
        private set
    private val paired = ConcurrentHashMap.newKeySet<BigInteger>()
    private var started = false

    @JvmStatic
    @Synchronized
    fun start() {
        if (started) return
        val tls = tls()
        listen(tls, PAIRING_PORT, ::pairing)
        listen(tls, REMOTE_PORT, ::remote)
        started = true
    }

    private fun listen(tls: SSLContext, port: Int, serve: (SSLSocket) -> Unit) {
        val server = tls.serverSocketFactory
            .createServerSocket(port, 8, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
        server.needClientAuth = true
        thread(isDaemon = true, name = "atv-stand-in-$port") {
            while (true) {
                val s = server.accept() as SSLSocket
                thread(isDaemon = true) { runCatching { s.use(serve) } }
            }
        }
    }

    private fun pairing(s: SSLSocket) {
        var shown: String? = null
        // The code leaves the screen when its pairing ends, however it ends.
        try { pair(s) { shown = it; code = it } } finally { if (code == shown) code = null }
    }

    private fun pair(s: SSLSocket, show: (String) -> Unit) {
        var expected: ByteArray? = null
        while (true) {
            val m = fields(read(s.inputStream))
            when {
                10 in m -> send(s.outputStream, ok(11, field(1, "Nearbo stand-in TV")))
                20 in m -> send(s.outputStream, ok(20, m[20] as ByteArray))
                30 in m -> {
                    val nonce = ByteArray(2).also { SecureRandom().nextBytes(it) }
                    val hash = secret(s, nonce)
                    expected = hash
                    show("%02X%02X%02X".format(hash[0], nonce[0], nonce[1]))
                    send(s.outputStream, ok(31, ByteArray(0)))
                }
                40 in m -> {
                    val got = fields(m[40] as ByteArray)[1] as? ByteArray
                    if (expected != null && got.contentEquals(expected)) {
                        paired += modulus(s.session.peerCertificates[0] as X509Certificate)
                        send(s.outputStream, ok(41, field(1, got!!)))
                    } else {
                        send(s.outputStream, field(1, 2) + field(2, 402)) // bad secret
                    }
                    return
                }
                else -> { send(s.outputStream, field(1, 2) + field(2, 400)); return }
            }
        }
    }

    private fun remote(s: SSLSocket) {
        if (modulus(s.session.peerCertificates[0] as X509Certificate) !in paired) return
        send(s.outputStream, field(1, field(1, 622) + field(2, field(3, 1))))  // configure
        read(s.inputStream)
        send(s.outputStream, field(2, field(1, 622)))  // set active
        read(s.inputStream)
        while (true) {
            val inject = fields(read(s.inputStream))[10] as? ByteArray ?: continue
            keys += (fields(inject)[1] as Long).toInt()
        }
    }

    /** SHA-256 over client modulus and exponent, ours, and the nonce. */
    private fun secret(s: SSLSocket, nonce: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        for (cert in listOf(s.session.peerCertificates[0], s.session.localCertificates[0])) {
            val key = (cert as X509Certificate).publicKey as RSAPublicKey
            sha.update(unsigned(key.modulus))
            sha.update(unsigned(key.publicExponent))
        }
        return sha.digest(nonce)
    }

    private fun modulus(c: X509Certificate) = (c.publicKey as RSAPublicKey).modulus

    private fun unsigned(v: BigInteger): ByteArray = v.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

    private fun tls(): SSLContext {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        @Suppress("DEPRECATION")
        val cert = org.bouncycastle.x509.X509V3CertificateGenerator().run {
            val name = X500Principal("CN=Nearbo stand-in TV")
            setSerialNumber(BigInteger.ONE); setIssuerDN(name); setSubjectDN(name)
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000)); setNotAfter(Date(System.currentTimeMillis() + 86_400_000L * 3650))
            setPublicKey(pair.public); setSignatureAlgorithm("SHA256WithRSA")
            generate(pair.private)
        }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("tv", pair.private, CharArray(0), arrayOf(cert)) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        // Any client certificate may connect; pairing decides which may send keys.
        val any = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, arrayOf(any), null) }
    }

    // Protocol buffers: a field is a varint (numbers) or length-delimited (bytes, strings).
    private fun field(n: Int, v: Any): ByteArray {
        val out = ByteArrayOutputStream()
        when (v) {
            is Number -> { varint(out, n.toLong() shl 3); varint(out, v.toLong()) }
            else -> {
                val b = if (v is String) v.toByteArray() else v as ByteArray
                varint(out, (n.toLong() shl 3) or 2); varint(out, b.size.toLong()); out.write(b)
            }
        }
        return out.toByteArray()
    }

    private fun ok(n: Int, inner: ByteArray) = field(1, 2) + field(2, 200) + field(n, inner)

    private fun fields(b: ByteArray): Map<Int, Any> {
        val m = HashMap<Int, Any>()
        val input = b.inputStream()
        while (input.available() > 0) {
            val tag = varint(input)
            when ((tag and 7).toInt()) {
                0 -> m[(tag ushr 3).toInt()] = varint(input)
                2 -> m[(tag ushr 3).toInt()] = input.readNBytes(varint(input).toInt())
                else -> throw IOException("wire type")
            }
        }
        return m
    }

    private fun varint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        while (v and 0x7FL.inv() != 0L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }

    private fun varint(input: InputStream): Long {
        var v = 0L
        var shift = 0
        while (true) {
            val x = input.read()
            if (x < 0) throw IOException("closed")
            v = v or ((x and 0x7F).toLong() shl shift)
            if (x and 0x80 == 0) return v
            shift += 7
        }
    }

    private fun read(input: InputStream): ByteArray = input.readNBytes(varint(input).toInt())

    private fun send(out: OutputStream, body: ByteArray) {
        val frame = ByteArrayOutputStream()
        varint(frame, body.size.toLong())
        frame.write(body)
        out.write(frame.toByteArray())
        out.flush()
    }
}
