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
        val conn = URL(url(url)).openConnection() as HttpURLConnection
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
     * Where every weather request goes: the weather hosts' own address, or, when the device
     * property debug.nearbo.weather_url names a base such as http://127.0.0.1:8471, the same path
     * and query there (a dev override, read through getprop on every call as AppUpdate does).
     */
    fun url(url: String): String {
        val base = runCatching {
            val p = ProcessBuilder("getprop", "debug.nearbo.weather_url").redirectErrorStream(true).start()
            p.inputStream.bufferedReader().useLines { it.firstOrNull()?.trim().orEmpty() }
        }.getOrDefault("")
        return if (base.startsWith("http://") || base.startsWith("https://"))
            base.trimEnd('/') + url.substringAfter("://").let { it.substring(it.indexOf('/')) } else url
    }

    /**
     * Form encoding, so a space becomes '+'.
     */
    fun q(s: String): String = URLEncoder.encode(s, "UTF-8")
}
