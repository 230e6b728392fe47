/*
 * Decides which single remote device holds the receiver session at any moment. The holder lives in
 * a field guarded by a lock, and the "reject others while busy" policy lives in a Store. acquire
 * compares the caller with the holder by key or by address and then grants, refreshes, preempts or
 * refuses. release and forceRelease clear the holder. Every change to the holder or the policy is
 * pushed to the listeners after the lock is left.
 */
package com.lorrorix.receiver

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 全局会话仲裁器：同一时刻只允许一台设备持有会话。
 *
 * 协议层必须在创建会话前调 [acquire]：
 *  - [Result.GRANTED]    —— 该设备成为当前会话持有者，可以建立并承载媒体/输入。
 *  - [Result.SAME_DEVICE] —— 同一设备重连，沿用原会话。
 *  - [Result.BUSY]       —— 已有其它设备在连接，按仲裁策略拒绝本次连接。
 *
 * 会话持有者断开/停止/切走时调 [release]；需要强行结束当前会话时调 [forceRelease]。
 * 默认"连线中拒绝其它设备"，可关闭以允许抢占（被顶掉的原持有者见 [Decision.preempted]）。
 */
class SessionArbiter(
    private val store: Store,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** 会话持有者。 */
    data class Owner(
        val protocol: String,
        /** 设备标识，用于判断是否同一设备。 */
        val deviceKey: String,
        val deviceName: String,
        val address: String,
        val since: Long,
    )

    enum class Result { GRANTED, SAME_DEVICE, BUSY }

    data class Decision(
        val result: Result,
        /** 当前持有者；BUSY 时是占用方，其它情况是本次连接方。 */
        val owner: Owner? = null,
        /** 发生抢占时，被顶掉的原持有者。 */
        val preempted: Owner? = null,
    ) {
        /**
         * True for SAME_DEVICE as well, so a reconnecting device may proceed just like a freshly
         * granted one.
         */
        val granted: Boolean get() = result != Result.BUSY
    }

    /** 偏好存储抽象。 */
    interface Store {
        var rejectOthers: Boolean
    }

    class PrefsStore(context: Context) : Store {
        private val prefs: SharedPreferences =
            context.applicationContext.getSharedPreferences("tvcast_prefs", Context.MODE_PRIVATE)

        /**
         * Defaults to true when never written. apply() persists in the background, but later reads
         * see the new value at once.
         */
        override var rejectOthers: Boolean
            get() = prefs.getBoolean(KEY_REJECT_OTHERS, true)
            set(value) { prefs.edit().putBoolean(KEY_REJECT_OTHERS, value).apply() }
    }

    // Guards only current; notifyOwner is always invoked after the synchronized block ends, so
    // listeners never run while holding it.
    private val lock = Any()

    private var current: Owner? = null

    // Copy-on-write lets listeners be added or removed while notifyOwner is iterating.
    private val listeners = CopyOnWriteArrayList<(Owner?) -> Unit>()

    companion object {
        private const val KEY_REJECT_OTHERS = "reject_others_while_busy"
        private const val TAG = "SessionArbiter"

        @Volatile
        private var instance: SessionArbiter? = null

        // Double-checked creation; only the first caller's application context is used, and later
        // contexts are ignored.
        fun get(context: Context): SessionArbiter =
            instance ?: synchronized(this) {
                instance ?: SessionArbiter(PrefsStore(context)).also { instance = it }
            }

        // Only drops the cached singleton; references already handed out keep the old instance and
        // its holder.
        fun resetForTest() {
            instance = null
        }
    }

    /** 连线中是否拒绝其它设备。 */
    var rejectOthers: Boolean
        get() = store.rejectOthers
        set(value) {
            // An unchanged value returns early and sends no notification; a real change re-sends
            // the unchanged holder to listeners.
            if (store.rejectOthers == value) return
            store.rejectOthers = value
            Log.i(TAG, "连线中拒绝其它设备 = $value")
            notifyOwner()
        }

    val owner: Owner? get() = synchronized(lock) { current }

    fun addListener(listener: (Owner?) -> Unit) {
        // The listener gets the current holder immediately, so it may also see the same state
        // again from a concurrent notify.
        listeners += listener
        // 同步一次当前状态，避免新注册方错过最近一次事件。
        listener(owner)
    }

    fun removeListener(listener: (Owner?) -> Unit) {
        listeners -= listener
    }

    /**
     * 申请会话权。GRANTED 时当前设备即持有者（调用方可建立该次会话）。
     * 调用方在发现 result 可授权但实际建链失败时，应调 [release] 归还。
     */
    fun acquire(protocol: String, deviceKey: String, deviceName: String, address: String): Decision {
        // Read before locking; it becomes since only for a newly created holder, because
        // reconnects keep the original start.
        val now = clock()
        var decision: Decision
        var changed = false
        synchronized(lock) {
            val cur = current
            when {
                cur == null -> {
                    // A blank name falls back to the address, so a nameless device is shown by its
                    // address.
                    current = Owner(protocol, deviceKey, deviceName.ifBlank { address }, address, now)
                    decision = Decision(Result.GRANTED, owner = current)
                    changed = true
                }
                isSameDevice(cur, deviceKey, address) -> {
                    // 同一设备重连：刷新名称/地址，沿用原会话起点。
                    current = cur.copy(
                        protocol = protocol,
                        deviceKey = deviceKey,
                        deviceName = deviceName.ifBlank { cur.deviceName },
                        address = address.ifBlank { cur.address },
                    )
                    decision = Decision(Result.SAME_DEVICE, owner = current)
                    // An identical reconnect yields SAME_DEVICE without notifying; any refreshed
                    // field triggers one notification.
                    changed = current != cur
                }
                // Read under the lock from the store; with the policy off, the newcomer replaces
                // the holder and the old one is returned as preempted.
                !rejectOthers -> {
                    current = Owner(protocol, deviceKey, deviceName.ifBlank { address }, address, now)
                    decision = Decision(Result.GRANTED, owner = current, preempted = cur)
                    changed = true
                }
                else -> {
                    // The holder is left untouched and nothing is notified.
                    decision = Decision(Result.BUSY, owner = cur)
                }
            }
        }
        if (changed) notifyOwner()
        return decision
    }

    /** 会话持有者断开/停止/归还。非持有者释放为空操作。 */
    fun release(protocol: String, deviceKey: String) {
        val released = synchronized(lock) {
            // A non-local return from the inline synchronized lambda exits release when there is
            // no holder.
            val cur = current ?: return
            // The match requires both protocol and key, and ignores address. After a SAME_DEVICE
            // refresh, the caller must release with the latest protocol and key.
            if (cur.protocol == protocol && cur.deviceKey == deviceKey) {
                current = null
                true
            } else {
                false
            }
        }
        if (released) {
            Log.i(TAG, "会话释放 protocol=$protocol key=$deviceKey")
            notifyOwner()
        }
    }

    /** 强行结束当前会话，清空持有者并返回被中断的会话。 */
    fun forceRelease(reason: String): Owner? {
        // Clears the holder whoever it is; returns null and skips notifying when the session was
        // already free.
        val previous = synchronized(lock) {
            val cur = current
            current = null
            cur
        }
        if (previous != null) {
            Log.i(TAG, "强制中断 ${previous.protocol}/${previous.deviceName}：$reason")
            notifyOwner()
        }
        return previous
    }

    /** 拒绝壳用的提示文案。 */
    fun busyMessage(): String {
        // Returns an empty string when nobody holds the session.
        val cur = owner ?: return ""
        return "正在被「${cur.deviceName}」使用"
    }

    /** 供协议展示名使用：占用中给名称加"（使用中）"后缀。 */
    fun decorateName(base: String): String {
        if (owner == null) return base
        // Any locale whose language code is "zh" gets the Chinese suffix; every other locale gets
        // the English one.
        val suffix = if (Locale.getDefault().language == "zh") "（使用中）" else " (In use)"
        return base + suffix
    }

    /** 仅当占用方协议与 [protocol] 不同时加后缀。 */
    fun decorateName(base: String, protocol: String): String {
        val cur = owner ?: return base
        // The name is decorated only while another protocol owns the session.
        return if (cur.protocol != protocol) decorateName(base) else base
    }

    private fun isSameDevice(cur: Owner, deviceKey: String, address: String): Boolean {
        if (cur.deviceKey == deviceKey) return true
        // Blank addresses never match, so two devices without addresses are distinguished by key
        // alone. An example is "AA:BB" versus "aa:bb", which match.
        return address.isNotBlank() && cur.address.isNotBlank() && cur.address.equals(address, ignoreCase = true)
    }

    private fun notifyOwner() {
        // The holder is read once, so every listener in this pass sees the same value even if it
        // changes mid-loop.
        val snapshot = owner
        listeners.forEach {
            // Catching Throwable keeps one failing listener from skipping the rest or propagating
            // into acquire or release.
            try { it(snapshot) } catch (e: Throwable) { Log.w(TAG, "arbiter listener failed", e) }
        }
    }
}
