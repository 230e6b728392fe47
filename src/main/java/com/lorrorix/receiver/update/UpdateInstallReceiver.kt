package com.lorrorix.receiver.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

import com.lorrorix.receiver.NearboTvToast
import com.lorrorix.receiver.R

/**
 * Receives the [UpdateInstall] session's result.
 *
 * Three outcomes:
 *
 * 1. `STATUS_SUCCESS` — nothing to do.
 *
 * 2. `STATUS_PENDING_USER_ACTION` — the system wants the user to confirm.
 *    Its confirmation screen is launched; if it cannot be opened, the user
 *    is told.
 *
 * 3. Anything else — a refusal. It is reported only when the installed
 *    `versionCode` is below the offered one; otherwise it is moot.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to STATUS_FAILURE, so it is handled as a refusal rather than
        // as success.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i("AppUpdate", "installer status $status $message")

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Without a confirmation intent there is nothing to launch, and nothing is shown.
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // A receiver's context is not an activity, so starting one from it needs a new task.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(confirm)
            } catch (e: Exception) {
                Log.w("AppUpdate", "confirmation could not be opened", e)
                NearboTvToast.show(context, context.getString(R.string.update_installer_missing), true)
            }
            return
        }
        if (status == PackageInstaller.STATUS_SUCCESS) return

        val installedVersionCode = UpdateInstall.installedVersionCode(context)
        // A missing extra defaults to Long.MAX_VALUE, so the installed version counts as older and
        // the refusal is reported.
        val latestVersionCode = intent.getLongExtra("version_code", Long.MAX_VALUE)
        if (installedVersionCode >= latestVersionCode) return

        // An aborted session gets its own message without the status text.
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            NearboTvToast.show(context, context.getString(R.string.update_cancelled))
        } else {
            NearboTvToast.show(
                context,
                context.getString(
                    R.string.update_not_installed,
                    message ?: status.toString(),
                ),
                true,
            )
        }
    }
}
