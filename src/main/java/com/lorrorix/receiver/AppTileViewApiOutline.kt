/*
 * Thin wrappers that set outline shadow colours on a tile card and the default focus highlight
 * flag on a button, keeping these newer-API property writes together.
 */
package com.lorrorix.receiver

internal object AppTileViewApiOutline {
    fun setAmbientShadowColor(card: AppTileView.GlassCard, color: Int) {
        card.outlineAmbientShadowColor = color
    }

    fun setDefaultFocusHighlightEnabled(button: NowPlayingView.GlassButton, enabled: Boolean) {
        button.defaultFocusHighlightEnabled = enabled
    }

    fun setSpotShadowColor(card: AppTileView.GlassCard, color: Int) {
        card.outlineSpotShadowColor = color
    }
}
