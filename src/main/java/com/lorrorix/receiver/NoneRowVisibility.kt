/*
 * Hides the none row when any shown brand adapter reports likely(), and shows it when none does,
 * which includes an empty list.
 */
package com.lorrorix.receiver

import android.view.View
import android.widget.LinearLayout

import com.lorrorix.receiver.nearbo.BrandRemotes

import java.util.ArrayList

import kotlin.Pair

internal class NoneRowVisibility(
    private val none: LinearLayout,
    private val shown: ArrayList<Pair<BrandRemotes.Adapter, LinearLayout>>
) : () -> Unit {
    override fun invoke() {
        none.visibility = if (shown.any { it.first.likely() }) View.GONE else View.VISIBLE
    }
}
