/*
 * Summary of a restore run; ok is true only when no package failed.
 */
package com.lorrorix.receiver.debloat

/** 一键恢复的汇总结果。 */
data class RestoreResult(
    val enabled: List<String>,        // 成功重新启用的包
    val failed: Map<String, String>,  // 恢复失败：包 -> 原因
    val untouched: List<String>,
) {
    val ok: Boolean get() = failed.isEmpty()
}
