package com.lorrorix.receiver.host

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import hosts.UpdateHosts
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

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

    companion object {
        fun install(app: Application) {
            val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(UpdateHosts.release.cert.encoded))) }
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        }
    }
}
