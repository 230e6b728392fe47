package com.lorrorix.receiver.net

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import com.lorrorix.receiver.R
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.InputStream
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ExtraRootsTest {

    @Test
    fun serverChainedToABundledRootIsTrustedAndOneFromAnUnknownRootIsRefused() {
        // The app bundles the ISRG roots; this test cannot sign under those, so it puts roots it
        // holds the keys of into the same R.raw slots.
        val bundledX1 = Ca("Bundled Root X1")
        val bundledX2 = Ca("Bundled Root X2")
        val stranger = Ca("Unknown Root")
        val factory = ExtraRoots.socketFactory(
            withRaw(RuntimeEnvironment.getApplication(), mapOf(
                R.raw.isrg_root_x1 to bundledX1.pem(),
                R.raw.isrg_root_x2 to bundledX2.pem(),
            )),
        )

        handshake(factory, bundledX1)
        assertThrows(SSLHandshakeException::class.java) { handshake(factory, stranger) }
    }

    /** Runs one TLS handshake against a loopback server whose leaf [ca] issued. */
    private fun handshake(factory: SSLSocketFactory, ca: Ca) {
        val leafKey = ecKeys()
        val leaf = sign("localhost", leafKey, ca.name, ca.key, isCa = false)
        val pass = "t".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("leaf", leafKey.private, pass, arrayOf(leaf, ca.cert))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val loopback = InetAddress.getLoopbackAddress()
        tls.serverSocketFactory.createServerSocket(0, 1, loopback).use { server ->
            val peer = thread {
                runCatching { (server.accept() as SSLSocket).use { it.soTimeout = 5_000; it.startHandshake(); it.inputStream.read() } }
            }
            try {
                (factory.createSocket(loopback, server.localPort) as SSLSocket).use { it.startHandshake() }
            } finally {
                peer.join(5_000)
            }
        }
    }

    private class Ca(val name: String) {
        val key = ecKeys()
        val cert = sign(name, key, name, key, isCa = true)
        fun pem() = ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.encoded) +
            "\n-----END CERTIFICATE-----\n").toByteArray()
    }

    private companion object {
        fun ecKeys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        fun sign(subject: String, owner: KeyPair, issuer: String, signer: KeyPair, isCa: Boolean): X509Certificate {
            val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val now = System.currentTimeMillis()
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(BigInteger(63, SecureRandom())))
                setIssuer(X500Name("CN=$issuer"))
                setSubject(X500Name("CN=$subject"))
                setStartDate(Time(Date(now - 3_600_000)))
                setEndDate(Time(Date(now + 3_600_000)))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(owner.public.encoded))
                setSignature(alg)
                setExtensions(Extensions(Extension(Extension.basicConstraints, true, BasicConstraints(isCa).encoded)))
            }.generateTBSCertificate()
            val sig = Signature.getInstance("SHA256withECDSA").run { initSign(signer.private); update(tbs.encoded); sign() }
            val der = DERSequence(arrayOf(tbs, alg, DERBitString(sig))).encoded
            return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        }

        /** The app context, with the given raw resources answered from memory. */
        @Suppress("DEPRECATION")
        fun withRaw(base: Context, raw: Map<Int, ByteArray>): Context {
            val res = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
                override fun openRawResource(id: Int): InputStream = raw[id]?.inputStream() ?: super.openRawResource(id)
            }
            return object : ContextWrapper(base) { override fun getResources(): Resources = res }
        }
    }
}
