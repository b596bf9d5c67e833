/*
 * Measures TCP connect latency while the activity is connected, rescheduling itself every 4
 * seconds on the UI handler. The socket runs on pingIo, and the result, null on failure or
 * timeout, returns to the UI thread.
 */
package shop.dejavupediem.vpn

import android.net.TrafficStats

/** Легкий ping каждые 4 с — TCP connect к 1.1.1.1:443 (или к хосту из -Ddeja.pingHost) с таймаутом 3 с. */
internal class PingerTask(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Returning here also ends the cycle, since the repost at the bottom is skipped.
        if (!activity.connected) return
        activity.pingIo.execute {
            TrafficStats.setThreadStatsTag(0x44454A41)
            val ms = runCatching {
                java.net.Socket().use { s ->
                    val t0 = System.nanoTime()
                    s.connect(java.net.InetSocketAddress(System.getProperty("deja.pingHost", "1.1.1.1"), 443), 3000)
                    (System.nanoTime() - t0) / 1_000_000
                }
            }.getOrNull()
            activity.ui.post {
                // Drops results that arrive after disconnection or destruction.
                if (!activity.connected || activity.isDestroyed) return@post
                activity.pingMs = ms
                if (ms != null) activity.activeKey?.let { DejaSettings.recordPing(activity, it, ms) }
                activity.applyState()
            }
        }
        activity.ui.postDelayed(this, 4000)
    }
}
