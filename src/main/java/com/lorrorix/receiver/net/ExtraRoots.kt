package com.lorrorix.receiver.net

import android.content.Context
import android.util.Log

import com.lorrorix.receiver.R

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS trust for the app's own downloads: the system roots plus the two Let's Encrypt roots
 * (ISRG Root X1 and X2) bundled in res/raw, which older TV firmware lacks. A chain is accepted when
 * either set vouches for it; nothing else is trusted.
 */
object ExtraRoots {
    private const val TAG = "ExtraRoots"

    @Volatile private var installed = false

    /** A fresh factory over system + bundled roots; throws when the TLS setup cannot be built. */
    fun socketFactory(ctx: Context): SSLSocketFactory {
        val tls = SSLContext.getInstance("TLS")
        tls.init(null, arrayOf(EitherRoots(trustManager(null), trustManager(bundled(ctx)))), null)
        return tls.socketFactory
    }

    /**
     * Makes the factory the default for every HttpsURLConnection, once per process. A failure is
     * logged and leaves the platform default in place, so a load never fails for want of it.
     */
    fun installDefault(ctx: Context) {
        if (installed) return
        synchronized(this) {
            if (installed) return
            runCatching { HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory(ctx)) }
                .onSuccess { installed = true }
                .onFailure { Log.w(TAG, "extra roots not installed", it) }
        }
    }

    /** A key store holding only the bundled roots. */
    private fun bundled(ctx: Context): KeyStore {
        val cf = CertificateFactory.getInstance("X.509")
        val store = KeyStore.getInstance(KeyStore.getDefaultType())
        store.load(null, null)
        for ((name, res) in listOf("isrg_root_x1" to R.raw.isrg_root_x1, "isrg_root_x2" to R.raw.isrg_root_x2)) {
            ctx.resources.openRawResource(res).use { store.setCertificateEntry(name, cf.generateCertificate(it)) }
        }
        return store
    }

    /** The default trust manager over [store]; null means the system roots. */
    private fun trustManager(store: KeyStore?): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(store)
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /** System roots first; the bundled ones get a say only when the system refuses. */
    private class EitherRoots(
        private val system: X509TrustManager,
        private val extra: X509TrustManager,
    ) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            system.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            try {
                system.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                // The system's reason is the one reported when neither set trusts the chain.
                try { extra.checkServerTrusted(chain, authType) } catch (_: CertificateException) { throw e }
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> =
            system.acceptedIssuers + extra.acceptedIssuers
    }
}
