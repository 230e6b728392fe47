/*
 * Builds one ExoPlayer for a single media request and starts loading and playing it from the
 * constructor. The init block wires listeners, builds the media item with title, poster and
 * subtitles, merges a separate audio URL when one is split off, then prepares the player.
 * Rendering choices (tunnelling, audio sink, HEVC decoders, data source) are fixed once from
 * PlayerSpeakers.active, HevcGuard and the request at construction. Player callbacks keep the
 * selectable track list and last error current, and state() combines them with the live formats
 * into a MediaState snapshot. pausedAt is shared by pause, play and both seek methods, and
 * release() ends any pending HEVC mark before releasing the player.
 */
package com.lorrorix.receiver.nearbo.media

import android.content.Context
import android.media.AudioFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.selbevia.protocol.identity.Identity
import com.selbevia.protocol.media.MediaProtocol
import com.selbevia.protocol.media.MediaState
import com.lorrorix.receiver.audio.SpeakerAudioSink
import com.lorrorix.receiver.dlna.DlnaEngine
import com.lorrorix.receiver.net.TvLoadControl
import java.util.Locale

/**
 * ExoPlayer wrapper for a Nearbo media request. Pinned requests load through
 * [PinnedHttpsDataSource]; the rest load over plain HTTP(S) with the
 * anti-hotlink headers of [com.lorrorix.receiver.media.MediaProxyServer].
 */
