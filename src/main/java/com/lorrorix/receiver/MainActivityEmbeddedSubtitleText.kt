/*
 * Returns the embedded subtitle text of the given Subtitles on each call.
 */
package com.lorrorix.receiver

import com.lorrorix.receiver.subtitle.Subtitles

class MainActivityEmbeddedSubtitleText(private val subs: Subtitles) : () -> String? {
    override fun invoke() = subs.embeddedText
}
