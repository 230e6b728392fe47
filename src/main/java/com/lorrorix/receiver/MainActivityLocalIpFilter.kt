/*
 * Accepts a network interface only when it is up and not loopback.
 */
package com.lorrorix.receiver

import java.net.NetworkInterface

object MainActivityLocalIpFilter : (NetworkInterface) -> Boolean {
    override fun invoke(ni: NetworkInterface) = !ni.isLoopback && ni.isUp
}
