/*
 * True only for IPv4 addresses; null or any other value gives false.
 */
package com.lorrorix.receiver

import java.net.Inet4Address

object MainActivityLocalIpInet4Filter : (Any?) -> Boolean {
    override fun invoke(value: Any?) = value is Inet4Address
}
