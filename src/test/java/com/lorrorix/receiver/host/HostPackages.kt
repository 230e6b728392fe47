package com.lorrorix.receiver.host

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import hosts.UpdateHosts
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Android's package manager reads an APK's signers while it parses the archive. Under Robolectric
 * the framework's JAR verifier has no native zip, so the whole parse fails once certificates are
 * asked for; the host parses without them, as a platform that reports none does, and the app then
 * reads the signers itself (ApkCerts). [install] records the installed app's signing certificate
 * as the installer does: the run's release key, the one the stand-in update server signs with.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackages : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, flags and (PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES).inv())

    /**
     * The installer's part in a session: the APK written to it, once committed, is installed into the
     * package manager and the status goes to the app's receiver, STATUS_SUCCESS or why it failed.
     */
    @Implements(PackageInstaller.Session::class)
    class Session : ShadowPackageInstaller.ShadowSession() {
        private val apk = ByteArrayOutputStream()

        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
            val open = super.openWrite(name, offsetBytes, lengthBytes)
            return object : FilterOutputStream(apk) { override fun close() = open.close() }
        }

        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            val app = RuntimeEnvironment.getApplication()
            val file = File.createTempFile("session", ".apk").apply { deleteOnExit(); writeBytes(apk.toByteArray()) }
            val info = app.packageManager.getPackageArchiveInfo(file.path, 0)?.apply { applicationInfo?.sourceDir = file.path }
            val status = Intent()
            if (info == null) status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_PARSE_FAILED_NOT_APK")
            else status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName).also { shadowOf(app.packageManager).installPackage(info) }
            statusReceiver.sendIntent(app, 0, status, null, null)
        }
    }

    companion object {
        fun install(app: Application) {
            val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(UpdateHosts.release.cert.encoded))) }
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        }
    }
}
