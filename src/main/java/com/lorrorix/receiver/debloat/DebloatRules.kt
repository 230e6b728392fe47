/*
 * Decides whether an installed package is a debloat candidate and, if so, its category, reason and
 * whether it is pre-selected. classify first looks up the lowercased package name in a fixed
 * exact-name table, which applies to any package. Only when that misses and the package is a
 * system package does it try the name patterns in a fixed order. It returns null when nothing
 * matches. Each hit becomes a DebloatCandidate that carries the caller's package facts unchanged
 * alongside the chosen classification.
 */
package com.lorrorix.receiver.debloat

/**
 * Curated rules for common Android TV OEM preloads.
 *
 * A generic name rule catches obvious ads/update engines,
 * but firmware-specific packages are classified by exact package name.
 */
object DebloatRules {
    /**
     * One table entry: the category to file the package under, whether it is pre-selected as a
     * suggestion, and the reason for the classification. In the table, the entries with suggested
     * false are exactly those with reason OTA or UNKNOWN.
     */
    private data class Rule(val category: DebloatCategory, val suggested: Boolean, val reason: DebloatReason)

    /**
     * Exact-name table consulted before any pattern. A hit wins even for non-system packages, and
     * even where a pattern would give another category. Keys must be lowercase because lookup uses
     * the lowercased name, so a key containing capitals could never match.
     */
    private val EXPLICIT = mapOf(
        "com.google.android.tvrecommendations" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.google.android.leanbacklauncher.recommendations" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.mitv.tvhome.atv" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.mitv.tvhome.michannel" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.mitv.tvhome.mitvplus" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.xm.webcontent" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.xiaomi.floatingframe" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.miui.tv.analytics" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.xiaomi.statistic" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.google.android.feedback" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.google.android.partnersetup" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.amazon.client.metrics" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.amazon.client.metrics.api" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.amazon.ceviche" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.apkpure.aegon" to Rule(DebloatCategory.STORE, true, DebloatReason.KNOWN),
        "com.mjapk.store" to Rule(DebloatCategory.STORE, true, DebloatReason.KNOWN),
        "com.dangbeimarket" to Rule(DebloatCategory.STORE, true, DebloatReason.KNOWN),
        "com.softwinner.dragonbox" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.softwinner.agingdragonbox" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.android.app.cus.aging" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.example.a" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),

        "com.xiaomi.mitv.tvmanager" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.mitv.smartshare" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.mitv.milinkservice" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.amazon.alexa" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.mimusic2" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.google.android.play.games" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.google.android.apps.tachyon" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "fusion.android.tv.demo" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.duokan.videodaily" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.xiaomi.mitv.tvpush.tvpushservice" to Rule(DebloatCategory.ADS, true, DebloatReason.KNOWN),
        "com.mitv.cloudcontrol" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.miui.analytics" to Rule(DebloatCategory.TELEMETRY, true, DebloatReason.KNOWN),
        "com.mitv.shoplugin" to Rule(DebloatCategory.STORE, true, DebloatReason.KNOWN),
        "com.xiaomi.mitv.shop" to Rule(DebloatCategory.STORE, true, DebloatReason.KNOWN),
        "com.xiaomi.mibox.gamecenter" to Rule(DebloatCategory.STORE, true, DebloatReason.KNOWN),
        "com.xiaomi.gamecenter.sdk.service.mibox" to Rule(DebloatCategory.STORE, true, DebloatReason.KNOWN),

        "com.mipay.wallet.tv" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.mitv.handbook" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.mitv.calendar" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.tweather" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.smarthome.tv" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.mico.mqtt.service.application.tv" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.mitv.alarmcenter" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.miplay" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.duokan.airkan.tvbox" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.wfdsinkhelperservice" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.mitv.karaoke.service" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.mitv.mivideoplayer" to Rule(DebloatCategory.PRELOADED, true, DebloatReason.KNOWN),
        "com.xiaomi.mitv.upgrade" to Rule(DebloatCategory.UPDATE, false, DebloatReason.OTA),
        "com.android.printservice.recommendation" to Rule(DebloatCategory.OTHER, false, DebloatReason.UNKNOWN),
        "com.abupdate.fota_demo_iot" to Rule(DebloatCategory.UPDATE, false, DebloatReason.OTA),
        "com.softwinner.update" to Rule(DebloatCategory.UPDATE, false, DebloatReason.OTA),
        "com.xiaomi.mitv.updateservice" to Rule(DebloatCategory.UPDATE, false, DebloatReason.OTA),
        "android.rockchip.update.service" to Rule(DebloatCategory.UPDATE, false, DebloatReason.OTA),
    )

