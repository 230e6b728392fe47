package com.lorrorix.receiver.dlna

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.lorrorix.receiver.subtitle.Subtitles
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * DLNA 渲染器的 HTTP 端：设备描述、三个服务的 SCPD、SOAP 控制（AVTransport / RenderingControl /
 * ConnectionManager）和 GENA 事件订阅。[SsdpService] 广播的 LOCATION 指向这里的 `/description.xml`。
 *
 * 控制点的操作都交给 [player]；换片、播放、暂停等放到一个单线程队列里按到达顺序执行（setUri 可能
 * 要等上一段释放好几秒，不能卡住 HTTP 线程）。
 */
class DlnaHttpServer(
    context: Context,
    @Volatile var displayName: String,
    private val udn: String,
    private val player: DlnaVideoPlayer,
    /** (会话键, 发送方名称, 地址) → 拒绝原因；null = 准入。 */
    private val onAdmit: (key: String, name: String, address: String) -> String?,
    /** 当前会话的控制点退订离开。 */
    private val onDisconnect: () -> Unit,
    /** 控制点设来的标题（DIDL dc:title）和发送方名称。 */
    private val onUriSet: (title: String?, sender: String?) -> Unit,
) {
    private val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** 控制点最后一次请求的时间（墙钟毫秒），看门狗据此判断是否还有人在看。 */
    @Volatile var lastControllerRequestAt: Long = System.currentTimeMillis()
        private set

    @Volatile private var server: ServerSocket? = null
    val port: Int get() = server?.localPort ?: 0

    /** 传输命令按到达顺序执行。 */
    private val control = Executors.newSingleThreadScheduledExecutor { Thread(it, "DlnaControl").apply { isDaemon = true } }
    /** GENA NOTIFY 发送，不占请求线程。 */
    private val events = Executors.newSingleThreadExecutor { Thread(it, "DlnaEvents").apply { isDaemon = true } }

    @Volatile private var metaData: String = ""
    /** 刚设了新地址、还没播过：下一次 Play 先占住（holdPlay），等控制点紧跟着的 Seek。 */
    @Volatile private var freshUri = false
    /** 最近一次被准入的控制点。 */
    @Volatile private var controllerKey: String = ""

    private class Subscription(val sid: String, val service: String, val callbacks: List<String>, val key: String) {
        @Volatile var expiresAt = 0L
        var seq = 0L
    }
    private val subscriptions = ConcurrentHashMap<String, Subscription>()

    fun start() {
        if (server != null) return
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(0))
        server = ss
        lastControllerRequestAt = System.currentTimeMillis()
        Thread({ acceptLoop(ss) }, "DlnaHttp").apply { isDaemon = true }.start()
        Log.i(TAG, "DLNA HTTP 监听 :${ss.localPort}")
    }

    fun stop() {
        runCatching { server?.close() }
        server = null
        subscriptions.clear()
        control.shutdownNow()
        events.shutdownNow()
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val s = runCatching { ss.accept() }.getOrNull() ?: break
            Thread({ s.use { runCatching { serve(it) }.onFailure { e -> Log.w(TAG, "request failed: $e") } } }, "DlnaHttpConn")
                .apply { isDaemon = true }.start()
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String, val address: String) {
        fun header(name: String) = headers[name.lowercase(Locale.ROOT)].orEmpty()
    }

    private class Response(val status: String, val body: String = "", val headers: List<Pair<String, String>> = emptyList())

    private fun serve(socket: Socket) {
        socket.soTimeout = 15_000
        val input = BufferedInputStream(socket.getInputStream())
        val line = readLine(input) ?: return
        val parts = line.split(' ')
        if (parts.size < 2) return
        val headers = HashMap<String, String>()
        while (true) {
            val h = readLine(input) ?: break
            if (h.isEmpty()) break
            val i = h.indexOf(':')
            if (i > 0) headers[h.substring(0, i).trim().lowercase(Locale.ROOT)] = h.substring(i + 1).trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) break
            read += n
        }
        val req = Request(parts[0].uppercase(Locale.ROOT), parts[1].substringBefore('?'), headers,
            String(body, 0, read, Charsets.UTF_8), socket.inetAddress.hostAddress.orEmpty())
        lastControllerRequestAt = System.currentTimeMillis()
        val res = route(req)
        val bytes = res.body.toByteArray(Charsets.UTF_8)
        val out = StringBuilder("HTTP/1.1 ${res.status}\r\n")
        if (res.body.isNotEmpty()) out.append("Content-Type: text/xml; charset=\"utf-8\"\r\n")
        res.headers.forEach { (k, v) -> out.append("$k: $v\r\n") }
        out.append("Server: $SERVER\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n")
        socket.getOutputStream().apply {
            write(out.toString().toByteArray(Charsets.ISO_8859_1))
            write(bytes)
            flush()
        }
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    private fun route(req: Request): Response {
        val service = SERVICES.firstOrNull { req.path.startsWith("/$it/") }
        return when {
            req.method == "GET" && req.path == "/description.xml" -> Response(OK, description())
            service == null -> Response("404 Not Found")
            req.method == "GET" && req.path.endsWith("/scpd.xml") -> Response(OK, scpd(service))
            req.method == "POST" && req.path.endsWith("/control") -> control(service, req)
            req.method == "SUBSCRIBE" && req.path.endsWith("/event") -> subscribe(service, req)
            req.method == "UNSUBSCRIBE" && req.path.endsWith("/event") -> unsubscribe(req)
            else -> Response("405 Method Not Allowed")
        }
    }

    // ---- Descriptions ----------------------------------------------------------------------------

    private fun description(): String = buildString {
        append("""<?xml version="1.0" encoding="utf-8"?><root xmlns="urn:schemas-upnp-org:device-1-0">""")
        append("<specVersion><major>1</major><minor>0</minor></specVersion><device>")
        append("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>")
        append("<friendlyName>${esc(displayName)}</friendlyName><manufacturer>Nearbo</manufacturer>")
        append("<modelName>Nearbo TV</modelName><UDN>uuid:$udn</UDN>")
        // A Nearbo phone matches the renderer to the TV it has paired with by this id.
        DlnaIdentity.nearboId.takeIf { it.isNotEmpty() }?.let { append("<serialNumber>${esc(it)}</serialNumber>") }
        append("<serviceList>")
        for (s in SERVICES) {
            append("<service><serviceType>urn:schemas-upnp-org:service:$s:1</serviceType>")
            append("<serviceId>urn:upnp-org:serviceId:$s</serviceId><SCPDURL>/$s/scpd.xml</SCPDURL>")
            append("<controlURL>/$s/control</controlURL><eventSubURL>/$s/event</eventSubURL></service>")
        }
        append("</serviceList></device></root>")
    }

    private fun scpd(service: String): String = buildString {
        append("""<?xml version="1.0" encoding="utf-8"?><scpd xmlns="urn:schemas-upnp-org:service-1-0">""")
        append("<specVersion><major>1</major><minor>0</minor></specVersion><actionList>")
        for ((name, args) in ACTIONS.getValue(service)) {
            append("<action><name>$name</name><argumentList>")
            for (a in args) {
                val out = a.startsWith(">")
                val arg = a.removePrefix(">")
                append("<argument><name>$arg</name><direction>${if (out) "out" else "in"}</direction>")
                append("<relatedStateVariable>$arg</relatedStateVariable></argument>")
            }
            append("</argumentList></action>")
        }
        append("</actionList><serviceStateTable>")
        for ((name, type) in VARIABLES.getValue(service)) {
            val events = if (name == "LastChange") "yes" else "no"
            append("<stateVariable sendEvents=\"$events\"><name>$name</name><dataType>${type.substringBefore('|')}</dataType>")
            type.substringAfter('|', "").takeIf { it.isNotEmpty() }?.let { values ->
                append("<allowedValueList>")
                values.split(',').forEach { append("<allowedValue>$it</allowedValue>") }
                append("</allowedValueList>")
            }
            append("</stateVariable>")
        }
        append("</serviceStateTable></scpd>")
    }

    // ---- SOAP ------------------------------------------------------------------------------------

    private class UpnpError(val code: Int, message: String) : Exception(message)

    private fun control(service: String, req: Request): Response {
        val action = req.header("SOAPACTION").trim('"').substringAfter('#', "").ifEmpty {
            Regex("""<(?:\w+:)?Body[^>]*>\s*<(?:\w+:)?(\w+)""").find(req.body)?.groupValues?.get(1).orEmpty()
        }
        return try {
            val out = when (service) {
                AVT -> avTransport(action, req)
                RC -> rendering(action, req)
                else -> connectionManager(action)
            }
            val ns = "urn:schemas-upnp-org:service:$service:1"
            val args = out.joinToString("") { (k, v) -> "<$k>${esc(v)}</$k>" }
            Response(OK, envelope("""<u:${action}Response xmlns:u="$ns">$args</u:${action}Response>"""))
        } catch (e: UpnpError) {
            Log.i(TAG, "$service#$action → UPnP error ${e.code} ${e.message}")
            Response("500 Internal Server Error", envelope(
                "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                    """<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>${e.code}</errorCode>""" +
                    "<errorDescription>${esc(e.message.orEmpty())}</errorDescription></UPnPError></detail></s:Fault>"))
        }
    }

    private fun envelope(body: String) =
        """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" """ +
            """s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>$body</s:Body></s:Envelope>"""

    /** The sender's name: the first product token of its User-Agent ("BiliTV/1.0 …" → "BiliTV"). */
    private fun senderOf(req: Request): String =
        req.header("User-Agent").substringBefore(' ').substringBefore('/').ifEmpty { req.address }

    /** Admits the request's controller to the TV's session, or refuses with the busy reason. */
    private fun admit(req: Request) {
        val key = "dlna:${req.address}"
        val refused = onAdmit(key, senderOf(req), req.address)
        if (refused != null) throw UpnpError(715, refused)
        controllerKey = key
    }

    private fun avTransport(action: String, req: Request): List<Pair<String, String>> {
        val body = req.body
        return when (action) {
            "SetAVTransportURI" -> {
                val uri = arg(body, "CurrentURI").trim()
                if (uri.isEmpty()) throw UpnpError(402, "Invalid Args")
                admit(req)
                val meta = arg(body, "CurrentURIMetaData")
                metaData = meta
                val title = Regex("""<dc:title[^>]*>(.*?)</dc:title>""", RegexOption.DOT_MATCHES_ALL).find(meta)
                    ?.groupValues?.get(1)?.let(::unesc)?.trim()?.takeIf { it.isNotEmpty() }
                Log.i(TAG, "SetAVTransportURI from ${senderOf(req)} (${req.address}): $uri title=$title")
                onUriSet(title, senderOf(req))
                Subtitles.offered(uri, meta)
                freshUri = true
                control.execute { player.setUri(uri) }
                emptyList()
            }
            "Play" -> {
                admit(req)
                if (freshUri) {
                    // The apps that resume an episode send Play and then Seek at once: hold the
                    // start until that Seek, or until HOLD_MS passes without one.
                    freshUri = false
                    control.execute { player.holdPlay() }
                    control.schedule({ if (player.held) player.releaseHold(0) }, HOLD_MS, TimeUnit.MILLISECONDS)
                } else {
                    control.execute { player.play() }
                }
                emptyList()
            }
            "Pause" -> { control.execute { player.pause() }; emptyList() }
            "Stop" -> { freshUri = false; control.execute { player.stop() }; emptyList() }
            "Seek" -> {
                val unit = arg(body, "Unit")
                if (unit != "REL_TIME" && unit != "ABS_TIME") throw UpnpError(710, "Seek mode not supported")
                val ms = parseTime(arg(body, "Target")) ?: throw UpnpError(711, "Illegal seek target")
                control.execute { if (player.held) player.releaseHold(ms) else player.seekTo(ms) }
                emptyList()
            }
            "GetTransportInfo" -> listOf(
                "CurrentTransportState" to player.transportState(),
                "CurrentTransportStatus" to "OK",
                "CurrentSpeed" to "1",
            )
            "GetPositionInfo" -> {
                val uri = player.currentUri().orEmpty()
                val pos = formatTime(player.position())
                listOf(
                    "Track" to if (uri.isEmpty()) "0" else "1",
                    "TrackDuration" to formatTime(player.duration()),
                    "TrackMetaData" to metaData,
                    "TrackURI" to uri,
                    "RelTime" to pos,
                    "AbsTime" to pos,
                    "RelCount" to "2147483647",
                    "AbsCount" to "2147483647",
                )
            }
            "GetMediaInfo" -> {
                val uri = player.currentUri().orEmpty()
                listOf(
                    "NrTracks" to if (uri.isEmpty()) "0" else "1",
                    "MediaDuration" to formatTime(player.duration()),
                    "CurrentURI" to uri,
                    "CurrentURIMetaData" to metaData,
                    "NextURI" to "",
                    "NextURIMetaData" to "",
                    "PlayMedium" to "NETWORK",
                    "RecordMedium" to "NOT_IMPLEMENTED",
                    "WriteStatus" to "NOT_IMPLEMENTED",
                )
            }
            "GetDeviceCapabilities" -> listOf(
                "PlayMedia" to "NETWORK", "RecMedia" to "NOT_IMPLEMENTED", "RecQualityModes" to "NOT_IMPLEMENTED")
            "GetTransportSettings" -> listOf("PlayMode" to "NORMAL", "RecQualityMode" to "NOT_IMPLEMENTED")
            "GetCurrentTransportActions" -> listOf("Actions" to when (player.transportState()) {
                "PLAYING", "TRANSITIONING" -> "Pause,Stop,Seek"
                "PAUSED_PLAYBACK" -> "Play,Stop,Seek"
                "STOPPED" -> "Play"
                else -> ""
            })
            else -> throw UpnpError(401, "Invalid Action")
        }
    }

    private fun rendering(action: String, req: Request): List<Pair<String, String>> {
        val stream = AudioManager.STREAM_MUSIC
        val max = audio.getStreamMaxVolume(stream).coerceAtLeast(1)
        return when (action) {
            "GetVolume" -> listOf("CurrentVolume" to volume().toString())
            "SetVolume" -> {
                val v = arg(req.body, "DesiredVolume").trim().toIntOrNull()?.takeIf { it in 0..100 }
                    ?: throw UpnpError(402, "Invalid Args")
                // UPnP volume is 0-100; the stream has its own steps, rounded to the nearest.
                audio.setStreamVolume(stream, (v * max + 50) / 100, 0)
                notifyTransportChanged()
                emptyList()
            }
            "GetMute" -> listOf("CurrentMute" to if (audio.isStreamMute(stream)) "1" else "0")
            "SetMute" -> {
                val on = arg(req.body, "DesiredMute").trim().let { it == "1" || it.equals("true", true) }
                audio.adjustStreamVolume(stream, if (on) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
                notifyTransportChanged()
                emptyList()
            }
            "ListPresets" -> listOf("CurrentPresetNameList" to "FactoryDefaults")
            "SelectPreset" -> emptyList()
            else -> throw UpnpError(401, "Invalid Action")
        }
    }

    private fun volume(): Int {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
    }

    private fun connectionManager(action: String): List<Pair<String, String>> = when (action) {
        "GetProtocolInfo" -> listOf("Source" to "", "Sink" to SINK)
        "GetCurrentConnectionIDs" -> listOf("ConnectionIDs" to "0")
        "GetCurrentConnectionInfo" -> listOf(
            "RcsID" to "0", "AVTransportID" to "0", "ProtocolInfo" to "", "PeerConnectionManager" to "",
            "PeerConnectionID" to "-1", "Direction" to "Input", "Status" to "OK")
        else -> throw UpnpError(401, "Invalid Action")
    }

    // ---- GENA ------------------------------------------------------------------------------------

    private fun subscribe(service: String, req: Request): Response {
        val timeout = req.header("TIMEOUT").substringAfter("Second-", "").toLongOrNull() ?: DEFAULT_TIMEOUT_S
        val sid = req.header("SID")
        val sub = if (sid.isNotEmpty()) {
            // A renewal names its subscription and carries no CALLBACK.
            subscriptions[sid] ?: return Response("412 Precondition Failed")
        } else {
            val callbacks = Regex("<([^>]+)>").findAll(req.header("CALLBACK")).map { it.groupValues[1] }.toList()
            if (callbacks.isEmpty() || req.header("NT") != "upnp:event") return Response("412 Precondition Failed")
            Subscription("uuid:${UUID.randomUUID()}", service, callbacks, "dlna:${req.address}").also {
                subscriptions[it.sid] = it
                // The initial event (SEQ 0) carries the whole state.
                events.execute { notify(it) }
            }
        }
        sub.expiresAt = System.currentTimeMillis() + timeout * 1000
        return Response(OK, headers = listOf("SID" to sub.sid, "TIMEOUT" to "Second-$timeout"))
    }

    private fun unsubscribe(req: Request): Response {
        val sub = subscriptions.remove(req.header("SID")) ?: return Response("412 Precondition Failed")
        // The session's controller leaving with no subscription left ends its session.
        if (sub.key == controllerKey && subscriptions.values.none { it.key == sub.key }) {
            controllerKey = ""
            onDisconnect()
        }
        return Response(OK)
    }

    /** Sends every subscriber the current state as LastChange; returns at once. */
    fun notifyTransportChanged() {
        val now = System.currentTimeMillis()
        subscriptions.values.removeAll { it.expiresAt in 1 until now }
        for (sub in subscriptions.values) runCatching { events.execute { notify(sub) } }
    }

    private fun notify(sub: Subscription) {
        val event = when (sub.service) {
            AVT -> """<Event xmlns="urn:schemas-upnp-org:metadata-1-0/AVT/"><InstanceID val="0">""" +
                """<TransportState val="${player.transportState()}"/>""" +
                """<CurrentTrackURI val="${esc(player.currentUri().orEmpty())}"/>""" +
                """<CurrentTrackDuration val="${formatTime(player.duration())}"/>""" +
                """<AVTransportURI val="${esc(player.currentUri().orEmpty())}"/></InstanceID></Event>"""
            RC -> """<Event xmlns="urn:schemas-upnp-org:metadata-1-0/RCS/"><InstanceID val="0">""" +
                """<Volume channel="Master" val="${volume()}"/>""" +
                """<Mute channel="Master" val="${if (audio.isStreamMute(AudioManager.STREAM_MUSIC)) 1 else 0}"/></InstanceID></Event>"""
            else -> return
        }
        val body = """<?xml version="1.0" encoding="utf-8"?><e:propertyset xmlns:e="urn:schemas-upnp-org:event-1-0">""" +
            "<e:property><LastChange>${esc(event)}</LastChange></e:property></e:propertyset>"
        val seq = synchronized(sub) { sub.seq++ }
        val bytes = body.toByteArray(Charsets.UTF_8)
        for (cb in sub.callbacks) {
            val ok = runCatching {
                val u = URI(cb)
                Socket().use { s ->
                    s.connect(InetSocketAddress(u.host, if (u.port > 0) u.port else 80), 3000)
                    s.soTimeout = 3000
                    val head = "NOTIFY ${u.rawPath.ifEmpty { "/" }} HTTP/1.1\r\nHOST: ${u.rawAuthority}\r\n" +
                        "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\n" +
                        "SID: ${sub.sid}\r\nSEQ: $seq\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
                    s.getOutputStream().apply { write(head.toByteArray(Charsets.ISO_8859_1)); write(bytes); flush() }
                    readLine(s.getInputStream())
                }
            }.isSuccess
            if (ok) break
        }
    }

    companion object {
        private const val TAG = "DlnaHttpServer"
        private const val OK = "200 OK"
        private const val SERVER = "Android/10 UPnP/1.0 Nearbo/1.0"
        private const val AVT = "AVTransport"
        private const val RC = "RenderingControl"
        private const val CM = "ConnectionManager"
        private val SERVICES = listOf(AVT, RC, CM)
        /** How long a Play right after a new URI waits for the Seek that resumes an episode. */
        private const val HOLD_MS = 1_500L
        private const val DEFAULT_TIMEOUT_S = 1800L
        private const val SINK = "http-get:*:video/mp4:*,http-get:*:video/x-flv:*," +
            "http-get:*:application/vnd.apple.mpegurl:*,http-get:*:video/*:*,http-get:*:audio/*:*"

        /** Actions per service; an argument starting with '>' is an output. */
        private val ACTIONS: Map<String, Map<String, List<String>>> = mapOf(
            AVT to mapOf(
                "SetAVTransportURI" to listOf("InstanceID", "CurrentURI", "CurrentURIMetaData"),
                "Play" to listOf("InstanceID", "Speed"),
                "Pause" to listOf("InstanceID"),
                "Stop" to listOf("InstanceID"),
                "Seek" to listOf("InstanceID", "Unit", "Target"),
                "GetTransportInfo" to listOf("InstanceID", ">CurrentTransportState", ">CurrentTransportStatus", ">CurrentSpeed"),
                "GetPositionInfo" to listOf("InstanceID", ">Track", ">TrackDuration", ">TrackMetaData", ">TrackURI",
                    ">RelTime", ">AbsTime", ">RelCount", ">AbsCount"),
                "GetMediaInfo" to listOf("InstanceID", ">NrTracks", ">MediaDuration", ">CurrentURI", ">CurrentURIMetaData",
                    ">NextURI", ">NextURIMetaData", ">PlayMedium", ">RecordMedium", ">WriteStatus"),
                "GetDeviceCapabilities" to listOf("InstanceID", ">PlayMedia", ">RecMedia", ">RecQualityModes"),
                "GetTransportSettings" to listOf("InstanceID", ">PlayMode", ">RecQualityMode"),
                "GetCurrentTransportActions" to listOf("InstanceID", ">Actions"),
            ),
            RC to mapOf(
                "GetVolume" to listOf("InstanceID", "Channel", ">CurrentVolume"),
                "SetVolume" to listOf("InstanceID", "Channel", "DesiredVolume"),
                "GetMute" to listOf("InstanceID", "Channel", ">CurrentMute"),
                "SetMute" to listOf("InstanceID", "Channel", "DesiredMute"),
                "ListPresets" to listOf("InstanceID", ">CurrentPresetNameList"),
                "SelectPreset" to listOf("InstanceID", "PresetName"),
            ),
            CM to mapOf(
                "GetProtocolInfo" to listOf(">Source", ">Sink"),
                "GetCurrentConnectionIDs" to listOf(">ConnectionIDs"),
                "GetCurrentConnectionInfo" to listOf("ConnectionID", ">RcsID", ">AVTransportID", ">ProtocolInfo",
                    ">PeerConnectionManager", ">PeerConnectionID", ">Direction", ">Status"),
            ),
        )

        /** State variables per service: name → "dataType|allowed,values". */
        private val VARIABLES: Map<String, Map<String, String>> = mapOf(
            AVT to linkedMapOf(
                "TransportState" to "string|STOPPED,PLAYING,TRANSITIONING,PAUSED_PLAYBACK,NO_MEDIA_PRESENT",
                "TransportStatus" to "string|OK,ERROR_OCCURRED", "CurrentTransportStatus" to "string",
                "CurrentTransportState" to "string", "CurrentSpeed" to "string", "Speed" to "string",
                "Unit" to "string|REL_TIME,ABS_TIME", "Target" to "string", "Track" to "ui4", "NrTracks" to "ui4",
                "TrackDuration" to "string", "MediaDuration" to "string", "TrackMetaData" to "string",
                "TrackURI" to "string", "CurrentURI" to "string", "CurrentURIMetaData" to "string",
                "NextURI" to "string", "NextURIMetaData" to "string", "RelTime" to "string", "AbsTime" to "string",
                "RelCount" to "i4", "AbsCount" to "i4", "PlayMedium" to "string", "RecordMedium" to "string",
                "WriteStatus" to "string", "PlayMedia" to "string", "RecMedia" to "string",
                "RecQualityModes" to "string", "PlayMode" to "string|NORMAL", "RecQualityMode" to "string",
                "Actions" to "string", "LastChange" to "string", "InstanceID" to "ui4",
            ),
            RC to linkedMapOf(
                "Channel" to "string|Master", "CurrentVolume" to "ui2", "DesiredVolume" to "ui2",
                "CurrentMute" to "boolean", "DesiredMute" to "boolean", "CurrentPresetNameList" to "string",
                "PresetName" to "string|FactoryDefaults", "LastChange" to "string", "InstanceID" to "ui4",
            ),
            CM to linkedMapOf(
                "Source" to "string", "Sink" to "string", "ConnectionIDs" to "string", "ConnectionID" to "i4",
                "RcsID" to "i4", "AVTransportID" to "i4", "ProtocolInfo" to "string",
                "PeerConnectionManager" to "string", "PeerConnectionID" to "i4",
                "Direction" to "string|Input,Output", "Status" to "string|OK,ContentFormatMismatch,Unknown",
            ),
        )

        /** Milliseconds → UPnP `H:MM:SS` (hours unbounded, negatives as 0). */
        fun formatTime(ms: Long): String {
            val s = ms.coerceAtLeast(0) / 1000
            return "%d:%02d:%02d".format(Locale.US, s / 3600, s / 60 % 60, s % 60)
        }

        /** UPnP `H+:MM:SS[.F+]` → milliseconds; null when it is not a time. */
        fun parseTime(text: String): Long? {
            val m = Regex("""(\d+):([0-5]?\d):([0-5]?\d)(?:\.(\d+))?""").matchEntire(text.trim()) ?: return null
            val (h, min, s, frac) = m.destructured
            val ms = frac.take(3).padEnd(3, '0').toLong()
            return ((h.toLong() * 60 + min.toLong()) * 60 + s.toLong()) * 1000 + ms
        }

        private fun arg(body: String, name: String): String =
            Regex("""<(?:\w+:)?$name(?:\s[^>]*)?>(.*?)</(?:\w+:)?$name>""", RegexOption.DOT_MATCHES_ALL).find(body)
                ?.groupValues?.get(1)?.let(::unesc).orEmpty()

        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        private fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")
    }
}
