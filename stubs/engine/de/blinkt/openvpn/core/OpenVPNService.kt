/*
 * Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), which is not part of this project.
 * No tunnel is built: started, it takes the profile in use and reports it connected, then reports
 * this app's byte counts every second; bound with START_SERVICE, it hands out the interface whose
 * stopVPN ends the connection.
 */
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.net.TrafficStats
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process

/**
 * Extends plain Service, whereas the engine's OpenVPNService is a VpnService, so no VPN permission
 * or tun interface is involved here.
 */
class OpenVPNService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var rx0 = 0L
    private var tx0 = 0L

    private val tick = object : Runnable {
        override fun run() {
            VpnStatus.updateByteCount(bytes(TrafficStats.getUidRxBytes(Process.myUid())) - rx0,
                bytes(TrafficStats.getUidTxBytes(Process.myUid())) - tx0)
            handler.postDelayed(this, 1000)
        }
    }

    private val binder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean): Boolean {
            handler.post { endConnection() }
            return true
        }
    }

    /**
     * Any action but START_SERVICE binds to nothing here; the engine's service passes others on to
     * VpnService.onBind.
     */
    override fun onBind(intent: Intent): IBinder? = if (intent.action == START_SERVICE) binder else null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val p = ProfileManager.getLastConnectedVpn()
        val remote = p?.mConnections?.firstOrNull()
        if (p == null || remote == null) {
            VpnStatus.logInfo("No profile to connect")
            stopSelf()
            return START_NOT_STICKY
        }
        VpnStatus.updateStateString("CONNECTING", VpnStatus.ConnectionStatus.LEVEL_CONNECTING)
        VpnStatus.logInfo("Connecting to ${p.mName} at ${remote.host}:${remote.port} (${remote.proto})")
        if (p.mUsername.isNotEmpty()) VpnStatus.logInfo("CMD 'username 'Auth' '${p.mUsername}'")
        rx0 = bytes(TrafficStats.getUidRxBytes(Process.myUid()))
        tx0 = bytes(TrafficStats.getUidTxBytes(Process.myUid()))
        VpnStatus.updateStateString("CONNECTED", VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_NOT_STICKY
    }

    private fun endConnection() {
        handler.removeCallbacks(tick)
        ProfileManager.setConnectedVpnProfileDisconnected(this)
        if (VpnStatus.lastLevel != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            VpnStatus.updateStateString("NOPROCESS", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        }
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun bytes(v: Long) = v.coerceAtLeast(0)

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
    }
}
