package com.lorrorix.receiver.debloat

/**
 * 去厂商操作的备份。
 *
 * 记录「我们自己禁用了哪些包 / 各自初始什么状态」，撤销时按记录恢复。
 * [packages] 是全量候选视图（含未变更项），`disabledByUs=true && restored=false`
 * 的子集才是撤销队列；`disabledBefore` 是应用前已禁用包的快照。
 */
data class DebloatBackup(
    val version: Int = 1,
    val createdAt: String,
    /** 拿到的权限层级 */
    val tier: String,
    /** 当前 home launcher（可为空） */
    val home: String?,
    /** 应用前已 disabled 的包快照: 撤销时不动这些 */
    val disabledBefore: List<String>,
    val packages: MutableList<DebloatEntry> = mutableListOf(),
    var restoredAt: String? = null,
) {
    /** 待撤销队列: 我们禁、未恢复 */
    fun pending(): List<DebloatEntry> = packages.filter { it.disabledByUs && !it.restored }

    /**
     * Refilters packages on every call.
     */
    fun pendingCount(): Int = pending().size

    /**
     * Also refilters the full list on each call.
     */
    fun hasPending(): Boolean = pending().isNotEmpty()
}
