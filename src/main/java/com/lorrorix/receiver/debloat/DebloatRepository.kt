/*
 * Finds apps that can be debloated, turns off the ones picked through a shell, and turns them back
 * on later from a saved backup. detect lists installed packages, can narrow them to what the shell
 * lists, drops protected packages, lets DebloatRules.classify decide the rest, and sorts the
 * result. debloat checks each selected package again and saves the backup before it runs any
 * disable command and again after, with a state for each package. restore reads that backup and
 * turns on only entries marked disabledByUs and not yet restored. Both count a shell command as
 * successful only if its exit code is 0 and its output has no "Error" text.
 */
package com.lorrorix.receiver.debloat

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 精简引擎：候选探测、停用/还原、备份读写、白名单复核。
 *
 * 每个待停包在停用前逐包复核 [DebloatSafety.isProtected]，命中即不停用。
 */
object DebloatRepository {

    private const val BACKUP_FILE = "debloat-backup.json"
    private const val TAG = "NearboDebloatRepo"

    /**
     * 扫描可精简候选。
     *
     * shell 可用时只保留其列出的包（列表为空则不过滤），再排除安全名单内的包，
     * 其余交给 [DebloatRules.classify] 分类；结果按分类顺序、再按名称排序。
     */
    fun detect(context: Context, shell: DebloatShell?): List<DebloatCandidate> {
        val pm = context.packageManager
        // If listing packages throws, the list is empty and detect returns no candidates instead
        // of failing.
        val installed = runCatching { pm.getInstalledPackages(0) }.getOrElse { emptyList() }

        // shell 列出的包集合；命令失败时为空集（不过滤）
        val shellSet: Set<String>? = if (shell != null) {
            val result = shell.run(DebloatCommands.listPackages())
            // A failed command gives an empty set, not null, and the check below treats an empty
            // set as "do not filter".
            if (result.exitCode == 0) parsePackageLines(result.output) else emptySet()
        } else null

        // The installed list is passed in so the PackageManager fallback does not query the
        // packages a second time.
        val disabled = queryDisabled(context, shell, installed)

        // The protected set is built once and passed to every isProtected call in the loop.
        val protectedSet = DebloatSafety.protectedPackages(context)
        val candidates = ArrayList<DebloatCandidate>()

        for (info in installed) {
            val ai = info.applicationInfo ?: continue
            val packageName = info.packageName

            if (shellSet != null && shellSet.isNotEmpty() && packageName !in shellSet) {
                // shell 列表未包含的包跳过；列表为空视为无法判别，不剔除
                continue
            }

            // 命中安全名单的包不展示
            if (DebloatSafety.isProtected(context, packageName, ai, protectedSet)) {
                // describeProtection only feeds the debug log, and a null reason logs nothing.
                val p = DebloatSafety.describeProtection(context, packageName, ai, protectedSet)
                p?.let { Log.d(TAG, "保护 $packageName ($it)") }
                continue
            }

            // A label that fails to load or is blank becomes the package name, so a blank label on
            // com.foo sorts as "com.foo".
            val label = runCatching { ai.loadLabel(pm).toString() }.getOrDefault(packageName)
                .ifBlank { packageName }
            val isFramework = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            val isAppPersistent = (ai.flags and ApplicationInfo.FLAG_PERSISTENT) != 0
            // hasLauncher is true if either a normal or a leanback launch intent exists, and an
            // exception counts as false.
            val hasLauncher = runCatching {
                pm.getLaunchIntentForPackage(packageName) != null ||
                    pm.getLeanbackLaunchIntentForPackage(packageName) != null
            }.getOrDefault(false)
            val isDisabled = packageName in disabled

            // A null result from classify means the package is not a candidate and is dropped.
            val candidate = DebloatRules.classify(
                packageName,
                label,
                isFramework,
                hasLauncher,
                isAppPersistent,
                isDisabled
            ) ?: continue

            candidates.add(candidate)
        }

        // The sort uses category rank first, then the label in lowercase, so ADS "Zeta" comes
        // before TELEMETRY "alpha", and in one category "alpha" comes before "Beta".
        return candidates.sortedWith(
            compareBy<DebloatCandidate> { categoryOrder(it.category) }
                .thenBy { it.label.lowercase(Locale.getDefault()) }
        )
    }

