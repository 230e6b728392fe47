package hosts

import android.util.Log
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import jdk.security.jarsigner.JarSigner
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Stand-in for the app's own servers on the internet (README, "Stand-ins"): the update manifest
 * and APK download (vendor.example), the browser manifest and APK (downloads.example) and the
 * diagnostics upload (reports.example), on 127.0.0.1:8472. The app reaches it through the
 * settings `debug.nearbo.update_url`, `debug.nearbo.browser_url` and `debug.nearbo.diag_url`.
 *
 * - `GET /updates/<package>/<versionCode>.json`, `GET /updates/browser-<flavor>.json` (the
 *   browser, version 1): a manifest for an APK built on the spot (Debian's aapt packs a manifest
 *   naming that package and version) and signed with the run's release key. Query `signer=other`
 *   signs it with another key instead; `corrupt=1` makes the download arrive with one byte changed.
 * - `GET /apk/<package>/<versionCode>.apk`: that APK.
 * - `POST /api/diag/v1/report`: takes a report zip holding report.txt and answers `{"id": …}`, an id
 *   made from the SHA-256 of what arrived; the zips are kept in [reports].
 */
object UpdateHosts {
    private const val TAG = "UpdateHosts"
    const val PORT = 8472
    private const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

    /**
     * The vendor's release key, made for the run: the installed app carries its certificate (the
     * start host and the tests record it as the installer would), and the APKs here are signed
     * with it.
     */
    val release by lazy { Signer("Nearbo release") }
    private val other by lazy { Signer("Someone else") }

    /** The report zips received, oldest first. */
    val reports = CopyOnWriteArrayList<ByteArray>()
    private val apks = ConcurrentHashMap<String, ByteArray>()
    private var server: HttpServer? = null

    @JvmStatic @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
            createContext("/updates/") { answer(it) { manifest(it) } }
            createContext("/apk/") { answer(it) { apk(it) } }
            createContext("/api/diag/v1/report") { answer(it) { report(it) } }
            executor = Executors.newCachedThreadPool { r -> Thread(r, TAG).apply { isDaemon = true } }
            start()
        }
        Log.i(TAG, "listening on 127.0.0.1:$PORT")
    }

    private fun manifest(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val m = Regex("/updates/(?:browser-\\w+|([\\w.]+)/(\\d+))\\.json").matchEntire(ex.requestURI.path)
            ?: return notFound()
        val pkg = m.groupValues[1].ifEmpty { "com.selbevia.browser" }
        val code = m.groupValues[2].ifEmpty { "1" }.toLong()
        // Everything but the app's cache-buster goes on to the APK's address.
        val knobs = query(ex).filterKeys { it != "t" }
        val signer = if (knobs["signer"] == "other") other else release
        val apk = built(pkg, code, signer)
        val url = "http://127.0.0.1:$PORT/apk/$pkg/$code.apk" +
            if (knobs.isEmpty()) "" else knobs.entries.joinToString("&", "?") { "${it.key}=${it.value}" }
        val json = """{"schema":1,"package":"$pkg","versionCode":$code,"versionName":"r$code","minSdk":21,""" +
            """"url":"$url","size":${apk.size},"sha256":"${hex(sha256(apk))}",""" +
            """"signerSha256":["${hex(sha256(signer.cert.encoded))}"],""" +
            """"notes":{"zh-Hans":"$pkg r$code","en":"$pkg r$code"}}"""
        Log.i(TAG, "manifest $pkg $code ${apk.size} bytes ${signer.name}")
        return Triple(200, "application/json", json.toByteArray())
    }

    private fun apk(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val m = Regex("/apk/([\\w.]+)/(\\d+)\\.apk").matchEntire(ex.requestURI.path) ?: return notFound()
        val knobs = query(ex)
        val apk = built(m.groupValues[1], m.groupValues[2].toLong(), if (knobs["signer"] == "other") other else release)
        // A mirror that damaged the file in transit: same size, other bytes.
        val body = if (knobs["corrupt"] == "1") apk.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 1).toByte() } else apk
        Log.i(TAG, "apk ${m.groupValues[1]} ${m.groupValues[2]} ${body.size} bytes")
        return Triple(200, "application/vnd.android.package-archive", body)
    }

    private fun report(ex: HttpExchange): Triple<Int, String, ByteArray> {
        if (ex.requestMethod != "POST") return Triple(405, "text/plain", "POST only".toByteArray())
        val body = ex.requestBody.readBytes()
        val names = runCatching {
            ZipInputStream(body.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        }.getOrDefault(emptyList())
        if ("report.txt" !in names) return Triple(400, "application/json", """{"error":"not a report"}""".toByteArray())
        reports += body
        val id = "R-" + hex(sha256(body)).take(12)
        Log.i(TAG, "report $id ${body.size} bytes $names reason=${ex.requestHeaders.getFirst("X-Nearbo-Reason")}")
        return Triple(200, "application/json", """{"id":"$id"}""".toByteArray())
    }

    /** The APK for [pkg] at [code] signed by [signer], built once so the manifest and the download agree. */
    private fun built(pkg: String, code: Long, signer: Signer): ByteArray = apks.computeIfAbsent("$pkg/$code/${signer.name}") {
        val dir = Files.createTempDirectory("apk").toFile()
        try {
            val manifest = File(dir, "AndroidManifest.xml")
            manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" """ +
                """android:versionCode="$code" android:versionName="r$code"><application/></manifest>""")
            val unsigned = File(dir, "unsigned.apk")
            val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", FRAMEWORK, "-F", unsigned.path)
                .redirectErrorStream(true).start()
            val out = aapt.inputStream.readBytes()
            check(aapt.waitFor() == 0) { "aapt: " + String(out) }
            ByteArrayOutputStream().also { signer.sign(unsigned, it) }.toByteArray()
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun answer(ex: HttpExchange, handle: (HttpExchange) -> Triple<Int, String, ByteArray>) {
        val (code, type, body) = runCatching { handle(ex) }
            .getOrElse { Log.w(TAG, "failed", it); Triple(500, "text/plain", "$it".toByteArray()) }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun notFound() = Triple(404, "text/plain", "not found".toByteArray())

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** A signing key and its self-signed certificate; signs APKs the v1 (JAR) way. */
    class Signer(val name: String) {
        private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val cert: X509Certificate = run {
            val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val now = System.currentTimeMillis()
            val tbs = V1TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(BigInteger(63, SecureRandom())))
                setIssuer(X500Name("CN=$name"))
                setSubject(X500Name("CN=$name"))
                setStartDate(Time(Date(now - 86_400_000L)))
                setEndDate(Time(Date(now + 365 * 86_400_000L)))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
                setSignature(alg)
            }.generateTBSCertificate()
            val sig = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(tbs.encoded); sign() }
            CertificateFactory.getInstance("X.509")
                .generateCertificate(DERSequence(arrayOf(tbs, alg, DERBitString(sig))).encoded.inputStream()) as X509Certificate
        }

        fun sign(apk: File, out: ByteArrayOutputStream) = ZipFile(apk).use { zip ->
            JarSigner.Builder(keys.private, CertificateFactory.getInstance("X.509").generateCertPath(listOf(cert)))
                .signerName("CERT").build().sign(zip, out)
        }
    }
}
