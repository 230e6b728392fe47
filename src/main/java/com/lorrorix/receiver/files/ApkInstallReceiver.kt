package com.lorrorix.receiver.files

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.R

/**
 * Receives the result of the install session that [FileOpen.commit] starts for an APK file.
 * The system's confirmation screen is opened when it asks for one; success and failure are told
 * with the app's label, which the session's intent carries as `label`.
 */
class ApkInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as a failure, never as success.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val label = intent.getStringExtra("label").orEmpty()
        Log.i("NearboFiles", "installer status $status $message for $label")
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver's context is not an activity, so starting one from it needs a new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(confirm)
                } catch (e: Exception) {
                    Log.w("NearboFiles", "confirmation could not be opened", e)
                    NearboTvToast.error(context, context.getString(R.string.files_apk_failed, label))
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                NearboTvToast.show(context, context.getString(R.string.files_apk_done, label))
            else -> NearboTvToast.error(context, context.getString(R.string.files_apk_failed, label))
        }
    }
}
