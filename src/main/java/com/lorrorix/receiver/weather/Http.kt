package com.lorrorix.receiver.weather

import android.content.Context

import com.lorrorix.receiver.net.ExtraRoots

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

internal object Http {

    /** Null until [trust] runs, or if building it failed. */
    @Volatile private var tls: SSLSocketFactory? = null
    /**
     * Kept apart from tls, so a failed build is not retried and leaves tls null.
     */
    @Volatile private var tlsReady = false

    /**
     * Builds the socket factory with the extra root certificates once.
     * If that fails, connections keep the platform's default factory.
     */
    fun trust(ctx: Context) {
        if (tlsReady) return
        tls = runCatching { ExtraRoots.socketFactory(ctx) }.getOrNull()
        tlsReady = true
    }

    fun tlsFactory(): SSLSocketFactory? = tls

    fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        (conn as? HttpsURLConnection)?.let { c -> tls?.let { c.sslSocketFactory = it } }
        conn.connectTimeout = 10_000
        conn.readTimeout = 12_000
        conn.setRequestProperty("User-Agent", "NearboTV")
        conn.setRequestProperty("Accept", "application/json")
        try {
            // Any status but 200 is an error, including redirects. The message leaves out the
            // query string.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} for ${url.substringBefore('?')}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on error alike.
            conn.disconnect()
        }
    }

    /**
     * Form encoding, so a space becomes '+'.
     */
    fun q(s: String): String = URLEncoder.encode(s, "UTF-8")
}
