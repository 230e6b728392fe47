/*
 * Lists every address bound to a network interface as a lazy sequence.
 */
package com.lorrorix.receiver

import java.net.InetAddress
import java.net.NetworkInterface

object MainActivityLocalIpAddresses : (NetworkInterface) -> kotlin.sequences.Sequence<InetAddress> {
    override fun invoke(ni: NetworkInterface) = ni.inetAddresses.asSequence()
}
