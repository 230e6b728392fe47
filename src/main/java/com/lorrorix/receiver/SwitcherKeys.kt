/*
 * Maps Android key codes onto switcher action codes 1 to 5. The function returns 0 for any key the
 * switcher ignores.
 */
package com.lorrorix.receiver

import android.view.KeyEvent

/**
 * 应用切换器的按键到动作映射。
 */
object SwitcherKeys {
    /** 上一个。 */
    const val PREV = 1

    /** 下一个。 */
    const val NEXT = 2

    /** 关闭。 */
    const val CLOSE = 3

    /** 打开。 */
    const val OPEN = 4

    /** 收起。 */
    const val DISMISS = 5

    /**
     * 把 [keyCode] 映射为一个切换器动作；一组键号对应同一动作。
     * 返回 0 表示该键不属于切换器。
     */
    fun action(keyCode: Int): Int =
        when (keyCode) {
            // System navigation, D-pad and paging keys all step backward, so each input source
            // shares one action.
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_PAGE_UP,
            -> PREV
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_PAGE_DOWN,
            -> NEXT
            // Upward keys close the switcher; there is no downward mapping, so down keys return 0.
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_CHANNEL_UP,
            -> CLOSE
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> OPEN
            // Menu and Back both dismiss the switcher.
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_BACK,
            -> DISMISS
            else -> 0
        }
}
