/*
 * Formats one map entry as a single line of text in the form key: value.
 */
package com.lorrorix.receiver

internal object HeaderLineFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence = "${it.key}: ${it.value}"
}