    /**
     * Patterns are tested against the lowercased name as partial matches. ADS, STORE, UPDATE and
     * PRELOAD only match a whole dot-separated segment. For example, 'com.vendor.ads.service'
     * matches ADS, but 'com.vendor.loads' does not, because 'ads' there is not preceded by a dot
     * or the start.
     */
    private val ADS = Regex("(^|\\.)(ad|ads|advert|advertising|adservice|promo|promotion|recommend|recommendation|recommendations|splash|banner)(\\.|$)")
    /**
     * Unlike the other patterns, TELEMETRY has no segment anchors, so any substring counts:
     * 'com.vendor.appmetricsagent' matches through 'metrics'.
     */
    private val TELEMETRY = Regex("(analytics|telemetry|statistic|statistics|metrics|feedback|tracking|tracker|diagnostic|bugreport|logupload|ceviche|umeng|bugly|appsflyer|sensorsdata)")
    private val STORE = Regex("(^|\\.)(store|market|appstore|appmarket|apkpure|apkmirror)(\\.|$)")
    /**
     * Tried first in classify, so a name such as 'com.vendor.ads.update' is filed as UPDATE with
     * suggested false rather than as ADS.
     */
    private val UPDATE = Regex("(^|\\.)(ota|fota|update|updater|updates|upgrade|firmware)(\\.|$)")
    private val PRELOAD = Regex("(^|\\.)(autoinstalls|demo|factory|aging|producttest)(\\.|$)")

    /**
     * Apart from system, which gates the pattern rules, the flags passed in play no part in
     * choosing a category. They are copied into the candidate as given.
     */
    fun classify(
        packageName: String,
        label: String,
        system: Boolean,
        hasLauncherIcon: Boolean,
        persistent: Boolean,
        alreadyDisabled: Boolean,
    ): DebloatCandidate? {
        // Lowercasing makes table and pattern matching case-insensitive, while the candidate keeps
        // the caller's original spelling of packageName.
        val lower = packageName.lowercase()
        EXPLICIT[lower]?.let {
            return DebloatCandidate(packageName, label, system, hasLauncherIcon, persistent, alreadyDisabled, it.category, it.suggested, it.reason)
        }
        // Name rules only apply to system packages; update engines are checked first so they are never suggested
        if (!system) return null
        // Branch order sets precedence when several patterns match: UPDATE, then ADS, TELEMETRY,
        // STORE, PRELOAD. For 'com.vendor.analytics.store', TELEMETRY is reached before STORE, so
        // the result is TELEMETRY.
        return when {
            lower.contains(UPDATE) -> candidate(packageName, label, system, hasLauncherIcon, persistent, alreadyDisabled, DebloatCategory.UPDATE, false, DebloatReason.OTA)
            lower.contains(ADS) -> candidate(packageName, label, system, hasLauncherIcon, persistent, alreadyDisabled, DebloatCategory.ADS, true, DebloatReason.RULE)
            lower.contains(TELEMETRY) -> candidate(packageName, label, system, hasLauncherIcon, persistent, alreadyDisabled, DebloatCategory.TELEMETRY, true, DebloatReason.RULE)
            lower.contains(STORE) -> candidate(packageName, label, system, hasLauncherIcon, persistent, alreadyDisabled, DebloatCategory.STORE, true, DebloatReason.RULE)
            // PRELOAD also needs whole segments, so 'com.vendor.factory.test' matches but
            // 'com.vendor.producttests' does not, since 'producttest' is followed by 's' rather
            // than a dot or the end.
            lower.contains(PRELOAD) || lower.startsWith("android.autoinstalls.config.") ->
                candidate(packageName, label, system, hasLauncherIcon, persistent, alreadyDisabled, DebloatCategory.PRELOADED, true, DebloatReason.RULE)
            else -> null
        }
    }

    /**
     * Passes its arguments to DebloatCandidate in the same order the table path uses, so both
     * paths build candidates the same way. Because several parameters are Booleans, reordering
     * them here would still compile while silently swapping flags.
     */
    private fun candidate(
        packageName: String,
        label: String,
        system: Boolean,
        hasLauncherIcon: Boolean,
        persistent: Boolean,
        alreadyDisabled: Boolean,
        category: DebloatCategory,
        suggested: Boolean,
        reason: DebloatReason,
    ) = DebloatCandidate(packageName, label, system, hasLauncherIcon, persistent, alreadyDisabled, category, suggested, reason)
}
