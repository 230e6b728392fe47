package com.velrirel.airplay

import com.velrirel.util.Logger
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thin HTTP client for AirPlay's DACP remote-control protocol. Each remote command is a
 * GET to `http://<host>:<port>/ctrl-int/1/<command>` carrying the sender's DACP-ID as the
 * `Active-Remote` header.
 */
object DacpHttp {
    /**
     * Send one DACP command. Returns a Pair of (success-bool, HTTP response code). The
     * response code is -1 if the arguments are blank or invalid, or if the request failed
     * before getting a status line.
     */
    fun send(
        host: String,
        port: Int,
        command: String,
        activeRemote: String,
    ): Pair<Boolean, Int> {
        // Invalid arguments return before any connection is opened.
        if (host.isBlank() || port <= 0 || command.isBlank() || activeRemote.isBlank()) {
            return false to -1
        }
        return try {
            val url = URL("http://$host:$port/ctrl-int/1/$command")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.setRequestProperty("Active-Remote", activeRemote)
                conn.connectTimeout = 2000
                conn.readTimeout = 2000
                // Reading responseCode sends the request, so method, header and timeouts must be
                // set first. Non-2xx codes come back as values, and only 200..299 count as
                // success.
                val code = conn.responseCode
                (code in 200..299) to code
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Timeouts, refused connections and malformed URLs all end up as -1, same as invalid
            // arguments.
            Logger.e("DACP $command failed", e)
            false to -1
        }
    }
}
