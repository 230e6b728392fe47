package com.lorrorix.receiver.dlna

/**
 * 投屏视频的倍速：遥控器（Nearbo 手机端 remote.speed）和播放条改它，[DlnaVideoPlayer] 在准备好时
 * 把 [apply] 接到当前引擎上。
 */
object PlaybackSpeed {
    /** 当前倍速（1.0 为正常）。 */
    @Volatile var value: Float = 1f
        private set
    /** 当前引擎能不能切倍速；播放器准备好时写入，释放时清掉。 */
    @Volatile var available: Boolean = false
    /** 把倍速交给当前引擎；返回是否生效。没有可用引擎时为 null。 */
    @Volatile var apply: ((Float) -> Boolean)? = null

    /** 设定倍速并立即交给当前引擎。 */
    fun set(speed: Float) {
        value = speed.coerceIn(MIN, MAX)
        available = apply?.invoke(value) ?: false
    }

    /** 停止播放时回到正常速度。 */
    fun reset() {
        value = 1f
    }

    private const val MIN = 0.5f
    private const val MAX = 2f
}
