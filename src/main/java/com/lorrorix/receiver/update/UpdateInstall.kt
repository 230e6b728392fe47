package com.lorrorix.receiver.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import com.selbevia.protocol.update.ApkCerts
import com.selbevia.protocol.update.UpdateManifest
import com.selbevia.protocol.update.UpdatePolicy
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Verification of downloaded APKs against this app's signing certificates, and installation of
 * an update through a `PackageInstaller` session whose status goes to [UpdateInstallReceiver].
 */
object UpdateInstall {

    /** Action of the installer status broadcast. */
    const val ACTION_STATUS = "com.lorrorix.receiver.update.INSTALL_STATUS"

    /** Extra key for the target version code included in the status broadcast. */
    const val EXTRA_VERSION = "version_code"

    /** Log tag for update and install messages. */
    const val TAG = "AppUpdate"

    /** Verify [apk] against the manifest: identity, version, and signer. Null = install. */
    fun verify(context: Context, apk: File, m: UpdateManifest): String? {
        val pm = context.packageManager
        val info = archiveInfo(pm, apk) ?: return "not an apk"
        if (info.packageName != context.packageName) return "package ${info.packageName}"
        val code = versionCode(info)
        if (code != m.versionCode) return "versionCode $code"
        // installedVersionCode yields Long.MAX_VALUE when unreadable, so every update is then
        // refused as not newer.
        if (code <= installedVersionCode(context)) return "not newer"
        // Fall back to reading the APK's signing block when the framework reports no certificates.
        var candidate = certs(info)
        if (candidate.isEmpty()) {
            candidate = runCatching { ApkCerts.signerSha256(apk).toSet() }.getOrElse { emptySet() }
        }
        // The running build's own certificates.
        val installed = runCatching { certs(selfInfo(pm, context.packageName)) }.getOrElse { emptySet() }
        // Two empty sets would compare equal, so an empty side is refused before comparing.
        if (candidate.isEmpty() || installed.isEmpty()) return "no certificates"
        // Exact set equality: a candidate with one extra or one missing certificate is refused.
        if (candidate != installed) return "signer differs"
        // An empty manifest list skips this check; otherwise every candidate digest must appear in
        // it.
        if (m.signerSha256.isNotEmpty() && !m.signerSha256.containsAll(candidate)) {
            return "signer not in manifest"
        }
        return null
    }

    /**
     * Verify [apk] as the package [pkg], signed with exactly the same certificates as this app.
     * Returns null when it may be installed, otherwise the reason it may not.
     */
    fun verifySibling(context: Context, apk: File, pkg: String): String? {
        val pm = context.packageManager
        val info = archiveInfo(pm, apk) ?: return "not an apk"
        // No version check here, because this is another package, not an update of this app.
        if (info.packageName != pkg) return "package ${info.packageName}"
        var candidate = certs(info)
        if (candidate.isEmpty()) {
            candidate = runCatching { ApkCerts.signerSha256(apk).toSet() }.getOrElse { emptySet() }
        }
        val installed = runCatching { certs(selfInfo(pm, context.packageName)) }.getOrElse { emptySet() }
        if (candidate.isEmpty() || installed.isEmpty()) return "no certificates"
        if (candidate != installed) return "signer differs"
        return null
    }

    /**
     * Long.MAX_VALUE on failure makes any candidate fail the "not newer" check.
     */
    fun installedVersionCode(context: Context): Long = runCatching {
        versionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }.getOrDefault(Long.MAX_VALUE)

    /**
     * Empty on failure, which leaves the user agent as "NearboTV/ (store)".
     */
    fun installedVersionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")

    /**
     * On API 28+ the long code also carries versionCodeMajor in its high 32 bits.
     */
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun archiveInfo(pm: PackageManager, apk: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= 28) {
            pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
        }

    /** The package record of [pkg] with its signing information. */
    private fun selfInfo(pm: PackageManager, pkg: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= 28) {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        }

    /**
     * Hex SHA-256 digests of the package's signing certificates: the content signers when there
     * are several, otherwise the signing certificate history.
     */
    private fun certs(info: PackageInfo): Set<String> {
        val signatures: Array<Signature> = (if (Build.VERSION.SDK_INT >= 28) {
            val signing = info.signingInfo ?: return emptySet()
            // Signing history lists the rotated-out certificates too, so a rotated key yields
            // several digests and equality compares the whole lineage.
            if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory
        } else {
            // May be null before API 28; that becomes an empty set.
            @Suppress("DEPRECATION") info.signatures
        }) ?: emptyArray<Signature>()
        return signatures.map {
            // A fresh MessageDigest per certificate, so no digest state carries over between
            // certificates.
            UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        }.toSet()
    }

    /**
     * Stream [apk] into a fresh install session and commit it. The status is broadcast to
     * [UpdateInstallReceiver] with [versionCode]; on failure the session is abandoned.
     */
    fun commit(context: Context, apk: File, versionCode: Long) {
        val pi = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(apk.length())
        if (Build.VERSION.SDK_INT >= 26) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER)
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31+ the user prompt is always shown, even where an update could proceed
            // without one.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }

        val id = pi.createSession(params)
        val session = pi.openSession(id)
        try {
            FileInputStream(apk).use { input ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    input.copyTo(out, 64 * 1024)
                    // Flush the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
            }
            val intent = Intent(context, UpdateInstallReceiver::class.java)
                .setAction(ACTION_STATUS).putExtra(EXTRA_VERSION, versionCode)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // On API 31+ the installer adds its status extras to this intent, which needs a
                // mutable PendingIntent.
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // The session id as request code gives each session its own PendingIntent; otherwise
            // FLAG_UPDATE_CURRENT would overwrite an earlier session's version extra.
            val sender = PendingIntent.getBroadcast(context, id, intent, flags).intentSender
            session.commit(sender)
            Log.i(TAG, "installer session $id committed")
        } catch (e: Exception) {
            // Abandon so a failed write or commit leaves no open session, then rethrow for the
            // caller.
            session.abandon()
            throw e
        } finally {
            session.close()
        }
    }
}
