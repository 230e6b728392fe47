/*
 * Defines a MediaPlayer-style engine contract, with a listener for prepare, completion, error,
 * info, video size and subtitle events. The companion parses marked URLs: it strips them with
 * Danmaku, then splits them at the audio marker into video and audio parts. It uses the result to
 * choose an engine. ExoEngine is used when external speakers are active, or when the URL is FLV or
 * carries a separate audio track. PlatformEngine is used otherwise.
 */
package com.lorrorix.receiver.dlna

import android.content.Context
import android.view.Surface
import com.lorrorix.receiver.audio.PlayerSpeakers
import com.lorrorix.receiver.danmaku.Danmaku
import java.io.IOException
import java.net.URLDecoder

/**
 * DLNA 的媒体引擎抽象：由 [Companion.create] 在系统 MediaPlayer 实现与 Exo 实现之间选择。
 */
interface DlnaEngine {
    /**
     * Kotlin callers are not forced to catch the declared IOException, so a failing source only
     * surfaces at runtime unless handled.
     */
    @Throws(IOException::class)
    fun setDataSource(url: String)
    fun prepareAsync()
    fun start()
    fun pause()
    fun stop()
    fun release()
    fun seekTo(ms: Int)
    fun setVolume(left: Float, right: Float)
    /** 播放位置（毫秒）。 */
    val currentPosition: Int
    /** 总时长（毫秒）。 */
    val duration: Int
    /** 是否正在播放。 */
    val isPlaying: Boolean
    /** 设置视频输出的 Surface。 */
    fun setSurface(surface: android.view.Surface?)
    /** 切倍速（1.0 为正常）。返回是否真的生效；默认不支持，返回 false。 */
    fun setSpeed(speed: Float): Boolean = false

    interface Listener {
        fun onPrepared(engine: DlnaEngine)
        fun onCompletion(engine: DlnaEngine)
        /** 返回 true 表示已处理。 */
        fun onError(engine: DlnaEngine, what: Int, extra: Int): Boolean
        fun onInfo(engine: DlnaEngine, what: Int, extra: Int)
        /** 视频输出的实际分辨率。 */
        fun onVideoSize(engine: DlnaEngine, width: Int, height: Int)
        /** 一行已解出的字幕文本。 */
        fun onText(engine: DlnaEngine, text: String) {}

        /** 字幕轨被选中 / 切换时回调。 */
        fun onSubtitleTrack(engine: DlnaEngine) {}
    }

    companion object {
        /** 自定义的 onInfo 码：音频已同步。 */
        const val INFO_AUDIO_SYNCED = 9001

        /** URL 自带音轨标记：`<video>#nearbo-audio=<url-encoded audio>`。 */
        private const val AUDIO = "#nearbo-audio="

        /** 剥内联弹幕块后按音轨标记拆成 (video, audio)；无标记 audio 为 null。 */
        fun splitDash(marked: String): Pair<String, String?> {
            val src = Danmaku.strip(marked)
            // Only the first marker counts, and everything after it becomes audio. For example,
            // "v.mp4#nearbo-audio=a%2Em4a" splits into ("v.mp4", "a.m4a"). A marker at index 0
            // yields an empty video string.
            var i = src.indexOf(AUDIO)
            if (i < 0) return src to null
            val video = src.substring(0, i)
            i += AUDIO.length
            // URLDecoder also turns '+' into a space, so a literal plus in the audio URL must
            // arrive encoded as %2B.
            val audio = URLDecoder.decode(src.substring(i), "UTF-8")
            return video to audio
        }

        /** URL（去掉查询串后）是否以 .flv 结尾。 */
        fun isFlv(url: String) = url.substringBefore('?').endsWith(".flv", ignoreCase = true)

        /** 工厂：外放音箱激活时走 Exo；FLV 或带分离音轨的地址走 Exo，其余走系统播放器。 */
        fun create(
            context: Context,
            listener: Listener,
            url: String = ""
        ): DlnaEngine =
            when {
                // This is checked first, so active speakers force Exo even for a plain or empty
                // URL, using the constructor's default third argument.
                PlayerSpeakers.active -> ExoEngine(context, listener)
                !isFlv(url) && splitDash(url).second == null -> PlatformEngine(listener)
                else -> ExoEngine(context, listener, false)
            }
    }
}
