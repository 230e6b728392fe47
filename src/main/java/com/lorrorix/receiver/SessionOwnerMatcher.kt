/*
 * Matches a key only when it equals the old owner's protocol, a pipe, then its deviceKey.
 */
package com.lorrorix.receiver

/**
 * 判断会话键是否属于旧的会话持有者（键格式 `protocol|deviceKey`）。
 */
internal class SessionOwnerMatcher(private val old: SessionArbiter.Owner) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = key == "${old.protocol}|${old.deviceKey}"
}