    /**
     * The when has no else branch, so adding a DebloatCategory value stops this from compiling
     * until the value gets a rank.
     */
    private fun categoryOrder(category: DebloatCategory): Int = when (category) {
        DebloatCategory.ADS -> 0
        DebloatCategory.TELEMETRY -> 1
        DebloatCategory.STORE -> 2
        DebloatCategory.PRELOADED -> 3
        DebloatCategory.OTHER -> 4
        DebloatCategory.UPDATE -> 5
    }

    // 优先用 shell 列出已停用包；shell 不可用或失败时按 PackageManager 的启用状态判断
    fun queryDisabled(
        context: Context,
        shell: DebloatShell?,
        installed: List<PackageInfo> =
            runCatching { context.packageManager.getInstalledPackages(0) }.getOrElse { emptyList() }
    ): Set<String> {
        // A non-zero exit code skips the shell result and falls through to the PackageManager
        // check.
        if (shell != null) {
            val result = shell.run(DebloatCommands.listPackages(disabled = true))
            if (result.exitCode == 0) {
                return parsePackageLines(result.output)
            }
        }
        val pm = context.packageManager
        // The fallback can only report packages in the given installed list.
        return installed
            .filter { pkg -> isUserDisabled(pm, pkg.packageName) }
            .map { it.packageName }
            .toSet()
    }

