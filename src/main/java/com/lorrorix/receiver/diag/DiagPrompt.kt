package com.lorrorix.receiver.diag

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.lorrorix.receiver.NearboTvDialog
import com.lorrorix.receiver.R
import com.lorrorix.receiver.SessionArbiter

/**
 * 크래시/비정상 재부팅 뒤에 띄우는 사후 질문 ("문제 보고할까요?").
 *
 * 아직 묻지 않은 사건이 있을 때만, 잠시 기다린 뒤 화면에 포커스가 있고
 * [SessionArbiter] 에 소유자가 없을 때 한 번 띄운다. 자동전송이 켜져 있거나
 * 사용자가 "다시 묻지 않기"를 고른 경우엔 뜨지 않는다.
 */
object DiagPrompt {

    private const val DELAY_MS = 2_500L
    private var shownIn: Activity? = null

    fun maybeShow(activity: Activity) {
        DiagState.install(activity)
        // 질문 끔/자동전송/남은 사건 여부는 pendingPrompt 가 함께 판정한다.
        if (DiagState.pendingPrompt(activity) == null) return
        // The 2.5 s wait means everything is re-checked in show(), since focus, session owner or
        // settings may change in the meantime.
        Handler(Looper.getMainLooper()).postDelayed(
            { show(activity) },
            DELAY_MS
        )
    }

    private fun show(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (!activity.hasWindowFocus()) return  // 사용자가 실제로 보고 있는 화면에서만 묻는다
        // Stops a second dialog on the same activity while one is still open; the dismiss listener
        // clears it.
        if (shownIn === activity) return
        // 세션 소유자가 있으면(사용 중) 띄우지 않는다.
        if (SessionArbiter.get(activity).owner != null) return
        // Read again because auto send, "never ask" or another prompt may have handled the event
        // during the delay.
        val reason = DiagState.pendingPrompt(activity) ?: return
        shownIn = activity
        // Marked before the dialog shows, so closing it by any button, back or dismissal counts as
        // asked.
        DiagState.markPrompted(activity)  // 어떤 경로로 닫히든 이 한 건에 1회만

        val title = activity.getString(
            if (reason == DiagState.REASON_CRASH) R.string.diag_prompt_crash
            else R.string.diag_prompt_reboot
        )
        val dialog = NearboTvDialog.Builder(activity)
            .setTitle(title)
            .setMessage(activity.getString(R.string.diag_prompt_message))
            .setPositiveButton(activity.getString(R.string.diag_prompt_review)) { _ ->
                DiagnosticsActivity.open(activity, reason)
                false
            }
            .setNegativeButton(activity.getString(R.string.diag_prompt_no))
            .setNeutralButton(activity.getString(R.string.diag_prompt_never)) { _ ->
                DiagState.markPrompted(activity, never = true)
                false
            }
            .create()
        dialog.setOnDismissListener {
            // Only clears its own mark, so an entry set for another activity is kept.
            if (shownIn === activity) shownIn = null
        }
        dialog.show()
    }
}
