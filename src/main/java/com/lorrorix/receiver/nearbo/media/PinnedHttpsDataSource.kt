/*
 * Streams media bytes for the player over HTTPS connections whose TLS context presents the local
 * identity and accepts only the peer pinned for the given id. open sets up the connection, copies
 * headers, sends a Range derived from the DataSpec, checks the status, aligns the stream to the
 * requested position and computes how many bytes remain. read drains that count through the shared
 * input field, and close releases everything and resets the state. Calls follow the player's
 * order: open, then reads, then close, which open also calls itself on failure.
 */
package com.lorrorix.receiver.nearbo.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.selbevia.protocol.identity.Identity
import com.selbevia.protocol.session.PeerVerifiers
import com.selbevia.protocol.session.TlsSupport
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * A media3 [DataSource] over a raw [HttpsURLConnection] whose SSL context is built by
 * [TlsSupport] from the local [Identity] and accepts the peer only when it matches the
 * [PeerVerifiers] pin for [expectedPeerId].
 *
 * It supports Range open/position/length for ExoPlayer seeking and reports transferred bytes.
 */
@UnstableApi
class PinnedHttpsDataSource(
    private val identity: Identity,
    private val expectedPeerId: String,
    private val fixedHeaders: Map<String, String>,
) : BaseDataSource(/* isNetwork = */ true) {

    /**
     * These fields are set by open and cleared by close, and read depends on input and remaining.
     */
    private var uri: Uri? = null
    private var connection: HttpURLConnection? = null
    private var input: InputStream? = null
    /**
     * LENGTH_UNSET means the length is unknown, so read passes the caller's length straight
     * through.
     */
    private var remaining: Long = C.LENGTH_UNSET.toLong()
    /**
     * This makes close call transferEnded only after a successful transferStarted, and only once,
     * even when open's failure path calls close.
     */
    private var started = false

    // The pinned SSL context depends only on the identity and the pin, so build it once and
    // reuse it for every connection.
    private val sslContext: SSLContext by lazy {
        TlsSupport.context(identity, PeerVerifiers.pinned(expectedPeerId))
    }

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        // A scheme other than https yields a connection that fails the cast below and is rejected
        // before any request is sent.
        val url = URL(dataSpec.uri.toString())
        val conn = url.openConnection() as? HttpsURLConnection
            ?: throw HttpDataSource.HttpDataSourceException(
                "media URL is not HTTPS",
                dataSpec,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN,
            )

        try {
            conn.sslSocketFactory = sslContext.socketFactory
            // The peer is checked by the pinned verifier against the presented cert, not by hostname.
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "*/*")
            // Range is dropped from both header sets so that only the computed Range below reaches
            // the server. Per-request headers are applied second, so they replace fixed headers
            // with the same name.
            for ((k, v) in fixedHeaders) if (!k.equals("Range", true)) conn.setRequestProperty(k, v)
            for ((k, v) in dataSpec.httpRequestHeaders) if (!k.equals("Range", true)) {
                conn.setRequestProperty(k, v)
            }

            // Honor a seek position via an HTTP Range request.
            val position = dataSpec.position.coerceAtLeast(0)
            val length = dataSpec.length
            // Position 1000 with length 500 gives "bytes=1000-1499", and an unset length gives
            // "bytes=1000-".
            val range = if (length == C.LENGTH_UNSET.toLong()) {
                "bytes=$position-"
            } else {
                "bytes=$position-${position + length - 1}"
            }
            conn.setRequestProperty("Range", range)

            // The connection is stored before connect so that close in the catch blocks can
            // disconnect it if connect or responseCode throws.
            connection = conn
            conn.connect()
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw HttpDataSource.HttpDataSourceException(
                    "HTTP $code for $url",
                    dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN,
                    code,
                )
            }

            // A 200 reply ignored the Range and starts at byte 0. A 206 reply starts where
            // Content-Range says, or at the requested position when that header can't be parsed.
            val responseStart = if (code == HttpURLConnection.HTTP_PARTIAL) {
                parseRangeStart(conn.getHeaderField("Content-Range")) ?: position
            } else {
                0L
            }
            // With position 1000 and a 200 reply, 1000 bytes are discarded before the player sees
            // any data.
            if (position > responseStart) skipFully(conn.inputStream, position - responseStart)

            // A missing or malformed header gives -1, which means unknown.
            val contentLength = conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
            // A requested length wins. Otherwise, a 200 reply with Content-Length 5000 at position
            // 1000 leaves 4000 bytes.
            remaining = when {
                length != C.LENGTH_UNSET.toLong() -> length
                contentLength >= 0 -> contentLength - maxOf(0L, position - responseStart)
                else -> C.LENGTH_UNSET.toLong()
            }

            connection = conn
            input = conn.inputStream
            // Transfer listeners are notified only after every check has passed.
            transferStarted(dataSpec)
            started = true
            return remaining
        } catch (e: HttpDataSource.HttpDataSourceException) {
            close()
            throw e
        } catch (e: IOException) {
            close()
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN,
            )
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Once the counted bytes are used up, this reports the end without touching the stream.
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val stream = input ?: return C.RESULT_END_OF_INPUT

        // With 300 bytes remaining and a request for 8192, at most 300 are read.
        val toRead = if (remaining == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), remaining).toInt()
        val read = try {
            stream.read(buffer, offset, toRead)
        } catch (e: IOException) {
            // The original DataSpec is not kept, so the error carries one rebuilt from the stored
            // uri.
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, DataSpec(uri ?: Uri.EMPTY), HttpDataSource.HttpDataSourceException.TYPE_READ,
            )
        }
        if (read == -1) return C.RESULT_END_OF_INPUT

        if (read > 0) {
            if (remaining != C.LENGTH_UNSET.toLong()) remaining -= read
            bytesTransferred(read)
        }
        return read
    }

    override fun getUri(): Uri? = uri

    /**
     * Each step tolerates null fields, so close works after a partial open or when called twice.
     */
    override fun close() {
        try {
            input?.close()
        } catch (_: IOException) {
            // Ignore.
        }
        connection?.disconnect()
        input = null
        connection = null
        uri = null
        remaining = C.LENGTH_UNSET.toLong()
        if (started) {
            started = false
            transferEnded()
        }
    }

    /** Parses the start offset out of a `Content-Range: bytes start-end/total` header. */
    private fun parseRangeStart(value: String?): Long? {
        if (value == null || !value.startsWith("bytes ")) return null
        val dash = value.indexOf('-')
        if (dash < 0) return null
        // "bytes " is six characters, so "bytes 1000-1999/5000" yields 1000. A malformed start
        // yields null.
        return value.substring(6, dash).toLongOrNull()
    }

    /** Discards [count] bytes from the stream, for responses that start before the requested position. */
    private fun skipFully(stream: InputStream, count: Long) {
        var toSkip = count
        while (toSkip > 0) {
            val skipped = stream.skip(toSkip)
            // skip may return 0 without reaching the end. A single read() either makes progress or
            // reveals EOF, and open wraps that IOException as an open failure.
            if (skipped <= 0) {
                if (stream.read() < 0) throw IOException("unexpected EOF while seeking")
                toSkip -= 1
            } else {
                toSkip -= skipped
            }
        }
    }

    /** Creates one pinned source per request. */
    @UnstableApi
    class Factory(
        private val identity: Identity,
        private val expectedPeerId: String,
        private val headers: Map<String, String> = emptyMap(),
    ) : DataSource.Factory {
        /**
         * Each call builds a new source, so the connection state and the lazily built SSL context
         * are never shared between sources.
         */
        override fun createDataSource(): DataSource =
            PinnedHttpsDataSource(identity, expectedPeerId, headers)
    }
}
