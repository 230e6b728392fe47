package com.velrirel.airplay

import android.os.SystemClock

/**
 * Live video and audio figures of the current cast: written by the decoders, players and servers
 * that produce them, read by the service, the probes and the diagnostics.
 *
 * Size, format and render figures are keyed by owner (the decoder or player that published them).
 * Decoders are released on other threads, often after their replacement has started, so a clear
 * from an owner that no longer holds the figures leaves the newer owner's figures in place.
 */
object StreamStats {
    private val lock = Any()
    private var sizeOwner: Any? = null
    private var formatOwner: Any? = null
    private var renderOwner: Any? = null

    /** Visible size of the current video frame; 0 while no video is shown. */
    @Volatile var videoWidth = 0; private set
    @Volatile var videoHeight = 0; private set
    /** Decoder buffer size (stride and slice height), never smaller than the visible size. */
    @Volatile var videoBufferWidth = 0; private set
    @Volatile var videoBufferHeight = 0; private set
    /** MIME type of the running decoder; "" while none runs. */
    @Volatile var videoMime = ""; private set
    /** Frames rendered since the last [resetStreams]. */
    @Volatile var videoRenderedFrames = 0L; private set
    /** elapsedRealtime of the last rendered frame; 0 once its decoder is released. */
    @Volatile var videoLastRenderAt = 0L; private set

    @Volatile var videoFps = 0
    @Volatile var videoDropPct = 0
    @Volatile var videoQueue = 0
    /** Rotation the video is shown with (0, 90, 180, 270). */
    @Volatile var displayRotationDegrees = 0
    @Volatile var decodeError: String? = null
    @Volatile var decodeErrorAt = 0L
    @Volatile var codecFallbackAt = 0L
    /** True while an AirPlay URL video plays. */
    @Volatile var urlVideoActive = false
    @Volatile var lastVideoCompletedAt = 0L
    @Volatile var episodeSwitchSince = 0L
    @Volatile var proxyActive = false
    @Volatile var proxyBytesPerSecond = 0L
    @Volatile var audioActive = false
    /** Audio packets waiting for playout. */
    @Volatile var audioQueue = 0

    /** [owner] now shows video of this size; the buffer size defaults to the visible size. */
    fun publishSize(owner: Any, width: Int, height: Int, bufferWidth: Int = width, bufferHeight: Int = height) =
        synchronized(lock) {
            sizeOwner = owner
            videoWidth = width; videoHeight = height
            videoBufferWidth = bufferWidth; videoBufferHeight = bufferHeight
        }

    /** Clears the size and format, but only while [owner] is the one that published them. */
    fun clearSize(owner: Any) = synchronized(lock) {
        if (formatOwner === owner) { formatOwner = null; videoMime = "" }
        if (sizeOwner !== owner) return@synchronized
        sizeOwner = null
        videoWidth = 0; videoHeight = 0; videoBufferWidth = 0; videoBufferHeight = 0
    }

    fun publishFormat(owner: Any, mime: String) = synchronized(lock) {
        formatOwner = owner; videoMime = mime
    }

    /** Counts one frame rendered by [owner]. */
    fun publishRender(owner: Any) = synchronized(lock) {
        renderOwner = owner
        videoRenderedFrames++
        videoLastRenderAt = SystemClock.elapsedRealtime()
    }

    /** [owner] renders no more: the last-render time goes back to 0 unless a newer owner renders. */
    fun clearRender(owner: Any) = synchronized(lock) {
        if (renderOwner !== owner) return@synchronized
        renderOwner = null
        videoLastRenderAt = 0L
    }

    /** Forgets every owner and zeroes the size, format and render figures. */
    fun resetStreams() = synchronized(lock) {
        sizeOwner = null; formatOwner = null; renderOwner = null
        videoWidth = 0; videoHeight = 0; videoBufferWidth = 0; videoBufferHeight = 0
        videoMime = ""
        videoRenderedFrames = 0L; videoLastRenderAt = 0L
    }
}
