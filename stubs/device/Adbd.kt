// Stand-in for the TV's adb daemon (adbd on 127.0.0.1:5555), a device program (README, "Stand-ins").
// It speaks the adb wire protocol as dadb uses it: CNXN, then AUTH (it asks for the key and accepts
// the one the app offers, as a TV does once its user allows it), OPEN, OKAY, WRTE, CLSE. It serves
// `shell,v2,raw:` / `shell:` / `exec:` commands, `reboot:` and `sync:` (RECV). A small shell runs the
// command lines the app sends (`;`, `&&`, `||`, `|`, `if … then … else … fi`, redirections) over the
// programs a TV has, on a small device state of its own; packages are the app's PackageManager's.
// Every command line served is logged and kept in [commands] for tests to read.
package device

import android.app.ActivityThread
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ServerSocketChannel
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.concurrent.thread

object Adbd {
    private const val TAG = "adbd"
    private const val THREAD = "device.Adbd"
    const val PORT = 5555
    private val CNXN = id("CNXN"); private val AUTH = id("AUTH"); private val OPEN = id("OPEN")
    private val OKAY = id("OKAY"); private val WRTE = id("WRTE"); private val CLSE = id("CLSE")
    private const val TOKEN = 1; private const val SIGNATURE = 2
    private const val BANNER = "device::ro.product.name=tv;ro.product.model=TV;ro.product.device=tv;features=shell_v2,cmd\u0000"
    /** Bytes pass through the shell unchanged (a PNG on stdout too). */
    private val BYTES = Charsets.ISO_8859_1

    /** The TV's state; each app (a test's, a run's) meets a TV of its own. */
    private class Tv(val app: Application) {
        val commands: MutableList<String> = Collections.synchronizedList(ArrayList())
        /** Settings ("namespace key"), files written, app ops, the HOME set over adb. */
        val settings: MutableMap<String, String> = ConcurrentHashMap()
        val files: MutableMap<String, String> = ConcurrentHashMap()
        val appops: MutableMap<String, String> = ConcurrentHashMap()
        @Volatile var home: String? = null
        @Volatile var awake = true
    }
    @Volatile private var current: Tv? = null
    private val tv: Tv get() = ActivityThread.currentApplication().let { app -> current?.takeIf { it.app === app } ?: Tv(app).also { current = it } }

    /** The host's part in `appops set <the app> OP allow|deny`: the app then sees the op so (OP, allowed). */
    @JvmStatic var appopsSet: ((String, Boolean) -> Unit)? = null

    /** The command lines served to the app now running, oldest first. */
    @JvmStatic val commands: List<String> get() = tv.commands
    private var server: ServerSocketChannel? = null

    /** Listens on 127.0.0.1:5555; a second call does nothing. */
    @JvmStatic @Synchronized fun start() {
        if (server?.isOpen == true) return
        // Each Robolectric sandbox loads its own copy of this class: the newest takes the port over
        // (interrupting an accept closes its channel), so the app that runs now is the one served.
        Thread.getAllStackTraces().keys.filter { it.name == THREAD }.forEach { it.interrupt(); it.join(2000) }
        val channel = ServerSocketChannel.open().setOption(StandardSocketOptions.SO_REUSEADDR, true)
            .bind(InetSocketAddress("127.0.0.1", PORT))
        server = channel
        thread(name = THREAD, isDaemon = true) {
            while (true) {
                val socket = try { channel.accept().socket() } catch (e: IOException) { return@thread }
                // A command that arrives after its app has gone (its test ended) ends the connection.
                thread(name = "device.Adbd-connection", isDaemon = true) { runCatching { serve(socket) } }
            }
        }
        Log.i(TAG, "listening on 127.0.0.1:$PORT")
    }

    private fun id(s: String) = s.foldRight(0) { c, acc -> (acc shl 8) or c.code }

