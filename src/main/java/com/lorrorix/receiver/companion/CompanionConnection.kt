package com.lorrorix.receiver.companion

import android.util.Log
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One phone on the Companion Link port.
 *
 * Frames are `u8 type | u24 BE length | payload`. Pair-setup (SRP with the PIN shown on the TV)
 * and pair-verify (X25519 + Ed25519 against the stored phone key) travel as OPACK `{_pd: TLV8}`;
 * after pair-verify every frame is ChaCha20-Poly1305 sealed with the 4-byte header as AAD, and
 * E_OPACK messages (`_i` name, `_t` 1 event / 2 request / 3 response, `_x` id, `_c` content)
 * drive [input].
 */
class CompanionConnection(
    private val socket: Socket,
    private val store: CompanionPairingStore,
    private val input: CompanionInput,
    private val deviceName: String,
    private val machineId: String,
    private val publicId: String,
    private val listener: Listener,
) {
    interface Listener {
        /** A PIN to show ([pin] non-null) or to hide (null). */
        fun onPin(pin: String?)
        fun onPaired(name: String)
        fun onPairFailure(lockedOut: Boolean)
    }

    companion object {
        private const val TAG = "NearboCompanion"

        private const val PS_START = 3
        private const val PS_NEXT = 4
        private const val PV_START = 5
        private const val PV_NEXT = 6
        private const val E_OPACK = 8

        // TLV8 tags.
        private const val T_IDENTIFIER = 1
        private const val T_SALT = 2
        private const val T_PUBLIC_KEY = 3
        private const val T_PROOF = 4
        private const val T_ENCRYPTED = 5
        private const val T_STATE = 6
        private const val T_ERROR = 7
        private const val T_RETRY_DELAY = 8
        private const val T_SIGNATURE = 10
        private const val T_INFO = 17

        private const val ERR_AUTHENTICATION: Byte = 2
        private const val ERR_BACKOFF: Byte = 3
    }

    private val output = socket.getOutputStream()
    private val writeLock = Any()
    private val closed = AtomicBoolean(false)

    // Pair-setup state: the SRP server for the PIN on screen, dropped when the PIN expires.
    @Volatile private var srp: CompanionCrypto.SrpServer? = null
    @Volatile private var showingPin = false

    // Pair-verify state between M1 and M3.
    private var verifyPair: CompanionCrypto.X25519Pair? = null
    private var verifyPeer: ByteArray? = null

    // Session keys after pair-verify; each direction counts its own nonces from 0.
    private var readKey: ByteArray? = null
    @Volatile private var writeKey: ByteArray? = null
    private var readCounter = 0L
    private var writeCounter = 0L
    private var eventId = 0L

    // The open text session (RTI): its uuid and the text the phone has typed so far.
    private var textUuid = ByteArray(16)
    private var text = ""
    private val focusListener: (Boolean) -> Unit = { focused -> runCatching { textFocusChanged(focused) } }

    /** Reads frames until the phone leaves; blocks the calling thread. */
    fun run() {
        try {
            val stream = DataInputStream(BufferedInputStream(socket.getInputStream()))
            while (!closed.get()) {
                val header = ByteArray(4)
                try { stream.readFully(header) } catch (_: EOFException) { break }
                val type = header[0].toInt() and 0xFF
                val length = ((header[1].toInt() and 0xFF) shl 16) or
                    ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
                var body = ByteArray(length).also { stream.readFully(it) }
                val key = readKey
                if (key != null && length > 0) {
                    body = CompanionCrypto.open(key, CompanionCrypto.frameNonce(readCounter++), header, body)
                }
                handle(type, body)
            }
        } catch (e: Exception) {
            if (!closed.get()) Log.w(TAG, "companion connection failed: ${e.message}")
        } finally {
            close()
        }
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { socket.close() }
        TextFocus.unlisten(focusListener)
        // A PIN shown for this phone goes with it.
        hidePin()
    }

    /** The PIN on screen timed out: a late M3 for it now fails. */
    fun expirePairing() {
        srp = null
        showingPin = false
    }

    private fun hidePin() {
        if (!showingPin) return
        showingPin = false
        listener.onPin(null)
    }

    private fun handle(type: Int, body: ByteArray) {
        when (type) {
            PS_START, PS_NEXT -> pairSetup(authTlv(body))
            PV_START, PV_NEXT -> pairVerify(authTlv(body))
            // Requests count only on an encrypted (pair-verified) session.
            E_OPACK -> if (writeKey != null) (unpack(body) as? Map<*, *>)?.let { message(it) }
            else Log.w(TAG, "E_OPACK before pair-verify ignored")
            else -> Log.d(TAG, "frame type $type ignored")
        }
    }

    // Some senders keep UUIDs and floats out of OPACK's reference table; a reference that then
    // points past the table is read again that way.
    private fun unpack(body: ByteArray): Any? =
        runCatching { Opack.unpack(body) }.getOrElse { Opack.unpack(body, true, true) }

    private fun authTlv(body: ByteArray): Map<Int, ByteArray> =
        CompanionCrypto.readTlv((unpack(body) as? Map<*, *>)?.get("_pd") as? ByteArray ?: ByteArray(0))

    private fun state(tlv: Map<Int, ByteArray>): Int = tlv[T_STATE]?.firstOrNull()?.toInt() ?: 0

    // ── pair-setup ──────────────────────────────────────────────────────────

    private fun pairSetup(tlv: Map<Int, ByteArray>) {
        when (state(tlv)) {
            1 -> {
                val locked = store.lockedRemainingMs()
                if (locked > 0) {
                    Log.w(TAG, "pair-setup refused: PIN entry locked for ${locked / 1000}s")
                    sendAuth(PS_NEXT, T_STATE to byteArrayOf(2), T_ERROR to byteArrayOf(ERR_BACKOFF),
                        T_RETRY_DELAY to byteArrayOf(((locked + 999) / 1000).toInt().toByte()))
                    return
                }
                val pin = CompanionPairingStore.randomPin()
                val server = CompanionCrypto.SrpServer(pin)
                srp = server
                showingPin = true
                listener.onPin(pin)
                sendAuth(PS_NEXT, T_STATE to byteArrayOf(2), T_SALT to server.salt, T_PUBLIC_KEY to server.publicKey)
            }
            3 -> {
                val server = srp
                val proof = server?.verifyClientProof(tlv[T_PUBLIC_KEY] ?: ByteArray(0), tlv[T_PROOF] ?: ByteArray(0))
                if (proof == null) {
                    sendAuth(PS_NEXT, T_STATE to byteArrayOf(4), T_ERROR to byteArrayOf(ERR_AUTHENTICATION))
                    // Only a wrong PIN counts toward the lockout, not a PIN that already expired.
                    if (server != null) {
                        srp = null
                        hidePin()
                        listener.onPairFailure(store.noteFailure())
                    }
                    return
                }
                store.noteSuccess()
                sendAuth(PS_NEXT, T_STATE to byteArrayOf(4), T_PROOF to proof)
            }
            5 -> {
                val name = runCatching { exchangeIdentities(tlv) }
                    .onFailure { Log.w(TAG, "pair-setup M5 failed: ${it.message}") }.getOrNull()
                if (name == null) {
                    sendAuth(PS_NEXT, T_STATE to byteArrayOf(6), T_ERROR to byteArrayOf(ERR_AUTHENTICATION))
                    return
                }
                srp = null
                showingPin = false
                listener.onPaired(name)
            }
        }
    }

    /** M5 → M6: stores the phone's long-term key and answers with ours. Returns the phone's name. */
    private fun exchangeIdentities(tlv: Map<Int, ByteArray>): String {
        val k = srp?.sessionKey() ?: error("no SRP session")
        val key = CompanionCrypto.hkdf("Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info", k)
        val sub = CompanionCrypto.readTlv(CompanionCrypto.open(key, CompanionCrypto.labelNonce("PS-Msg05"),
            null, tlv[T_ENCRYPTED] ?: error("no encrypted data")))
        val id = sub[T_IDENTIFIER] ?: error("no identifier")
        val ltpk = sub[T_PUBLIC_KEY] ?: error("no public key")
        val signed = CompanionCrypto.hkdf("Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info", k) + id + ltpk
        check(CompanionCrypto.ed25519Verify(ltpk, signed, sub[T_SIGNATURE] ?: ByteArray(0))) { "bad signature" }
        store.addClient(id, ltpk)
        val name = sub[T_INFO]?.let { (unpack(it) as? Map<*, *>)?.get("name") as? String } ?: "iPhone"

        val ourId = store.accessoryId
        val ourKey = store.accessoryPublic
        val ourSigned = CompanionCrypto.hkdf("Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info", k) + ourId + ourKey
        val reply = CompanionCrypto.writeTlv(
            T_IDENTIFIER to ourId,
            T_PUBLIC_KEY to ourKey,
            T_SIGNATURE to CompanionCrypto.ed25519Sign(store.accessorySeed, ourSigned),
            T_INFO to Opack.pack(mapOf("name" to deviceName)),
        )
        sendAuth(PS_NEXT, T_STATE to byteArrayOf(6),
            T_ENCRYPTED to CompanionCrypto.seal(key, CompanionCrypto.labelNonce("PS-Msg06"), null, reply))
        return name
    }

    // ── pair-verify ─────────────────────────────────────────────────────────

    private fun pairVerify(tlv: Map<Int, ByteArray>) {
        when (state(tlv)) {
            1 -> {
                val peer = tlv[T_PUBLIC_KEY] ?: return sendAuth(PV_NEXT, T_STATE to byteArrayOf(2),
                    T_ERROR to byteArrayOf(ERR_AUTHENTICATION))
                val pair = CompanionCrypto.x25519Generate()
                verifyPair = pair
                verifyPeer = peer
                val key = verifyKey(pair, peer)
                val ourId = store.accessoryId
                val sub = CompanionCrypto.writeTlv(
                    T_IDENTIFIER to ourId,
                    T_SIGNATURE to CompanionCrypto.ed25519Sign(store.accessorySeed, pair.publicKey + ourId + peer),
                )
                sendAuth(PV_NEXT, T_STATE to byteArrayOf(2), T_PUBLIC_KEY to pair.publicKey,
                    T_ENCRYPTED to CompanionCrypto.seal(key, CompanionCrypto.labelNonce("PV-Msg02"), null, sub))
            }
            3 -> {
                val pair = verifyPair
                val peer = verifyPeer
                val ok = pair != null && peer != null && runCatching {
                    val sub = CompanionCrypto.readTlv(CompanionCrypto.open(verifyKey(pair, peer),
                        CompanionCrypto.labelNonce("PV-Msg03"), null, tlv[T_ENCRYPTED] ?: ByteArray(0)))
                    val id = sub[T_IDENTIFIER] ?: ByteArray(0)
                    val ltpk = store.ltpk(id)
                    ltpk != null && CompanionCrypto.ed25519Verify(ltpk, peer + id + pair.publicKey,
                        sub[T_SIGNATURE] ?: ByteArray(0))
                }.getOrDefault(false)
                if (!ok || pair == null || peer == null) {
                    Log.w(TAG, "pair-verify failed: unknown phone or bad signature")
                    sendAuth(PV_NEXT, T_STATE to byteArrayOf(4), T_ERROR to byteArrayOf(ERR_AUTHENTICATION))
                    return
                }
                sendAuth(PV_NEXT, T_STATE to byteArrayOf(4))
                // Everything after this reply is encrypted.
                val shared = pair.shared(peer)
                readKey = CompanionCrypto.hkdf("", "ClientEncrypt-main", shared)
                writeKey = CompanionCrypto.hkdf("", "ServerEncrypt-main", shared)
                verifyPair = null
                verifyPeer = null
                Log.i(TAG, "pair-verify done; session encrypted")
            }
        }
    }

    private fun verifyKey(pair: CompanionCrypto.X25519Pair, peer: ByteArray) =
        CompanionCrypto.hkdf("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info", pair.shared(peer))

    // ── encrypted messages ──────────────────────────────────────────────────

    private fun message(msg: Map<*, *>) {
        val name = msg["_i"] as? String ?: return
        val content = msg["_c"] as? Map<*, *> ?: emptyMap<Any, Any>()
        val reply: Map<String, Any>? = when (name) {
            "_hidC" -> {
                input.hid(number(content["_hidC"]).toInt(), number(content["_hBtS"]).toInt() == 1)
                emptyMap()
            }
            "_hidT" -> {
                input.touch(number(content["_tPh"]).toInt(), number(content["_cx"]), number(content["_cy"]))
                emptyMap()
            }
            "_mcc" -> input.mcc(number(content["_mcc"]).toInt(), content)
            "_launchApp" -> { input.launchApp(content); emptyMap() }
            "FetchLaunchableApplicationsEvent" -> input.launchableApps()
            "_tiStart" -> textSessionStart()
            "_tiC" -> { textChange(content); emptyMap() }
            "_interest" -> { interest(content); emptyMap() }
            "_sessionStart" -> mapOf("_sid" to (CompanionCrypto.random.nextInt() and 0x7FFFFFFF))
            "_systemInfo" -> mapOf("name" to deviceName, "model" to "AppleTV6,2", "_idsID" to machineId, "_pubID" to publicId)
            "_sessionStop", "_touchStart", "_touchStop", "_tiStop" -> emptyMap()
            else -> null
        }
        // Events (_t 1) get no answer.
        if (number(msg["_t"]).toInt() != 2) return
        val answer = if (reply != null) mapOf("_c" to reply, "_t" to 3, "_x" to msg["_x"])
        else mapOf("_em" to "unsupported request $name", "_t" to 3, "_x" to msg["_x"])
        send(E_OPACK, Opack.pack(answer))
    }

    private fun number(v: Any?): Double = (v as? Number)?.toDouble() ?: 0.0

    /** `_tiStart`: opens a text session when a field is focused on the TV. */
    private fun textSessionStart(): Map<String, Any> {
        val latch = CountDownLatch(1)
        var focused = false
        input.hasTextField { focused = it; latch.countDown() }
        latch.await(1, TimeUnit.SECONDS)
        return if (focused) textSession() else emptyMap()
    }

    private fun textSession(): Map<String, Any> {
        textUuid = ByteArray(16).also { CompanionCrypto.random.nextBytes(it) }
        text = ""
        return mapOf("_tiV" to 1, "_tiD" to KeyedArchive.textSessionStart(textUuid, text))
    }

    /** `_tiC`: the phone's keyboard asserts the whole text or inserts typed text. */
    private fun textChange(content: Map<*, *>) {
        val change = KeyedArchive.readTextChange(content["_tiD"] as? ByteArray ?: return) ?: return
        text = change.assertText ?: (text + (change.insertion ?: return))
        input.text(text)
    }

    /** `_interest`: the phone (de)registers for the text-focus events. */
    private fun interest(content: Map<*, *>) {
        if ((content["_regEvents"] as? List<*>)?.contains("_tiStarted") == true) TextFocus.listen(focusListener)
        if ((content["_deregEvents"] as? List<*>)?.contains("_tiStarted") == true) TextFocus.unlisten(focusListener)
    }

    private fun textFocusChanged(focused: Boolean) {
        if (focused) sendEvent("_tiStarted", textSession()) else sendEvent("_tiStopped", emptyMap())
    }

    private fun sendEvent(name: String, content: Map<String, Any>) {
        val id = synchronized(writeLock) { eventId++ }
        send(E_OPACK, Opack.pack(mapOf("_i" to name, "_t" to 1, "_x" to id, "_c" to content)))
    }

    private fun sendAuth(type: Int, vararg tlv: Pair<Int, ByteArray>) =
        send(type, Opack.pack(mapOf("_pd" to CompanionCrypto.writeTlv(*tlv))))

    private fun send(type: Int, payload: ByteArray) {
        synchronized(writeLock) {
            val key = writeKey
            val sealed = key != null && payload.isNotEmpty()
            val length = payload.size + if (sealed) 16 else 0
            val header = byteArrayOf(type.toByte(), (length shr 16).toByte(), (length shr 8).toByte(), length.toByte())
            val body = if (sealed) CompanionCrypto.seal(key!!, CompanionCrypto.frameNonce(writeCounter++), header, payload)
            else payload
            output.write(header + body)
            output.flush()
        }
    }
}
