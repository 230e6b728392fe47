/*
 * An action that does nothing when invoked.
 */
package com.lorrorix.receiver

internal object VersionNoOp : () -> Unit {
    override fun invoke() {
    }
}
