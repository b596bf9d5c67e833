/*
 * Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), which is not part of this project:
 * keeps the profile in use and whether it is connected.
 */
package de.blinkt.openvpn.core

import android.content.Context

object ProfileManager {
    @Volatile private var profile: VpnProfile? = null
    @Volatile var isConnected = false; private set

    /** The profile last handed to the engine, connected or not. */
    fun getLastConnectedVpn(): VpnProfile? = profile

    fun setConnectedVpnProfile(ctx: Context, p: VpnProfile) {
        profile = p
        isConnected = true
    }

    fun setConnectedVpnProfileDisconnected(ctx: Context) {
        isConnected = false
    }
}
