package com.lorrorix.receiver

/** What a desktop tile stands for; [AppTileView] and [LauncherArt] draw each kind its own way. */
enum class LauncherEntryKind { APP, NEARBO, SETTINGS, SPACER }
