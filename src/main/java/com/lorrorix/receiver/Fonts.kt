/*
 * Builds Inter typefaces per weight and keeps them in a cache, so repeat calls with the same
 * weight return one instance. On API 26+ it loads the bundled variable font at that weight; older
 * devices, or any exception while building, get system sans-serif.
 */
package com.lorrorix.receiver

import android.content.Context
import android.graphics.Typeface
import android.os.Build

object Fonts {
    private val cache = HashMap<Int, Typeface>()

    fun inter(ctx: Context, weight: Int): Typeface {
        val cached = cache[weight]
        if (cached != null) return cached

        val typeface = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Typeface.Builder(ctx.assets, "inter.ttf")
                    .setFontVariationSettings("'wght' $weight")
                    .setWeight(weight)
                    .setFallback("sans-serif")
                    .build() ?: Typeface.DEFAULT
            } else {
                // A weight of 500 or more picks the medium family: 600 gives sans-serif-medium,
                // 400 gives plain sans-serif.
                Typeface.create(if (weight >= 500) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            }
        } catch (e: Exception) {
            Typeface.create(if (weight >= 500) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        }

        cache[weight] = typeface
        return typeface
    }
}
