/*
 * Returns CastPlaybackBar's showing flag afresh on each call.
 */
package com.lorrorix.receiver

class MainActivityShowingCheck : () -> Boolean {
    override fun invoke() = CastPlaybackBar.showing
}
