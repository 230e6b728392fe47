package com.lorrorix.receiver

/** What is compared for each app: its key and its stamp. */
internal val LauncherAppSignature = { app: LauncherApp -> "${app.key}@${app.stamp}" }
