package com.lorrorix.receiver

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.lorrorix.receiver.nearbo.RemoteExecutor
import com.tallano.appleconnect.ap.Mdns
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Keeps the name of the device that is casting right now.
 *
 * The name is either handed in directly or resolved from the caster's address:
 * an IPv6 address is matched to its IPv4 twin through the neighbour and ARP
 * tables, and the receiver at that address is then found by mDNS. Answers are
 * cached per address.
 */
object IncomingCast {

    /** How long after a deliberate end further notes are ignored. */
    private const val QUIET_MS = 10_000L

    /**
     * Zero means no deliberate end yet, so notes are never ignored until ended() has run.
     */
    @Volatile private var quietUntil = 0L

    /** How long a caster stays current after it was last heard from. */
    private const val KEEP_MS = 15_000L

    private const val TAG = "IncomingCast"

    /** When the current caster was last heard from, on the elapsedRealtime clock. */
    @Volatile private var at = 0L

    /** The name of who is casting *right now*. */
    @Volatile private var name = ""

    /** What each address calls itself, so looking it up happens once. */
    private val names = ConcurrentHashMap<String, String>()
    /**
     * Addresses with a lookup in flight; add() returns false for a repeat, so each address is
     * resolved at most once at a time.
     */
    private val looking = ConcurrentHashMap.newKeySet<String>()
    /**
     * One daemon thread: lookups run one after another and never keep the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }

    /**
     * A caster has spoken; remember them. Arriving here means the caster is
     * still current.
     */
    @JvmStatic
    fun note(device: String?) {
        // elapsedRealtime does not jump when the wall clock is changed and keeps counting through
        // sleep.
        val now = SystemClock.elapsedRealtime()
        // Ignore notes for a while after the cast was ended on purpose.
        if (now < quietUntil) return

        // A blank name only replaces the last one once that one has gone stale.
        if (!device.isNullOrBlank() || at == 0L || now - at > KEEP_MS) name = device?.trim().orEmpty()
        // Refreshed even when the name is kept, so a blank note still keeps the current caster
        // alive.
        at = now
    }

    /**
     * The cast was ended on purpose: forget the name and ignore notes for a
     * while.
     */
    @JvmStatic
    fun ended() {
        clear()
        quietUntil = SystemClock.elapsedRealtime() + QUIET_MS
    }

    /**
     * What the phone at [address] calls itself.
     *
     * If the name is not known yet this returns `null` and the lookup runs in
     * the background.
     */
    fun nameOf(context: Context, address: String?): String? {
        val key = address?.substringBefore('%').orEmpty()   // drop the IPv6 zone id
        if (key.isEmpty()) return null
        names[key]?.let { return it }

        lookUp(context, key)
        return null
    }

    @JvmStatic
    fun noteAddress(context: Context, address: String?) {
        val key = address?.substringBefore('%').orEmpty()
        // An address not yet resolved still counts as heard from; its blank name keeps the
        // previous one unless that has gone stale.
        note(names[key].orEmpty())
        lookUp(context, key)
    }

    private fun lookUp(context: Context, key: String) {
        if (key.isNotEmpty() && !names.containsKey(key) && looking.add(key)) {
            val app = context.applicationContext
            io.execute {
                val resolved = runCatching { resolve(app, key) }
                    .onFailure { Log.w(TAG, "name lookup failed", it) }
                    .getOrNull()
                // Failures and blank answers leave no entry in names, so a later call tries again.
                looking.remove(key)
                if (!resolved.isNullOrBlank()) {
                    names[key] = resolved
                    // Only name whoever is casting now; do not re-attach a name
                    // that arrives after they have hung up.
                    if (current() != null) this.name = resolved
                }
            }
        }
    }

    @JvmStatic fun clear() { at = 0L; name = "" }

    /** Who is casting right now, or `null` if nobody has been heard for a while. */
    fun current(): String? {
        if (at == 0L) return null
        // Exactly KEEP_MS after the last note the caster already counts as gone.
        if (SystemClock.elapsedRealtime() - at >= KEEP_MS) return null
        return name
    }

    // Background thread, so waiting is fine.
    private fun resolve(context: Context, address: String): String? {
        // An IPv6 caster is matched to its IPv4 address through its link-layer
        // address in the neighbour and ARP tables.
        var want = address
        if (':' in address) {
            // The trailing space after the address stops one address matching as the prefix of a
            // longer one; an entry without "lladdr" gives an empty string.
            val mac = shell(context, "ip -6 neigh show")?.lineSequence()
                ?.firstOrNull { it.startsWith("$address ") }?.substringAfter("lladdr ", "")
                ?.substringBefore(' ')?.lowercase()
            if (mac.isNullOrEmpty()) return null

            // Columns are IP address, HW type, Flags, HW address; the header's fourth token is
            // never a link-layer address.
            val ip4 = (runCatching { File("/proc/net/arp").readText() }.getOrNull()
                ?: shell(context, "cat /proc/net/arp") ?: return null)
                .lineSequence().map { it.trim().split(Regex("\\s+")) }
                .firstOrNull { it.size >= 4 && it[3].lowercase() == mac }?.get(0) ?: return null
            want = ip4
        }

        // mDNS is browsed on the first interface that is up, not loopback, multicast-capable and
        // holding a private IPv4 address.
        val wlan = NetworkInterface.getNetworkInterfaces().asSequence().firstOrNull { iface ->
            iface.isUp && !iface.isLoopback && iface.supportsMulticast() &&
                iface.inetAddresses.asSequence().any { it is Inet4Address && it.isSiteLocalAddress }
        } ?: return null

        // Pick out the receiver at that address, and read its name.
        return Mdns.browse(wlan, 1_500).firstOrNull { it.host == want }?.name
    }

    private fun shell(context: Context, cmd: String): String? {
        // Falls back to the remote executor when the local shell gives nothing.
        val out = runCatching {
            val p = Runtime.getRuntime().exec(arrayOf("sh", "-c", cmd))
            // All output is read before waiting, so a full pipe cannot stall the command.
            p.inputStream.bufferedReader().readText().also { p.waitFor() }
        }.getOrNull()
        // Blank output counts as nothing and also falls back.
        if (!out.isNullOrBlank()) return out
        return RemoteExecutor.get(context).shellCapture(cmd, 3_000)
    }
}
