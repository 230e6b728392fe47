package com.lorrorix.receiver.weather

import java.io.IOException
import java.net.URL
import java.nio.charset.Charset

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

/**
 * Coarse location by the TV's network address.
 *
 * Tries pconline (resolved to a Xiaomi city), then ipapi, then geojs, and
 * throws an [IOException] naming every failure when none of them answers.
 */
internal object IpLocation {

    fun locate(): Place {
        // Collects one reason per source that fails, for the final exception.
        val failures = ArrayList<String>()
        try {
            // pconline resolves the address to a Chinese city and names it
            // in GBK.
            val conn = URL(Http.url("https://whois.pconline.com.cn/ipJson.jsp?json=true"))
                .openConnection()
            (conn as? HttpsURLConnection)?.let { c -> Http.tlsFactory()?.let { c.sslSocketFactory = it } }
            // These timeouts are shorter than the ones Http.get uses.
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            // Read the raw bytes and decode once: this body is GBK.
            val bytes = conn.getInputStream().use { it.readBytes() }
            val body = String(bytes, charset("GBK"))
            // Drops any text before the first '{'. With no '{', substring(-1) throws, and the
            // catch records it as a failure.
            val json = JSONObject(body.substring(body.indexOf('{')))
            // `city` is the city, `pro` the province as a fallback.
            val detected = json.optString("city").ifBlank { json.optString("pro") }
            if (detected.isNotBlank()) {
                // Resolve through Xiaomi's own index so the result is a
                // place the Xiaomi forecast can use.
                XiaomiWeather.search(detected).firstOrNull()?.let { return it }
                failures += "pconline: no Xiaomi city for $detected"
            } else {
                failures += "pconline: ${json.optString("err", "no city")}"
            }
        } catch (e: Exception) { failures += "pconline: $e" }

        try {
            // Goes through Http.get, so a non-200 reply is recorded as a failure.
            val json = JSONObject(Http.get("https://ipapi.co/json/"))
            val lat = num(json, "latitude")
            val lon = num(json, "longitude")
            if (lat != null && lon != null) {
                // A blank city falls back to the region, which is also passed on its own.
                return Place(json.optString("city").ifBlank { json.optString("region") }, lat, lon, json.optString("region"))
            }
            failures += "ipapi: ${json.optString("reason", "no position")}"
        } catch (e: Exception) { failures += "ipapi: $e" }
        // Last fallback: geojs.
        try {
            val json = JSONObject(Http.get("https://get.geojs.io/v1/ip/geo.json"))
            val lat = num(json, "latitude")
            val lon = num(json, "longitude")
            if (lat != null && lon != null) {
                return Place(json.optString("city").ifBlank { json.optString("region") }, lat, lon, json.optString("region"))
            }
            failures += "geojs: no position"
        } catch (e: Exception) { failures += "geojs: $e" }
        // Reached only when all three sources failed. The message lists each reason in order.
        throw IOException("no location: ${failures.joinToString("; ")}")
    }
}
