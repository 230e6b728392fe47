/*
 * Dialog callback that cancels a pending Android TV pairing by handing the untyped pairing handle
 * back to BrandRemotes.
 */
package com.lorrorix.receiver

import com.lorrorix.receiver.nearbo.BrandRemotes

internal class AndroidTvPairingCancel(private val pairing: Any?) : (NearboTvDialog) -> Boolean {
    override fun invoke(it: NearboTvDialog): Boolean {
        BrandRemotes.cancelAndroidTvPairing(pairing)
        return false
    }
}
