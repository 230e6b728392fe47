/*
 * Logs a warning naming the DACP command when the callback receives false; true is ignored.
 */
package com.lorrorix.receiver

import android.util.Log

/**
 * DACP 结果日志：失败时说明 UI 状态已回滚。
 */
internal class DacpResultLogger(private val dacp: String) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok) {
            Log.w("CastService", "DACP $dacp failed — UI state reverted")
        }
    }
}
