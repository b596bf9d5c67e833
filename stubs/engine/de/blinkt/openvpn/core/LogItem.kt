/*
 * Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), which is not part of this project:
 * one line of the engine's log.
 */
package de.blinkt.openvpn.core

import android.content.Context

class LogItem(private val message: String, val logtime: Long = System.currentTimeMillis()) {
    fun getString(ctx: Context?): String = message
}
