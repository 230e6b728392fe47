package com.lorrorix.receiver.audio

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.tallano.appleconnect.ap.AirPlaySession
import com.tallano.appleconnect.ap.Mdns
import com.tallano.appleconnect.ap.Receiver
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * mDNS discovery and selection of the speaker audio targets.
 *
 * This object discovers speakers, keeps the selection, and drives
 * [TvAudioRouteService] and [PlayerSpeakers].
 */
object TvAudioRoute {
    private const val TAG = "TvAudioRoute"
    /** Names the interface to look for speakers on, where the TV has no LAN of its own (a test network). */
    private const val LAN_PROP = "debug.nearbo.speaker_lan"

    init {
        // The sender library logs nowhere until it is given a log; every speaker job passes here first.
        AirPlaySession.log = AirPlaySession.Log { Log.d("AppleConnect", it) }
    }

    /** Currently-selected audio receivers (empty = paired TV only). */
    @Volatile var targets: List<Receiver> = emptyList(); internal set
    /** Last routing error, or null when none. */
    @Volatile var lastError: String? = null; internal set
    @Volatile var volume: Double = 0.5; internal set

    // ── 분리 볼륨 + 그룹 장치 ────────────────────────────────
    /**
     * 장치별 볼륨(0.0~1.0).
     * [volume]은 기본값(전역)으로 남는다.
     */
    private val deviceVolumes = ConcurrentHashMap<String, Double>()

    /** 그룹 대표 deviceId → 그룹 전 멤버 — 탐색 시 채워진다. */
    private val groupMembers = ConcurrentHashMap<String, List<Receiver>>()

    /** [id]의 볼륨 — 장치별 값이 없으면 전역 기본값. */
    fun volumeOf(id: String): Double = deviceVolumes[id] ?: volume

    /**
     * [id]의 그룹 멤버 deviceId — 탐색 시 채워진다. 단일 스피커는
     * 자기 자신만 반환.
     */
    fun membersOf(id: String): List<String> =
        groupMembers[id]?.map { it.deviceId() } ?: listOf(id)