class NearboMediaPlayer(
    context: Context,
    identity: Identity,
    expectedPeerId: String,
    val request: MediaRequest,
    private val displayHdr: List<String>,
    private val listener: Listener,
) {
    /**
     * Fired from the player listener in init: onReady on every transition to STATE_READY (so it
     * can fire again after rebuffering), onEnded on STATE_ENDED, onError with the same text later
     * reported by state(), and onTooLarge just before the player is stopped.
     */
    interface Listener {
        fun onReady()
        fun onError(message: String)
        fun onEnded()
        fun onTooLarge(width: Int, height: Int)
    }

    /**
     * The application context, not the constructor's context, is what HevcGuard begin and end
     * receive.
     */
    private val appContext = context.applicationContext
    /**
     * Used only to post clearHevc with a delay.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by hevcMarked, so HevcGuard.end runs at most once per begin, whether from the
     * delayed post or from release().
     */
    private val clearHevc = Runnable {
        if (hevcMarked) {
            hevcMarked = false
            HevcGuard.end(appContext)
        }
    }

    // When true, audio goes to the PlayerSpeakers sink and tunnelling is disabled.
    private val toSpeakers = com.lorrorix.receiver.audio.PlayerSpeakers.active
    /**
     * -1 means no remembered position; a value of 0 or more is a millisecond position set by
     * pause() only when toSpeakers, used by play() and dropped by either seek method.
     */
    private var pausedAt = -1L

    /**
     * toSpeakers is read once when the object is built, so a later change of PlayerSpeakers.active
     * does not affect this player's tunnelling or sink.
     */
    private val trackSelector = DefaultTrackSelector(context).also {
        it.setParameters(it.buildUponParameters().setTunnelingEnabled(!toSpeakers).build())
    }

    // On hardware that HevcGuard flags as unreliable, no HEVC decoders are offered.
    private val factory = object : DefaultRenderersFactory(context) {
        // Outside speaker mode the sink declares AC-3 and E-AC-3 support with up to 8 channels, so
        // those streams can be sent undecoded; float output and playback params follow the
        // renderer factory's arguments.
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
        ): AudioSink = if (toSpeakers) SpeakerAudioSink(context)
        else DefaultAudioSink.Builder(context)
            .setAudioCapabilities(AudioCapabilities(intArrayOf(AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_E_AC3), 8))
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
    }
        .setEnableDecoderFallback(true)
        .also { factory ->
            if (HevcGuard.unreliable(context)) factory.setMediaCodecSelector { mime, secure, tunneling ->
                if (mime == MimeTypes.VIDEO_HEVC) listOf()
                else MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
            }
        }

    // Request headers override the anti-hotlink defaults; a User-Agent among
    // them is also set as the factory's user agent.
    private val mediaSourceFactory = if (request.tlsPinned) {
        // The pinned factory gets the request headers as they are; anti-hotlink defaults and
        // cross-protocol redirects apply only to the other branch.
        DefaultMediaSourceFactory(
            PinnedHttpsDataSource.Factory(identity, expectedPeerId, request.headers),
        )
    } else {
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        // Map plus keeps the right side on equal keys, so a request Referer replaces the default
        // one; keys that differ only in letter case both stay.
        val defaults = com.lorrorix.receiver.media.MediaProxyServer.antiHotlinkHeaders(request.url) + request.headers
        http.setDefaultRequestProperties(defaults)
        // Matched ignoring case; if two keys differ only in case, the first in map order, the
        // default one, is used.
        defaults.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }
            ?.let { http.setUserAgent(it.value) }
        // DefaultDataSource sends http and https through the configured factory and also opens
        // local schemes such as file or content.
        DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http))
    }

    /**
     * The true flag lets the player manage audio focus, and it pauses when output becomes noisy,
     * for example on headphone unplug.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context, factory)
        .setLoadControl(TvLoadControl.make(context))
        .setTrackSelector(trackSelector)
        .setMediaSourceFactory(mediaSourceFactory)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .build()

    /**
     * Rebuilt by refreshTracks, searched by selectTrack and mapped into state().
     */
    private var selectable = listOf<Selectable>()
    /**
     * Empty means no error; nothing here clears it once set.
     */
    private var lastError = ""
    /**
     * True between HevcGuard.begin and HevcGuard.end.
     */
    private var hevcMarked = false

    init {
        player.addAnalyticsListener(object : androidx.media3.exoplayer.analytics.AnalyticsListener {
            // Marks HEVC playback with HevcGuard once per player.
            override fun onVideoInputFormatChanged(
                eventTime: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime,
                format: androidx.media3.common.Format,
                decoderReuseEvaluation: androidx.media3.exoplayer.DecoderReuseEvaluation?,
            ) {
                if (format.sampleMimeType == MimeTypes.VIDEO_HEVC && !hevcMarked) {
                    // The label records the input size, for example "media 3840x2160".
                    HevcGuard.begin(appContext, "media ${format.width}x${format.height}")
                    hevcMarked = true
                }
            }

            // The HEVC mark is cleared 8 seconds after the first rendered frame.
            override fun onRenderedFirstFrame(
                eventTime: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime,
                output: Any,
                renderTimeMs: Long,
            ) {
                // A repeated first-frame event posts clearHevc again, but the hevcMarked guard
                // makes later runs do nothing.
                if (hevcMarked) main.postDelayed(clearHevc, 8_000)
            }
        })
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        // Tracks are refreshed before onReady so a state() call made from the
                        // callback sees them.
                        refreshTracks()
                        listener.onReady()
                    }
                    Player.STATE_ENDED -> listener.onEnded()
                }
            }

            override fun onTracksChanged(tracks: Tracks) = refreshTracks()

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Above 1080p, stop when no decoder supports the size.
                if (videoSize.width > 1920 || videoSize.height > 1088) {
                    // A 3840x2160 stream is checked against the device decoders, while 1920x1080
                    // and 1920x1088 skip the check; a null video format counts as not decodable
                    // and stops playback.
                    val capable = decodable(player.videoFormat?.sampleMimeType, videoSize.width, videoSize.height)
                    if (!capable) {
                        listener.onTooLarge(videoSize.width, videoSize.height)
                        player.stop()
                    }
                }
            }

            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                // Stored as "ERROR_CODE_NAME: message" and reported by state() after the callback.
                lastError = "${error.errorCodeName}: ${error.message}"
                listener.onError(lastError)
            }
        })

        // A separate DASH audio URL is merged with the video source.
        val (videoUri, audioUri) = DlnaEngine.splitDash(request.url)
        // The builder stays mutable so the poster and subtitle steps below can change it before
        // build().
        val item = MediaItem.Builder()
            .setUri(videoUri)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(request.title.ifEmpty { null }).build())
        if (request.poster.isNotEmpty()) {
            // setMediaMetadata replaces the whole metadata, so the title is set again next to the
            // artwork.
            item.setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(request.title.ifEmpty { null })
                    .setArtworkUri(Uri.parse(request.poster))
                    .build(),
            )
        }
        if (request.subtitles.isNotEmpty()) {
            // Sideloaded with the video item; empty language or label become null so the player
            // does not show blank names.
            item.setSubtitleConfigurations(
                request.subtitles.mapIndexed { index, subtitle ->
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url))
                        .setMimeType(subtitleMime(subtitle.format))
                        .setLanguage(subtitle.language.ifEmpty { null })
                        .setLabel(subtitle.label.ifEmpty { null })
                        // The first subtitle is the default one.
                        .apply { if (index == 0) setSelectionFlags(C.SELECTION_FLAG_DEFAULT) }
                        .build()
                },
            )
        }
        if (audioUri != null) {
            // The merged source plays the video item, with its subtitles, and the bare audio item
            // side by side as one timeline.
            player.setMediaSource(
                MergingMediaSource(
                    mediaSourceFactory.createMediaSource(item.build()),
                    mediaSourceFactory.createMediaSource(MediaItem.fromUri(audioUri)),
                ),
            )
        } else {
            player.setMediaItem(item.build())
        }
        // Loading and autoplay begin in the constructor, so callbacks may arrive as soon as the
        // object exists.
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Scans the regular codec list for a decoder of this MIME type whose video capabilities allow
     * the size; any RuntimeException from the platform counts as not decodable.
     */
    private fun decodable(mime: String?, width: Int, height: Int): Boolean {
        if (mime == null) return false
        return try {
            val codecs = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS).codecInfos
            codecs.any { info ->
                !info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) } &&
                    info.getCapabilitiesForType(mime).videoCapabilities?.isSizeSupported(width, height) == true
            }
        } catch (e: RuntimeException) { false }
    }

    /**
     * Seeks back to the position remembered by pause() first, then clears it; with -1 it just
     * plays.
     */
    fun play() { if (pausedAt >= 0) player.seekTo(pausedAt); pausedAt = -1; player.play() }

    fun pause() {
        if (toSpeakers) {
            // Remember the position so play() resumes there after the speaker sink is flushed.
            pausedAt = player.currentPosition
            com.lorrorix.receiver.audio.PlayerSpeakers.flush()
        }
        // The player is paused in both modes; only speaker mode flushes and remembers the
        // position.
        player.pause()
    }
    fun seek(seconds: Double) {
        // An unknown duration is not positive, so only the lower bound applies; 12.5 seconds
        // becomes 12500 ms, and -3 becomes 0.
        val duration = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        pausedAt = -1 // a seek replaces the remembered pause position
        player.seekTo((seconds * 1000).toLong().coerceIn(0L, duration))
    }

    // Relative seek, starting from the remembered pause position if there is one.
    fun seekBy(deltaMs: Long) {
        // Example: paused at 30000 ms with delta -10000 seeks to 20000; a delta past the end stops
        // at the duration.
        val duration = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        val base = if (pausedAt >= 0) pausedAt else player.currentPosition
        pausedAt = -1 // a seek replaces the remembered pause position
        player.seekTo((base + deltaMs).coerceIn(0L, duration))
    }

    /**
     * 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    fun setVolume(level: Double) { player.volume = level.toFloat().coerceIn(0f, 1f) }

    fun selectTrack(kind: String, id: String): Boolean {
        // "off" disables text tracks and drops text overrides; choosing a subtitle later turns the
        // type back on.
        if (kind == "subtitle" && id == "off") {
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build()
            return true
        }
        // Ids come from the last refreshTracks run; an id not in that list returns false and
        // changes nothing.
        val target = selectable.firstOrNull { it.track.kind == kind && it.track.id == id } ?: return false
        // Any kind other than "audio" is treated as text, and setOverrideForType replaces an
        // earlier override of the same track type.
        val override = TrackSelectionOverride(target.group.mediaTrackGroup, target.index)
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(if (kind == "audio") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(override)
            .build()
        return true
    }

    fun state(): MediaState {
        val video = player.videoFormat
        val audio = player.audioFormat
        val counters = player.videoDecoderCounters
        val contentHdr = hdrType(video?.colorInfo)
        // Times are in seconds; an unset duration is reported as 0.0, and missing decoder counters
        // as 0.
        return MediaState(
            player.currentPosition / 1000.0,
            if (player.duration == C.TIME_UNSET) 0.0 else player.duration / 1000.0,
            player.bufferedPosition / 1000.0,
            stateName(),
            player.volume.toDouble(),
            if (video == null) null else MediaState.Video(
                codecName(video.sampleMimeType, video.codecs),
                video.width,
                video.height,
                video.frameRate.toDouble(),
                contentHdr,
                outputHdr(contentHdr),
                video.codecs ?: "",
                counters?.droppedBufferCount?.toLong() ?: 0L,
                counters?.renderedOutputBufferCount?.toLong() ?: 0L,
            ),
            if (audio == null) null else MediaState.Audio(
                audioName(audio.sampleMimeType),
                audio.channelCount,
                isPassthrough(audio.sampleMimeType),
                audio.sampleMimeType ?: "",
            ),
            selectable.map { it.track },
            lastError.ifEmpty { null },
        )
    }

    fun release() {
        // Drops the pending delayed clear and runs it now, so a marked HEVC session is ended
        // before the player goes away.
        main.removeCallbacks(clearHevc)
        clearHevc.run()
        player.release()
    }

    /**
     * Positions count supported tracks per kind across all groups: two audio groups with 2 and 1
     * supported tracks give audio positions 0, 1 and 2.
     */
    private fun refreshTracks() {
        val next = mutableListOf<Selectable>()
        var audioPosition = 0
        var subtitlePosition = 0
        player.currentTracks.groups.forEach { group ->
            if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) return@forEach
            for (index in 0 until group.length) {
                if (!group.isTrackSupported(index)) continue
                val format = group.getTrackFormat(index)
                val kind = when (group.type) {
                    C.TRACK_TYPE_AUDIO -> "audio"
                    else -> "subtitle"
                }
                val id = when (kind) {
                    "audio" -> MediaProtocol.trackId(kind, audioPosition++)
                    else -> MediaProtocol.trackId(kind, subtitlePosition++)
                }
                // Label falls back when blank or "und": audio uses audioName, subtitles use the
                // language, then the id.
                next += Selectable(
                    MediaState.Track(
                        kind,
                        id,
                        format.label?.takeIf { it.isNotBlank() && it != "und" }
                            ?: when (kind) {
                                "audio" -> audioName(format.sampleMimeType)
                                else -> format.language?.takeIf { it.isNotBlank() && it != "und" } ?: id
                            },
                        format.language.orEmpty(),
                        group.isTrackSelected(index),
                    ),
                    group,
                    index,
                )
            }
        }
        // The list is replaced whole, so tracks that disappeared can no longer be selected.
        selectable = next
        next.forEach { entry ->
            android.util.Log.i("NearboMediaPlayer", "MEDIA_TRACKS kind=${entry.track.kind} id=${entry.track.id} label=${entry.track.label} lang=${entry.track.language} selected=${entry.track.selected}")
        }
    }

    /**
     * Content HDR that the display does not list is reported as sdr, for example hlg when
     * displayHdr holds only hdr10.
     */
    private fun outputHdr(contentHdr: String) =
        if (contentHdr == "sdr" || contentHdr !in displayHdr) "sdr"
        else contentHdr

    private data class Selectable(
        val track: MediaState.Track,
        val group: Tracks.Group,
        val index: Int,
    )

    /**
     * Buffering is reported whatever playWhenReady is; READY splits into playing or paused by
     * playWhenReady.
     */
    private fun stateName(): String = when (player.playbackState) {
        Player.STATE_BUFFERING -> "buffering"
        Player.STATE_READY -> if (player.playWhenReady) "playing" else "paused"
        Player.STATE_ENDED -> "ended"
        else -> "idle"
    }

    /**
     * Decided from the MIME type alone, matching the encodings declared in the audio sink.
     */
    private fun isPassthrough(mime: String?): Boolean =
        when (mime) {
            MimeTypes.AUDIO_AC3, MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC -> true
            else -> false
        }

    /**
     * E-AC-3 is tested before AC-3 because "audio/eac3" also contains "ac3"; "audio/mp4a-latm"
     * gives "aac", and an unlisted "audio/vorbis" gives "vorbis".
     */
    private fun audioName(mime: String?): String = when {
        mime == null -> ""
        mime.contains("eac3") || mime.contains("e-ac3") -> "eac3"
        mime.contains("ac3") -> "ac3"
        mime.contains("mp4a") -> "aac"
        mime.contains("opus") -> "opus"
        mime.contains("flac") -> "flac"
        mime.contains("raw") -> "pcm"
        else -> mime.substringAfter('/').lowercase(Locale.US)
    }

    private fun codecName(mime: String?, codecs: String?): String {
        // The MIME type wins when present; "video/hevc" gives h265, "video/x-vnd.on2.vp9" gives
        // vp9, and unknown values come back lowercased.
        val value = (mime ?: codecs.orEmpty()).lowercase(Locale.US)
        return when {
            "hevc" in value || "h265" in value -> "h265"
            "avc" in value || "h264" in value -> "h264"
            "vp9" in value -> "vp9"
            "av01" in value || "av1" in value -> "av1"
            else -> value
        }
    }

    /**
     * PQ maps to hdr10, HLG to hlg, any other HDR transfer also to hdr10, and a null color info to
     * sdr.
     */
    private fun hdrType(color: ColorInfo?): String = when {
        color?.colorTransfer == C.COLOR_TRANSFER_ST2084 -> "hdr10"
        color?.colorTransfer == C.COLOR_TRANSFER_HLG -> "hlg"
        color != null && ColorInfo.isTransferHdr(color) -> "hdr10"
        else -> "sdr"
    }

    /**
     * Unknown or empty formats fall back to SubRip.
     */
    private fun subtitleMime(format: String): String =
        when (format.lowercase(Locale.US)) {
            "vtt", "text/vtt" -> MimeTypes.TEXT_VTT
            "ass", "ssa", "text/x-ssa" -> MimeTypes.TEXT_SSA
            "ttml" -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.APPLICATION_SUBRIP
        }
}