    private fun isUserDisabled(pm: PackageManager, pkg: String): Boolean {
        return try {
            // Only the three disabled states count. Default and enabled states do not, and a
            // lookup that throws, for example for an unknown package, gives false.
            when (pm.getApplicationEnabledSetting(pkg)) {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    // 每行形如 "package:com.foo" 或 "package:/path/base.apk=com.foo"，取最后一个 "=" 之后的包名
    private fun parsePackageLines(text: String): Set<String> {
        val out = HashSet<String>()
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("package:")) {
                // "package:/data/app/x/base.apk=com.foo" becomes "/data/app/x/base.apk=com.foo"
                // and then "com.foo". A line with no "=" keeps the whole rest, and lines without
                // the prefix are ignored.
                val pkg = trimmed.substringAfter("package:").substringAfterLast("=").trim()
                if (pkg.isNotEmpty()) out.add(pkg)
            }
        }
        return out
    }

    /**
     * 执行精简：逐包复核后停用所选候选。
     *
     * 停用前先把备份（含 state-before）落盘，停用后逐包记录 state-after 并再次落盘。
     */
    fun debloat(
        context: Context,
        shell: DebloatShell,
        selected: List<DebloatCandidate>,
        onProgress: (Int, Int, String) -> Unit = { _, _, _ -> }
    ): DebloatResult {
        val pm = context.packageManager
        val protectedSet = DebloatSafety.protectedPackages(context)
        // Already-disabled packages are read before anything changes, and selected packages found
        // here are skipped below.
        val disabledBefore = queryDisabled(context, shell)

        val nowIso = isoNow()

        // 读取或初始化备份
        val existing = DebloatBackupStore.load(context)
        // A new batch starts only when there is no backup or the last one was fully restored.
        // Otherwise the open batch is reused, so one restore covers every package disabled across
        // repeated runs, and disabledBefore keeps the state from the first run.
        val backup = if (existing == null || existing.restoredAt != null) {
            // 全新开始一个批次
            DebloatBackup(
                createdAt = nowIso,
                tier = tierName(shell.tier),
                home = currentHome(context, shell),
                disabledBefore = disabledBefore.sorted()
            )
        } else {
            // 沿用尚未还原的备份
            existing
        }
        // 用 mutableMap 便于按包查 entry
        val entriesByName = backup.packages.associateBy { it.packageName }.toMutableMap()

        // failed is a LinkedHashMap, so the reported failures keep the order of selection and then
        // of disabling.
        val toDisable = ArrayList<DebloatCandidate>()
        val disabledPackages = ArrayList<String>()
        val failed = LinkedHashMap<String, String>()
        val skipped = ArrayList<String>()

        // 逐包复核：非法包名、找不到、命中安全名单记为失败；已停用或已由本工具停用的跳过
        for (candidate in selected) {
            val pkg = candidate.packageName
            // The name is checked before it can reach a shell command.
            if (!DebloatCommands.isSafePackageName(pkg)) {
                failed[pkg] = "非法包名"
                continue
            }
            // getApplicationInfo throws for a package that is not installed, and runCatching turns
            // that into null.
            val appInfo = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
            if (appInfo == null) {
                failed[pkg] = "找不到套件"
                continue
            }
            // 白名单复核：命中即不停用
            if (DebloatSafety.isProtected(context, pkg, appInfo, protectedSet)) {
                failed[pkg] = "命中安全名单"
                continue
            }
            // 已被停用则不动
            if (pkg in disabledBefore) {
                skipped.add(pkg)
                continue
            }

            // In a reused batch a package may already have an entry, which is reset instead of
            // added a second time.
            val existingEntry = entriesByName[pkg]
            when {
                existingEntry != null && existingEntry.disabledByUs && !existingEntry.restored &&
                    pkg in disabledBefore -> {
                    // 此前已由本工具停用且尚未还原：跳过
                    skipped.add(pkg)
                }
                else -> {
                    // 新条目记录 state-before=enabled；旧条目重置为待停用状态
                    if (existingEntry == null) {
                        // A new entry is marked "enabled" because packages that were already
                        // disabled were skipped above.
                        val e = DebloatEntry(
                            packageName = pkg,
                            label = candidate.label,
                            stateBefore = "enabled",
                            category = candidate.category.name
                        )
                        // The entry goes into both backup.packages and the map, so the disable
                        // loop can find it by name.
                        backup.packages.add(e)
                        entriesByName[pkg] = e
                    } else {
                        existingEntry.stateBefore = "enabled"
                        existingEntry.stateAfter = null
                        existingEntry.disabledByUs = false
                        existingEntry.restored = false
                    }
                    toDisable.add(candidate)
                }
            }
        }
        // 备份先落盘
        DebloatBackupStore.save(context, backup)

        // 逐包停用
        var idx = 0
        // Commands run one after another, and the backup saved just before this loop already holds
        // every entry.
        for (candidate in toDisable) {
            val pkg = candidate.packageName
            // Progress is reported before each command with the number done so far, and a final
            // call follows the loop.
            onProgress(idx, toDisable.size, pkg)
            // For a package such as com.foo.errorlog, the name is removed from the output first so
            // the name alone does not count as an "Error".
            val result = shell.run(DebloatCommands.disable(pkg))
            // A zero exit code alone is not success. Any "Error" text in the output outside the
            // echoed package name, in any case, also counts as a failure.
            val ok = result.exitCode == 0 &&
                !result.allOutput.replace(pkg, "").contains("Error", ignoreCase = true)
            val entry = entriesByName[pkg]
            if (ok) {
                disabledPackages.add(pkg)
                // Only a successful disable sets disabledByUs, and that flag is what restore
                // selects on.
                entry?.stateAfter = "disabled-user"
                entry?.disabledByUs = true
                entry?.restored = false
            } else {
                // The error is the trimmed output, or "exit=1" style text when the output is
                // blank. The entry keeps disabledByUs false, so restore does not pick it up.
                val err = result.allOutput.trim().ifBlank { "exit=${result.exitCode}" }
                failed[pkg] = err
                entry?.stateAfter = "failed"
            }
            idx++
        }
        // The last call reports (size, size, "") to signal the end.
        onProgress(idx, toDisable.size, "")

        // 再次落盘（含 state-after 与 disabled-by-us）
        DebloatBackupStore.save(context, backup)

        Log.i(TAG, "精简完成: disabled=${disabledPackages.size} failed=${failed.size} skipped=${skipped.size}")
        return DebloatResult(disabledPackages, failed, skipped)
    }

    /**
     * 还原：仅重新启用由本工具停用且尚未还原的包；其它一律保留不动。
     */
    fun restore(
        context: Context,
        shell: DebloatShell,
        onProgress: (Int, Int, String) -> Unit = { _, _, _ -> }
    ): RestoreResult {
        // Without a backup, nothing is run or saved and all three lists are empty.
        val backup = DebloatBackupStore.load(context)
            ?: return RestoreResult(emptyList(), emptyMap(), emptyList())

        val restored = ArrayList<String>()
        val failed = LinkedHashMap<String, String>()
        val untouched = ArrayList<String>()

        // Entries that failed, were skipped, or were already restored are left alone.
        val targets = backup.packages.filter { it.disabledByUs && !it.restored }

        for ((idx, entry) in targets.withIndex()) {
            onProgress(idx, targets.size, entry.packageName)
            // The saved name is checked again before it is used in a shell command.
            if (!DebloatCommands.isSafePackageName(entry.packageName)) {
                failed[entry.packageName] = "非法包名"
                continue
            }
            // 停用前本就不是 enabled 的包不启用，只标记为已还原
            if (entry.stateBefore != "enabled") {
                // Such entries are marked restored without any shell command, so a later restore
                // does not select them again.
                entry.restored = true
                untouched.add(entry.packageName)
                continue
            }
            val result = shell.run(DebloatCommands.enable(entry.packageName))
            // Success uses the same rule as disabling: exit code 0 and no "Error" outside the
            // package name.
            val ok = result.exitCode == 0 &&
                !result.allOutput.replace(entry.packageName, "").contains("Error", ignoreCase = true)
            if (ok) {
                entry.restored = true
                restored.add(entry.packageName)
            } else {
                val err = result.allOutput.trim().ifBlank { "exit=${result.exitCode}" }
                // A failed entry keeps restored false, so the next restore tries it again.
                failed[entry.packageName] = err
            }
        }
        onProgress(targets.size, targets.size, "")

        // 全部成功才记录 restoredAt，有失败时保留备份以便重试
        if (failed.isEmpty()) {
            // With restoredAt set, the next debloat call starts a new batch instead of adding to
            // this one.
            backup.restoredAt = isoNow()
        }
        // The backup is saved even after failures, so the restored flags already set are kept.
        DebloatBackupStore.save(context, backup)

        Log.i(TAG, "还原完成: enabled=${restored.size} failed=${failed.size} untouched=${untouched.size}")
        return RestoreResult(restored, failed, untouched)
    }

    /** 当前默认桌面 component（flattenToShortString 形式），取不到时返回 null。 */
    fun currentHome(context: Context, shell: DebloatShell?): String? {
        // 优先用 shell 解析：取输出中最后一行形如 pkg/Cls 的组件名
        if (shell != null) {
            val result = shell.run(DebloatCommands.resolveHome())
            if (result.exitCode == 0) {
                // A line such as "com.foo/.Main" matches the pattern, while lines with spaces or
                // other text do not. The last matching line wins.
                val pkgComp = result.allOutput.lineSequence()
                    .map { it.trim() }
                    .lastOrNull { Regex("^[A-Za-z0-9_.]+/[A-Za-z0-9_.\$]+$").matches(it) }
                if (pkgComp != null) return pkgComp
            }
        }
        // 兜底：PackageManager 解析 HOME
        return runCatching {
            // This fallback resolves the HOME intent with flags 0, and any exception gives null.
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
            val resolve = context.packageManager.resolveActivity(intent, 0)
            resolve?.activityInfo?.let {
                // flattenToShortString shortens a class in the same package, so com.foo with
                // com.foo.Main becomes "com.foo/.Main".
                ComponentName(it.packageName, it.name).flattenToShortString()
            }
        }.getOrNull()
    }

    /**
     * This lowercase name is what a new batch stores as its tier.
     */
    fun tierName(t: PermissionTier): String = when (t) {
        PermissionTier.ROOT -> "root"
        PermissionTier.ADB -> "adb"
        PermissionTier.NONE -> "none"
    }

    /**
     * A new formatter is made on each call. Locale.US keeps the digits ASCII, and the Z pattern
     * writes the offset as "+0800" with no colon.
     */
    private fun isoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date())
}