    /**
     * 장치 볼륨을 즉시 적용. 그룹 장치면 묶음의 모든 멤버에 적용한다.
     */
    fun setDeviceVolume(id: String, level: Double) {
        // Out-of-range levels are clamped before storing. The stored value is kept only under the
        // id passed, not under each group member.
        val gain = level.coerceIn(0.0, 1.0)
        deviceVolumes[id] = gain
        // 0이면 무음(-144 dB), 그 외에는 -30..0 dB로 선형 변환.
        val db = if (gain <= 0.0) -144.0 else gain * 30.0 + -30.0
        // Every member gets the same dB. For example, 0.5 gives 0.5 × 30 − 30 = −15 dB, 1.0 gives
        // 0 dB, and 0 gives −144 dB.
        for (member in membersOf(id)) {
            PlayerSpeakers.applyDeviceVolume(member, db)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TvAudioRouteService.applyDeviceVolume(member, db)
            }
        }
        notifyChanged()
    }

    /** [memberId]를 소유한 그룹의 leader를 반환 — 단일 장치면 자기 자신. */
    fun leaderOf(memberId: String): String =
        groupMembers.entries.firstOrNull { (_, ms) -> ms.any { it.deviceId() == memberId } }?.key
            ?: memberId

    /** Capture-based routing requires API 29. */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Below API 29 only the player path ([PlayerSpeakers]) is available. */
    val playerOnly: Boolean get() = !supported

    val active: Boolean get() = targets.isNotEmpty()

    /** 상태 변경 콜백. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }
    /**
     * Each listener is isolated so one throwing does not skip the rest. The copy-on-write list
     * lets listeners unregister during dispatch.
     */
    internal fun notifyChanged() { listeners.forEach { runCatching { it() } } }

    /**
     * Discover speakers on the LAN: exclude our own host addresses, drop other
     * senders of this app, and collapse each group to a single entry.
     */
    fun discover(context: Context, millis: Int = 3000): List<Receiver> {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Not reference-counted, so the single release in finally undoes the acquire no matter how
        // the block exits.
        val lock = wifi?.createMulticastLock("cast-speakers")?.apply { setReferenceCounted(false) }
        return try {
            lock?.acquire()
            // The early return still passes through finally, so the multicast lock is released.
            val nif = lanInterface() ?: return emptyList()
            val ownIps = ownAddresses()
            // 그룹 인식: receivers sharing a group id are one group — dedupe to one entry
            // named from gpn, and record the full group membership.
            val found = Mdns.browse(nif, millis)
                .also { groupMembers.clear() }
                .filter { it.host !in ownIps }                 // own addresses out
                .filterNot { it.isNearbo() }                   // other senders out
                .groupBy { it.groupId() ?: it.deviceId() }
                .map { (_, members) ->
                    val s = members.firstOrNull { it.isGroupLeader() } ?: members.first()
                    // This renames the receiver object itself, so the list returned and
                    // groupMembers both see the group name.
                    s.first("gpn")?.let { s.name = it }
                    // Keyed by the chosen entry's deviceId. Entries from earlier scans are
                    // cleared once a browse completes.
                    groupMembers[s.deviceId()] = members      // leader deviceId → 그룹 전 멤버
                    s
                }
                .sortedBy { it.name }
            found
        } catch (e: Exception) {
            Log.w(TAG, "speaker discovery failed", e)
            emptyList()
        } finally {
            runCatching { lock?.release() }
        }
    }

    val tvIncluded: Boolean get() = PlayerSpeakers.includeTv

    // Pending speaker selection.
    @Volatile internal var pending: List<Receiver> = emptyList()

    @JvmOverloads
    fun selectSpeakers(context: Context, speakers: List<Receiver>, withTv: Boolean = false) {
        // An empty selection means TV only, which also stops any running speaker playback.
        if (speakers.isEmpty()) { selectTv(context); return }
        // 그룹 장치는 전 멤버로 펼치고 중복(같은 deviceId)만 제거.
        pending = speakers
            .flatMap { groupMembers[it.deviceId()] ?: listOf(it) }
            .distinctBy { it.deviceId() }
        lastError = null
        if (playerOnly) {
            // No capture below API 29 — player path only.
            PlayerSpeakers.start(context, pending, withTv)
            return
        }
        // NEW_TASK is required because the context may not be an Activity.
        context.startActivity(
            Intent(context, TvAudioCaptureActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * TV만 재생(스피커 선택 해제) — 스피커 재생을 멈춘다.
     */
    fun selectTv(context: Context) {
        pending = emptyList()
        PlayerSpeakers.stop()
        // Below API 29 the route service is never started, so there is nothing to stop.
        if (playerOnly) return
        context.stopService(Intent(context, TvAudioRouteService::class.java))
    }

    fun setVolume(level: Double) {
        volume = level.coerceIn(0.0, 1.0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) TvAudioRouteService.applyVolume(volume)
        PlayerSpeakers.applyVolume(volume)
        notifyChanged()
    }

    private fun lanInterface(): NetworkInterface? = runCatching {
        runCatching {
            ProcessBuilder("getprop", LAN_PROP).start().inputStream.bufferedReader().use { it.readLine()?.trim() }
        }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return@runCatching NetworkInterface.getByName(it) }
        Collections.list(NetworkInterface.getNetworkInterfaces()).firstOrNull { nif ->
            nif.isUp && !nif.isLoopback && nif.supportsMulticast() &&
                Collections.list(nif.inetAddresses).any {
                    // Only an interface with a private IPv4 address counts as the LAN. The first
                    // match wins.
                    it is Inet4Address && it.isSiteLocalAddress
                }
        }
    }.getOrNull()

    private fun ownAddresses(): Set<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .mapNotNull { it.hostAddress?.substringBefore('%') }
            .toSet()
    }.getOrDefault(emptySet())
}
