/*
 * Holds a device limit and the number currently used.
 */
package shop.dejavupediem.vpn

data class Devices(val limit: Int, val used: Int)
