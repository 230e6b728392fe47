/*
 * Persists a DebloatBackup as one JSON file in filesDir. load rebuilds it field by field with
 * defaults, skipping unusable package entries, and turns any parse failure into null. save writes
 * the whole backup to a sibling .tmp file and renames it over the target. Nothing is cached:
 * hasPending and pendingCount read the file again on every call. Changes made to a loaded backup
 * are only kept once save is called.
 */
package com.lorrorix.receiver.debloat

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 去厂商备份的落盘 —— [DebloatBackup] 的 filesDir 读写,原子写(tmp + renameTo)防半写脏档。
 * 读写即调即还, 无缓存。
 */
object DebloatBackupStore {
    private const val TAG = "NearboDebloatBackup"
    private const val FILE_NAME = "debloat-backup.json"

    fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /** 读备份。无文件 / 损坏返回 null（损坏按「没有备份」处理, 不抛）。 */
    fun load(context: Context): DebloatBackup? {
        val f = file(context)
        // A missing file and a corrupt file both come back as null.
        if (!f.exists()) return null
        return try {
            val root = JSONObject(f.readText())
            val arr = root.optJSONArray("packages") ?: JSONArray()
            val pkgs = mutableListOf<DebloatEntry>()
            for (i in 0 until arr.length()) {
                // Non-object entries and entries with an empty package name are skipped, so one
                // bad element does not discard the whole backup.
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("package", "")
                if (name.isEmpty()) continue
                // If the label is missing, it falls back to the package name. A JSON null, missing
                // or blank stateAfter becomes null.
                pkgs += DebloatEntry(
                    packageName = name,
                    label = o.optString("label", name),
                    stateBefore = o.optString("stateBefore", "enabled"),
                    stateAfter = if (o.isNull("stateAfter")) null else o.optString("stateAfter", "").ifBlank { null },
                    disabledByUs = o.optBoolean("disabledByUs", false),
                    restored = o.optBoolean("restored", false),
                    category = o.optString("category", ""),
                )
            }
            DebloatBackup(
                version = root.optInt("version", 1),
                createdAt = root.optString("createdAt", ""),
                tier = root.optString("tier", ""),
                home = if (root.isNull("home")) null else root.optString("home", "").ifBlank { null },
                disabledBefore = root.optJSONArray("disabledBefore").toStringList(),
                packages = pkgs,
                restoredAt = if (root.isNull("restoredAt")) null else root.optString("restoredAt", "").ifBlank { null },
            )
        } catch (e: Exception) {
            // Because any exception lands here, callers cannot tell corruption from absence. A
            // later save simply replaces the file.
            Log.w(TAG, "备份损坏，按没有备份处理", e)
            null
        }
    }

    /** 原子写落盘: tmp + renameTo。写盘 / 重命名失败只记日志, 不抛。 */
    fun save(context: Context, backup: DebloatBackup) {
        val f = file(context)
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val tmp = File(f.parent, "$FILE_NAME.tmp")
        val root = JSONObject().apply {
            put("version", backup.version)
            put("createdAt", backup.createdAt)
            put("tier", backup.tier)
            // Null fields are written as JSON null, which load maps back to null through isNull.
            put("home", backup.home ?: JSONObject.NULL)
            put("disabledBefore", JSONArray(backup.disabledBefore))
            put("restoredAt", backup.restoredAt ?: JSONObject.NULL)
            put("packages", JSONArray().apply {
                backup.packages.forEach { e ->
                    put(JSONObject().apply {
                        put("package", e.packageName)
                        put("label", e.label)
                        put("stateBefore", e.stateBefore)
                        put("stateAfter", e.stateAfter ?: JSONObject.NULL)
                        put("disabledByUs", e.disabledByUs)
                        put("restored", e.restored)
                        put("category", e.category)
                    })
                }
            })
        }
        runCatching {
            tmp.writeText(root.toString(2))
            // If the first rename fails, the existing file is deleted and the rename is tried once
            // more.
            if (!tmp.renameTo(f)) {
                f.delete()
                if (!tmp.renameTo(f)) {
                    // This exception only reaches the onFailure logger, so save returns normally
                    // either way.
                    throw IllegalStateException("rename $tmp -> $f failed")
                }
            }
        }.onFailure { e ->
            Log.e(TAG, "写入备份失败", e)
        }
    }

    /** 有无待撤销项 */
    fun hasPending(context: Context): Boolean = load(context)?.hasPending() ?: false

    /**
     * Returns 0 when there is no backup or it cannot be parsed.
     */
    fun pendingCount(context: Context): Int = load(context)?.pendingCount() ?: 0

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        // A missing array gives an empty list, and empty strings are dropped.
        return (0 until length()).mapNotNull { optString(it, "").takeIf(String::isNotEmpty) }
    }
}