    private fun OutputStream.send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) = synchronized(this) {
        val b = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xff }).putInt(cmd.inv())
        write(b.put(data).array()); flush()
    }

    /** A stream the client keeps open to write to: a command reading stdin, or sync. */
    private class Live(val v2: Boolean, val command: String) { var pending = ByteArray(0) }

    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = socket.getOutputStream()
        val live = HashMap<Int, Live>()
        var next = 1
        while (true) {
            val header = ByteArray(24)
            try { input.readFully(header) } catch (e: IOException) { return@use }
            val h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val cmd = h.int; val a0 = h.int; val a1 = h.int
            val data = ByteArray(h.int).also { input.readFully(it) }
            when (cmd) {
                CNXN -> out.send(AUTH, TOKEN, 0, ByteArray(20).also { SecureRandom().nextBytes(it) })
                // No key is known yet, so a signature gets a new token and the client offers its key.
                AUTH -> if (a0 == SIGNATURE) out.send(AUTH, TOKEN, 0, ByteArray(20).also { SecureRandom().nextBytes(it) })
                    else { Log.i(TAG, "key allowed: " + String(data).trim('\u0000').substringAfter(' ')); out.send(CNXN, 0x01000000, 1 shl 20, BANNER.toByteArray()) }
                OPEN -> { val local = next++; open(out, local, a0, String(data, BYTES).trimEnd('\u0000'))?.let { live[local] = it } }
                WRTE -> { out.send(OKAY, a1, a0); live[a1]?.let { write(out, a1, a0, it, data) } }
                CLSE -> if (live.remove(a1) != null) out.send(CLSE, a1, a0)
            }
        }
    }

    private fun open(out: OutputStream, local: Int, remote: Int, dest: String): Live? {
        val service = dest.substringBefore(':')
        if (service !in setOf("shell", "shell,v2", "shell,v2,raw", "exec", "reboot", "sync")) {
            out.send(CLSE, 0, remote)
            return null
        }
        out.send(OKAY, local, remote)
        val command = if (service == "reboot") "reboot ${dest.substringAfter(':')}".trim() else dest.substringAfter(':')
        val v2 = service.startsWith("shell,v2")
        // Commands that read their stdin run on each piece the client writes: `hid -`, `cat > node`.
        if (service == "sync") return Live(false, "")
        if (Regex("(cat|hid)( -)?\\s*(>.*)?").matches(command.trim())) return Live(v2, command).also { record(command) }
        val r = run(command, "")
        if (v2) {
            out.packet(local, remote, 1, r.out); out.packet(local, remote, 2, r.err)
            out.send(WRTE, local, remote, byteArrayOf(3, 1, 0, 0, 0, r.code.toByte()))
        } else {
            (r.out + r.err).toByteArray(BYTES).asList().chunked(1 shl 16).forEach { out.send(WRTE, local, remote, it.toByteArray()) }
        }
        out.send(CLSE, local, remote)
        return null
    }

    /** A shell v2 packet: its id (1 stdout, 2 stderr, 3 exit), length and bytes. */
    private fun OutputStream.packet(local: Int, remote: Int, id: Int, text: String) {
        text.toByteArray(BYTES).asList().chunked(1 shl 16).forEach {
            val b = ByteBuffer.allocate(5 + it.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(it.size)
            send(WRTE, local, remote, b.put(it.toByteArray()).array())
        }
    }

    private fun write(out: OutputStream, local: Int, remote: Int, stream: Live, data: ByteArray) {
        if (stream.command.isEmpty()) {
            // sync: RECV <path> answers DATA, DONE (or FAIL); a request may come in several writes.
            stream.pending += data
            while (stream.pending.size >= 8) {
                val p = stream.pending
                val size = ByteBuffer.wrap(p, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (p.size < 8 + size) return
                val request = String(p, 0, 4, BYTES); val path = String(p, 8, size, BYTES)
                stream.pending = p.copyOfRange(8 + size, p.size)
                // QUIT: the client closes the stream next.
                if (request == "QUIT") return
                val file = tv.files[path]
                val reply = ByteArrayOutputStream()
                fun put(id: String, bytes: ByteArray) = reply.write(ByteBuffer.allocate(8 + bytes.size).order(ByteOrder.LITTLE_ENDIAN)
                    .put(id.toByteArray()).putInt(bytes.size).put(bytes).array())
                when {
                    request != "RECV" -> put("FAIL", "unsupported: $request".toByteArray())
                    file == null -> put("FAIL", "No such file or directory".toByteArray())
                    else -> { put("DATA", file.toByteArray(BYTES)); put("DONE", ByteArray(0)) }
                }
                Log.i(TAG, "sync: $request $path")
                out.send(WRTE, local, remote, reply.toByteArray())
            }
            return
        }
        // Shell v2 carries stdin in packets of id 0.
        val stdin = if (!stream.v2) String(data, BYTES)
            else if (data[0].toInt() == 0) String(data, 5, data.size - 5, BYTES) else return
        val r = run(stream.command, stdin, quiet = true)
        if (stream.v2) { out.packet(local, remote, 1, r.out); out.packet(local, remote, 2, r.err) }
        else if (r.out.isNotEmpty()) out.send(WRTE, local, remote, r.out.toByteArray(BYTES))
    }

    // ---- the shell ----

    private class Res(val out: String = "", val err: String = "", val code: Int = 0)
    private class Tok(val s: String, val op: Boolean)

    /** Runs a command line as the TV's shell does, logging and recording it. */
    private fun run(line: String, stdin: String, quiet: Boolean = false): Res {
        if (!quiet) record(line)
        return try { Shell(tokens(line), stdin).list(true) } catch (e: Exception) {
            Res(err = "/system/bin/sh: ${e.message}\n", code = 2)
        }
    }

    private fun record(line: String) { tv.commands += line; Log.i(TAG, "shell: $line") }

    private fun tokens(line: String): List<Tok> {
        val out = ArrayList<Tok>(); val word = StringBuilder(); var quoted = false; var i = 0
        fun end() { if (word.isNotEmpty() || quoted) out += Tok(word.toString(), false); word.clear(); quoted = false }
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\'' || c == '"' -> { val j = line.indexOf(c, i + 1).let { if (it < 0) line.length else it }
                    word.append(line, i + 1, j); quoted = true; i = j }
                c == '\\' && i + 1 < line.length -> word.append(line[++i])
                c.isWhitespace() -> end()
                c in ";&|<>" -> {
                    val fd = if (c == '>' && word.toString() == "2" && !quoted) "2".also { word.clear() } else ""
                    end()
                    val op = listOf("&&", "||", ">&1", ">>", ";", "&", "|", "<", ">").first { line.startsWith(it, i) }
                    out += Tok(fd + op, true); i += op.length - 1
                }
                else -> word.append(c)
            }
            i++
        }
        end()
        return out
    }

    /** Parses and runs at once; [run] false parses a branch that is skipped. */
    private class Shell(val t: List<Tok>, val stdin: String) {
        var i = 0
        fun word(vararg w: String) = t.getOrNull(i)?.let { !it.op && it.s in w } == true
        fun op(vararg o: String) = t.getOrNull(i)?.let { it.op && it.s in o } == true

        fun list(run: Boolean, vararg stop: String): Res {
            var out = ""; var err = ""; var code = 0
            while (i < t.size && !word(*stop)) {
                if (op(";", "&")) { i++; continue }
                var r = pipeline(run)
                out += r.out; err += r.err
                while (op("&&", "||")) {
                    val go = run && (r.code == 0) == (t[i++].s == "&&")
                    val n = pipeline(go)
                    if (go) { r = n; out += n.out; err += n.err }
                }
                code = r.code
            }
            return Res(out, err, code)
        }

        fun pipeline(run: Boolean): Res {
            var r = command(run, stdin); var err = r.err
            while (op("|")) { i++; r = command(run, r.out); err += r.err }
            return Res(r.out, err, r.code)
        }

        fun command(run: Boolean, input: String): Res {
            if (word("if")) {
                i++; val c = list(run, "then"); i++
                val a = list(run && c.code == 0, "else", "fi")
                val b = if (word("else")) { i++; list(run && c.code != 0, "fi") } else Res()
                if (!word("fi")) throw IllegalStateException("'fi' expected")
                i++
                val r = if (c.code == 0) a else b
                return Res(c.out + r.out, c.err + r.err, r.code)
            }
            val args = ArrayList<String>(); var outTo: String? = null; var errTo: String? = null; var append = false
            while (i < t.size && !op(";", "&", "&&", "||", "|")) {
                val tok = t[i++]
                when {
                    !tok.op -> args += tok.s
                    tok.s == "2>&1" -> errTo = outTo ?: "&1"
                    tok.s == "2>" -> errTo = t[i++].s
                    tok.s == ">" || tok.s == ">>" -> { outTo = t[i++].s; append = tok.s == ">>" }
                    tok.s == "<" -> i++
                }
            }
            if (!run || args.isEmpty()) return Res()
            val r = program(args, input)
            var out = r.out; var err = r.err
            if (errTo == "&1") { out += err; err = "" } else if (errTo != null) { store(errTo, err, false); err = "" }
            if (outTo != null) { store(outTo, out, append); out = "" }
            return Res(out, err, r.code)
        }
    }

    private fun store(path: String, text: String, append: Boolean) {
        if (path == "/dev/null") return
        // Device nodes take what is written as it comes; files are replaced unless appended to.
        tv.files[path] = (if (append || path.startsWith("/dev/")) tv.files[path].orEmpty() else "") + text
    }

    // ---- the TV's programs ----

    private val pm: PackageManager get() = tv.app.packageManager

    private fun program(args: List<String>, stdin: String): Res {
        val a = args.drop(1)
        return when (args[0].substringAfterLast('/')) {
            "echo" -> Res(a.joinToString(" ") + "\n")
            "id" -> Res("uid=2000(shell) gid=2000(shell) groups=2000(shell),1004(input),3003(inet) context=u:r:shell:s0\n")
            "sleep" -> Res().also { Thread.sleep(((a.firstOrNull()?.toDoubleOrNull() ?: 0.0) * 1000).toLong()) }
            "grep" -> {
                val pattern = Regex(a.last { !it.startsWith("-") })
                val lines = stdin.lines().filter { pattern.containsMatchIn(it) && it.isNotEmpty() }
                Res(if ("-q" in a) "" else lines.joinToString("") { "$it\n" }, code = if (lines.isEmpty()) 1 else 0)
            }
            "cat" -> if (a.isEmpty() || a == listOf("-")) Res(stdin) else Res(a.joinToString("") { tv.files[it] ?: "" },
                a.filter { it !in tv.files }.joinToString("") { "cat: $it: No such file or directory\n" }, if (a.all { it in tv.files }) 0 else 1)
            "rm" -> Res().also { a.filterNot { it.startsWith("-") }.forEach { tv.files.remove(it) } }
            "getprop" -> Res(ProcessBuilder(listOf("getprop") + a).start().inputStream.readBytes().toString(BYTES))
            "input" -> input(a)
            "settings" -> settings(a)
            "pm" -> pm(a)
            "cmd" -> cmd(a)
            "am" -> if (a.firstOrNull() == "force-stop" && a.size > 1) Res() else usage("am")
            "appops" -> if (a.firstOrNull() == "set" && a.size >= 4) Res().also {
                tv.appops["${a[1]} ${a[2]}"] = a[3]
                if (a[1] == tv.app.packageName) appopsSet?.invoke(a[2], a[3] == "allow")
            } else usage("appops")
            "pidof" -> pidof(a)
            "dumpsys" -> dumpsys(a)
            "screencap" -> screencap(a)
            "svc" -> if (a.firstOrNull() == "power" && a.size > 1) power(a[1]) else usage("svc")
            "reboot" -> power("reboot")
            "getevent" -> Res(GETEVENT)
            "hid" -> Res().also { stdin.lines().filter { it.isNotBlank() }.forEach { Log.i(TAG, "hid: $it") } }
            else -> Res(err = "/system/bin/sh: ${args[0]}: inaccessible or not found\n", code = 127)
        }
    }

    private fun usage(program: String) = Res(err = "$program: unknown command or wrong arguments\n", code = 1)

    private fun input(a: List<String>): Res {
        // KEYCODE_SLEEP puts the TV to sleep, KEYCODE_WAKEUP wakes it, KEYCODE_POWER toggles.
        if (a.firstOrNull() == "keyevent") a.drop(1).forEach {
            when (it.removePrefix("KEYCODE_")) { "223", "SLEEP" -> tv.awake = false; "224", "WAKEUP" -> tv.awake = true; "26", "POWER" -> tv.awake = !tv.awake }
        }
        if (a.firstOrNull() !in setOf("keyevent", "tap", "swipe", "text") || a.size < 2) return usage("input")
        Log.i(TAG, "input ${a.joinToString(" ")}")
        return Res()
    }

    private fun settings(a: List<String>): Res {
        val key = "${a.getOrNull(1)} ${a.getOrNull(2)}"
        return when {
            a.firstOrNull() == "get" && a.size == 3 -> Res((tv.settings[key] ?: "null") + "\n")
            a.firstOrNull() == "put" && a.size >= 4 -> Res().also { tv.settings[key] = a[3] }
            a.firstOrNull() == "delete" && a.size == 3 -> Res("Deleted ${if (tv.settings.remove(key) != null) 1 else 0} rows\n")
            else -> usage("settings")
        }
    }

    private fun pm(a: List<String>): Res {
        val packages = a.drop(1).filterNot { it.startsWith("-") || it == "0" }
        return when (a.firstOrNull()) {
            "list" -> {
                // -d disabled, -e enabled, -s system, -3 third-party; combined flags must all hold.
                val flags = a.filter { it.startsWith("-") }.joinToString("")
                val names = pm.getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS).filter {
                    val system = (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
                    val off = pm.getApplicationEnabledSetting(it.packageName) >= PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    ('d' !in flags || off) && ('e' !in flags || !off) && ('s' !in flags || system) && ('3' !in flags || !system)
                }.map { it.packageName }.sorted()
                Res(names.joinToString("") { "package:$it\n" })
            }
            "disable-user", "enable" -> {
                val pkg = packages.lastOrNull() ?: return usage("pm")
                val state = if (a[0] == "enable") PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                try {
                    pm.setApplicationEnabledSetting(pkg, state, 0)
                    Res("Package $pkg new state: ${if (a[0] == "enable") "enabled" else "disabled-user"}\n")
                } catch (e: IllegalArgumentException) {
                    Res(err = "Exception occurred while executing '${a[0]}':\njava.lang.IllegalArgumentException: Unknown package: $pkg\n", code = 255)
                }
            }
            else -> usage("pm")
        }
    }

    private fun cmd(a: List<String>): Res = when {
        a.take(2) == listOf("package", "set-home-activity") && a.size > 2 -> Res("Success\n").also { tv.home = a.last(); Log.i(TAG, "HOME is now ${a.last()}") }
        a.take(2) == listOf("package", "resolve-activity") -> {
            val intent = Intent(a.getOrNull(a.indexOf("-a") + 1)?.takeIf { "-a" in a })
            a.indices.filter { a[it] == "-c" }.forEach { intent.addCategory(a.getOrNull(it + 1)) }
            val found = if (intent.hasCategory(Intent.CATEGORY_HOME) && tv.home != null) tv.home
                else pm.resolveActivity(intent, 0)?.activityInfo?.let { "${it.packageName}/${it.name}" }
            Res(if (found == null) "No activity found\n" else "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n$found\n")
        }
        a.take(2) == listOf("wifi", "connect-network") && a.size >= 4 -> Res("Connection initiated \n").also { Log.i(TAG, "wifi: joining ${a[2]} (${a[3]})") }
        a.isNotEmpty() && a[0] !in setOf("package", "wifi") -> Res(err = "cmd: Can't find service: ${a[0]}\n", code = 20)
        else -> usage("cmd")
    }

    /** The HOME the device shows: the one set over adb, else what the package manager resolves. */
    private fun homeNow(): String? = tv.home ?: pm.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        ?.activityInfo?.let { "${it.packageName}/${it.name}" }

    private fun pidof(a: List<String>): Res {
        // The app itself and the HOME run; the rest are not started on this TV.
        val running = setOfNotNull(tv.app.packageName, homeNow()?.substringBefore('/'))
        val pids = a.filter { it in running }.map { (it.hashCode() and 0x7fff) + 1000 }
        return Res(if (pids.isEmpty()) "" else pids.joinToString(" ") + "\n", code = if (pids.isEmpty()) 1 else 0)
    }

    private fun dumpsys(a: List<String>): Res {
        val top = homeNow()
        return when (a.joinToString(" ")) {
            "activity activities" -> Res(top?.let { "  mResumedActivity: ActivityRecord{1 u0 $it t1}\n" }.orEmpty())
            "activity recents" -> Res("ACTIVITY MANAGER RECENT TASKS (dumpsys activity recents)\n" +
                top?.let { "  * Recent #0: Task{1 #1 type=home A=1000:${it.substringBefore('/')} U=0 visible=true}\n" }.orEmpty())
            "window" -> Res(top?.let { "  mCurrentFocus=Window{1 u0 $it}\n" }.orEmpty())
            "power" -> Res("  mWakefulness=${if (tv.awake) "Awake" else "Asleep"}\n")
            else -> Res(err = "Can't find service: ${a.firstOrNull()}\n")
        }
    }

    /** `screencap -p [file]`: a plain PNG the screen's size (nothing of the app's is drawn). */
    private fun screencap(a: List<String>): Res {
        val metrics = tv.app.resources.displayMetrics
        val png = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(metrics.widthPixels, metrics.heightPixels, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray().toString(BYTES)
        val file = a.lastOrNull { !it.startsWith("-") } ?: return Res(png)
        store(file, png, false)
        return Res()
    }

    private fun power(what: String): Res {
        Log.i(TAG, "power: $what")
        if (what == "shutdown" || what.startsWith("reboot")) tv.awake = false
        return Res()
    }

    /** The TV's input nodes: the remote's keys and an air mouse's axes and buttons. */
    private val GETEVENT = """add device 1: /dev/input/event0
  name:     "TV remote"
  events:
    KEY (0001): KEY_UP KEY_DOWN KEY_LEFT KEY_RIGHT KEY_ENTER KEY_BACK KEY_HOME KEY_POWER
add device 2: /dev/input/event1
  name:     "2.4G air mouse"
  events:
    KEY (0001): BTN_LEFT BTN_RIGHT BTN_MIDDLE
    REL (0002): REL_X REL_Y REL_HWHEEL REL_WHEEL
"""
}
