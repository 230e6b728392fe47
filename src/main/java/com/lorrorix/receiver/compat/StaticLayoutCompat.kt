/*
 * Collects StaticLayout options on an instance from obtain() through chained setters. build() then
 * picks a path by API level. On API 23 and above it uses StaticLayout.Builder. Below that, if a
 * line limit was set, it tries a constructor reached reflectively that accepts maxLines.
 * Otherwise, or if that attempt throws, it uses the public constructor, which has no maxLines
 * parameter, so the limit is dropped there.
 */
package com.lorrorix.receiver.compat

import android.os.Build
import android.text.Layout.Alignment
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import kotlin.jvm.JvmStatic

/**
 * Builds a [StaticLayout] via [StaticLayout.Builder] on API 23+, and via the
 * deprecated constructors before.
 */
@Suppress("DEPRECATION")
class StaticLayoutCompat private constructor(
    private val text: CharSequence,
    private val start: Int,
    private val end: Int,
    private val paint: TextPaint,
    private val width: Int,
) {
    private var alignment = Alignment.ALIGN_NORMAL
    /**
     * Int.MAX_VALUE is the "no limit" value that build() tests; setting it explicitly is the same
     * as never calling setMaxLines.
     */
    private var maxLines = Int.MAX_VALUE
    private var ellipsize: TextUtils.TruncateAt? = null
    private var spacingAdd = 0f
    /**
     * A multiplier of 1 with an add of 0 gives unscaled line spacing.
     */
    private var spacingMult = 1f
    private var includePad = true

    companion object {
        /**
         * Lets Java callers write StaticLayoutCompat.obtain(...) without naming Companion.
         */
        @JvmStatic
        fun obtain(text: CharSequence, start: Int, end: Int, paint: TextPaint, width: Int) =
            StaticLayoutCompat(text, start, end, paint, width)
    }

    fun setAlignment(value: Alignment) = apply { alignment = value }
    fun setMaxLines(value: Int) = apply { maxLines = value }
    fun setEllipsize(value: TextUtils.TruncateAt?) = apply { ellipsize = value }
    fun setLineSpacing(add: Float, mult: Float) = apply { spacingAdd = add; spacingMult = mult }
    fun setIncludePad(value: Boolean) = apply { includePad = value }

    /**
     * Each call creates a new layout from the current settings, so the instance can be reused
     * after changing a setter.
     */
    fun build(): StaticLayout {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(text, start, end, paint, width)
                .setAlignment(alignment)
                .setMaxLines(maxLines)
                .setEllipsize(ellipsize)
                .setLineSpacing(spacingAdd, spacingMult)
                .setIncludePad(includePad)
                .build()
        }
        // The reflective path is tried only when a limit was set, since without one the public
        // constructor gives the same layout.
        if (maxLines != Int.MAX_VALUE) {
            // Before API 23 the constructor taking maxLines is hidden, so it is
            // reached reflectively; on failure the plain constructor is used.
            runCatching {
                // The direction heuristic is read through reflection and passed as the
                // constructor's text-direction argument.
                val strongLtr = Class.forName("android.text.TextDirectionHeuristics")
                    .getField("FIRSTSTRONG_LTR").get(null)
                // runCatching is inline, so this return leaves build() directly. Any exception
                // from the class, field or constructor lookup falls through to the public
                // constructor below. The arguments put spacingMult before spacingAdd, and width
                // appears twice, the second time as the ellipsized width.
                return StaticLayout::class.java.getConstructor(
                    CharSequence::class.java, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, TextPaint::class.java,
                    Int::class.javaPrimitiveType, Alignment::class.java,
                    Class.forName("android.text.TextDirectionHeuristic"),
                    Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, TextUtils.TruncateAt::class.java,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                ).newInstance(
                    text, start, end, paint, width, alignment, strongLtr,
                    spacingMult, spacingAdd, includePad, ellipsize, width, maxLines,
                )
            }
        }
        // maxLines is not applied on this path, while ellipsize still is, with the ellipsized
        // width equal to width.
        return StaticLayout(
            text, start, end, paint, width,
            alignment, spacingMult, spacingAdd, includePad, ellipsize, width,
        )
    }
}
