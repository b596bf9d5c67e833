/*
 * Tracks networks with internet capability through a ConnectivityManager callback, storing each
 * network's transport type in a map. Every change recomputes the preferred type (Wi-Fi, then
 * Ethernet, then mobile) and posts it to the main thread. There, onChange runs only when the type
 * differs from the last one delivered.
 */
package shop.dejavupediem.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

/**
 * Следит за активной сетью (Wi-Fi / Ethernet / мобильная) и вызывает [onChange]
 * на главном потоке, когда тип активной сети меняется.
 */
class NetworkWatcher(ctx: Context, private val onChange: (NetType) -> Unit) {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by its own lock, because the callback runs on a ConnectivityManager thread while
     * start calls report on the caller's thread.
     */
    private val nets = HashMap<Network, NetType>()
    /**
     * A null value makes the next posted result always reach onChange, including NONE.
     */
    private var last: NetType? = null

    private val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Networks with none of these transports return early and are never stored.
            val t = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetType.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetType.ETHERNET
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetType.MOBILE
                else -> return
            }
            synchronized(nets) { nets[network] = t }
            report()
        }
        override fun onLost(network: Network) {
            synchronized(nets) { nets.remove(network) }
            report()
        }
    }

    private fun report() {
        val snap = synchronized(nets) { nets.values.toSet() }
        // For example, Wi-Fi and mobile both present gives WIFI, and an empty map gives NONE.
        val cur = listOf(NetType.WIFI, NetType.ETHERNET, NetType.MOBILE).firstOrNull { it in snap } ?: NetType.NONE
        main.post { if (cur != last) { last = cur; onChange(cur) } }
    }

    fun start() {
        val req = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        runCatching { cm.registerNetworkCallback(req, cb) }
        // Reports at once, so onChange receives NONE promptly if no network has been reported yet.
        report()
    }

    fun stop() {
        runCatching { cm.unregisterNetworkCallback(cb) }
        synchronized(nets) { nets.clear() }
        // Resetting last makes the next start report its first result again.
        last = null
    }
}
