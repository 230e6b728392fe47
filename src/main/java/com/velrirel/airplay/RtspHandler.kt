package com.velrirel.airplay

import com.velrirel.airplay.handshake.AudioStreamServer
import com.velrirel.airplay.handshake.BufferedAudioServer
import com.velrirel.airplay.handshake.HapControlChannel
import com.velrirel.airplay.handshake.HapDecryptingInputStream
import com.velrirel.airplay.handshake.HapPairSetup
import com.velrirel.airplay.handshake.HapPairVerify
import com.velrirel.util.Logger
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket

/** True when the request targets `/photo`, ignoring any query string. */
internal fun RtspRequest.isPhotoRequest(): Boolean = uri.substringBefore("?") == "/photo"

/**
 * The version token echoed into the response line: the request's own version
 * when it is an HTTP request, otherwise `RTSP/1.0`.
 */
internal fun RtspRequest.responseProtocol(): String =
    if (protocol.startsWith("HTTP/")) protocol else "RTSP/1.0"

/**
 * Whether the request body is a binary plist, detected by its `bplist00` magic.
 */
internal fun RtspRequest.isPlistBody(): Boolean =
    bodyBytes.size >= 8 && String(bodyBytes, 0, 8, Charsets.US_ASCII) == "bplist00"

/**
 * One sender's RTSP/HTTP connection to [AirPlayReceiver]: pairing (pair-pin-start, pair-setup,
 * pair-verify), then the encrypted control channel, and the session's requests from SETUP to
 * TEARDOWN. A connection that SETUP admits is the receiver's session until it ends.
 */
internal class RtspHandler(private val receiver: AirPlayReceiver, private val socket: Socket) {
    val address: String = socket.inetAddress.hostAddress ?: ""
    private val out = socket.getOutputStream()
    private var channel: HapControlChannel? = null
    private var pendingChannel: HapControlChannel? = null
    /** The pairing secret of this connection (transient SRP key or pair-verify X25519 secret). */
    var sharedSecret: ByteArray? = null; private set
    var verifiedLtpk: ByteArray? = null; private set
    var transientSetup: HapPairSetup? = null
    var verify: HapPairVerify? = null

    // Session state, once SETUP admitted this sender.
    var deviceId: String? = null
    var senderName: String = ""
    var dacpId: String? = null
    var activeRemote: String? = null
    @Volatile var dacpHost: String? = null
    @Volatile var dacpPort: Int = 0
    var timing: TimingHandler? = null
    var events: ServerSocket? = null
    var eventClient: Socket? = null
    var audio: AudioStreamServer? = null
    var buffered: BufferedAudioServer? = null
    var ekey: ByteArray? = null
    var mirror: MirrorStreamServer? = null
    val clock = AirPlayClock()

    fun run() {
        val raw = BufferedInputStream(socket.getInputStream(), 16 * 1024)
        var input: InputStream = raw
        try {
            while (true) {
                val request = RtspRequest.read(input) ?: break
                val response = runCatching { receiver.handle(this, request) }.getOrElse {
                    Logger.e("AirPlay ${request.method} ${request.uri} failed", it)
                    RtspResponse(500, "Internal Server Error")
                }
                val bytes = response.encode(request)
                out.write(channel?.seal(bytes) ?: bytes)
                out.flush()
                // The reply that completes pairing still goes out in the clear; what follows is sealed.
                pendingChannel?.let { channel = it; input = HapDecryptingInputStream(raw, it) }
                pendingChannel = null
            }
        } catch (e: Exception) {
            Logger.d("AirPlay connection from $address closed: $e")
        } finally {
            close()
        }
    }

    /** Encrypts the connection after the current reply with keys from [secret]. */
    fun encryptAfterReply(secret: ByteArray, ltpk: ByteArray?) {
        sharedSecret = secret
        verifiedLtpk = ltpk
        pendingChannel = HapControlChannel(secret)
    }

    fun close() {
        runCatching { socket.close() }
        receiver.endSession(this)
    }
}
