/*
 * Builds ExoPlayer's default renderers but routes audio into a SpeakerAudioSink; ExoEngine uses it
 * when its speakers flag is set, and then refuses speed changes.
 */
package com.lorrorix.receiver.dlna

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import com.lorrorix.receiver.audio.SpeakerAudioSink

/** Renderers whose audio output goes to a [SpeakerAudioSink]. */
internal class SpeakerRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    /**
     * Both flags are ignored, so the sink is built from the context alone.
     */
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        SpeakerAudioSink(context)
}
