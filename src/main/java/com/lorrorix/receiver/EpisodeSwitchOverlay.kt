package com.lorrorix.receiver

import android.content.Context

/**
 * Shows the "switching episode" status screen, with the episode title when one is given.
 */
object EpisodeSwitchOverlay {
    /**
     * The same owner tag goes to both show and dismiss, so dismiss matches this overlay's screen.
     */
    private const val OWNER = "switch"

    /**
     * A null or all-blank title becomes an empty name.
     */
    fun show(context: Context, title: String?) {
        CastStatusScreen.show(
            context = context,
            owner = OWNER,
            eyebrowText = context.getString(R.string.cast_eyebrow_switching),
            headingText = context.getString(R.string.cast_switching_episode),
            bodyText = title?.trim().orEmpty(),
        )
    }

    fun dismiss() = CastStatusScreen.dismiss(OWNER)
}
