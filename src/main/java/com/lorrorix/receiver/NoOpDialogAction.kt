/*
 * Dialog callback that does nothing and always returns false.
 */
package com.lorrorix.receiver

internal object NoOpDialogAction : (NearboTvDialog) -> Boolean {
    override fun invoke(it: NearboTvDialog): Boolean = false
}
