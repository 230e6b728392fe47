package com.lorrorix.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.lorrorix.receiver.store.StoreIcons
import com.lorrorix.receiver.store.StorePrefs

/** Enumerates leanback/launcher activities as desktop tiles. */
object LauncherAppRepository {

    /** Activities we never show: the launcher's own UI. */
    private fun isOurOwnUi(context: Context, component: ComponentName): Boolean {
        // Only this package is filtered, by class-name suffix; other apps are never excluded here.
        if (component.packageName != context.packageName) return false
        val cls = component.className
        return cls.endsWith(".LauncherActivity") ||
            cls.endsWith(".LauncherAlias") ||
            cls.endsWith(".LauncherSettingsActivity")
    }

    /**
     * Builds the tile list fresh from the package manager on every call.
     */
    fun load(context: Context): List<LauncherApp> {
        val pm = context.packageManager
        val seen = HashSet<String>()
        val seenPackages = HashSet<String>()  // one tile per app
        val out = ArrayList<LauncherApp>()

        // Adds every MAIN activity of the given category that isn't already listed.
        fun addCategory(category: String) {
            val query = Intent(Intent.ACTION_MAIN).addCategory(category)
            // A failing query counts as no matches, so that category adds nothing.
            val infos = runCatching { pm.queryIntentActivities(query, 0) }.getOrDefault(emptyList())
            for (info in infos) {
                val ai = info.activityInfo ?: continue
                val component = ComponentName(ai.packageName, ai.name)
                if (isOurOwnUi(context, component)) continue
                // A component can be returned by both categories; the first query wins, so an app
                // with a leanback entry is listed from it.
                if (!seen.add(component.flattenToString())) continue
                // Only the first activity of each package becomes a tile.
                if (!seenPackages.add(ai.packageName)) continue
                // A failed, null or blank label falls back to the package name.
                val label = runCatching { info.loadLabel(pm)?.toString()?.trim() }.getOrNull()
                    ?.ifEmpty { null } ?: ai.packageName
                // Apps without a loadable icon are skipped.
                val icon = runCatching { info.loadIcon(pm) }.getOrNull() ?: continue
                // Falls back to 0 when the package info cannot be read; that value is also stored
                // as stamp.
                val updated = runCatching {
                    pm.getPackageInfo(ai.packageName, 0).lastUpdateTime
                }.getOrDefault(0L)
                // The activity's banner is tried first, then the application's; null when neither
                // loads, and then the tile has no banner.
                val banner = runCatching { ai.loadBanner(pm) }.getOrNull()
                    ?: runCatching { pm.getApplicationBanner(ai.applicationInfo) }.getOrNull()
                // Keep the banner only if it is designed artwork.
                val tileBanner = banner?.takeIf {
                    // The key includes the last update time, so it changes whenever the app is
                    // updated; a failed lookup gives 0.
                    LauncherVisuals.isDesignedBanner("${component.flattenToString()}@$updated", it)
                }
                out.add(LauncherApp(component, label, icon, tileBanner, stamp = updated))
            }
        }

        // Leanback activities first...
        addCategory("android.intent.category.LEANBACK_LAUNCHER")
        // ...then regular launcher activities.
        addCategory(Intent.CATEGORY_LAUNCHER)

        // A failure in here drops the own tiles not yet added, but the installed apps and any own
        // tile already added are still returned.
        runCatching {
            // The on-box store tile.
            out.add(
                LauncherApp(
                    ComponentName(context.packageName, "com.lorrorix.receiver.store.StoreActivity"),
                    context.getString(R.string.store_name),
                    StoreIcons.tileIcon(
                        context, R.drawable.ic_own_manager, 0xFF1E6FD9.toInt(),
                        StoreIcons.MANAGER, 0xFF1E6FD9.toInt(),
                    ),
                    stamp = 3,
                ),
            )
            // Weather tile on the desktop, if enabled.
            if (StorePrefs.weatherOnDesktop(context)) {
                out.add(
                    LauncherApp(
                        ComponentName(
                            context.packageName,
                            "com.lorrorix.receiver.weather.WeatherActivity",
                        ),
                        context.getString(R.string.store_app_weather),
                        StoreIcons.tileIcon(
                            context, R.drawable.ic_own_weather, 0xFF2D9CDB.toInt(),
                            StoreIcons.WEATHER,
                        ),
                        stamp = 2,
                    ),
                )
            }
            // File browser tile on the desktop, if enabled.
            if (StorePrefs.filesOnDesktop(context)) {
                out.add(
                    LauncherApp(
                        ComponentName(
                            context.packageName,
                            "com.lorrorix.receiver.files.FilesActivity",
                        ),
                        context.getString(R.string.store_app_files),
                        StoreIcons.tileIcon(
                            context, R.drawable.ic_own_files, 0xFF2F80ED.toInt(),
                            StoreIcons.FILES,
                        ),
                        stamp = 2,
                    ),
                )
            }
        }

        // Tiles matched by isNearboTv come first, then the rest; each group by label.
        return out.sortedWith(
            compareBy<LauncherApp> { !isNearboTv(context, it) }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label },
        )
    }

    /** True for activities of this package other than the store, weather and files tiles. */
    fun isNearboTv(context: Context, app: LauncherApp): Boolean =
        app.component.packageName == context.packageName &&
            !app.component.className.endsWith(".store.StoreActivity") &&
            !app.component.className.endsWith(".weather.WeatherActivity") &&
            !app.component.className.endsWith(".files.FilesActivity")

    /** The installed apps matching the given keys, in the keys' order. */
    fun resolveRecent(context: Context, keys: List<String>): List<LauncherApp> =
        resolveRecent(load(context), keys)

    /** Same, against an already-loaded list. */
    fun resolveRecent(apps: List<LauncherApp>, keys: List<String>): List<LauncherApp> {
        if (keys.isEmpty()) return emptyList()
        // For duplicate keys among the apps the last one wins; keys with no match are dropped, and
        // a repeated key yields the app twice.
        val byKey = apps.associateBy { it.key }
        return keys.mapNotNull { byKey[it] }
    }
}
