package shop.dejavupediem.vpn

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the tests. */
object Robo {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [cond] holds, so answers from worker threads arrive. */
    fun idleUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for [ms] milliseconds. */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Drops what the app's singletons kept from an earlier test; preferences are new per test. */
    fun reset() {
        SubscriptionStore::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(SubscriptionStore, null)
        Premium.resetKeys()
    }

    const val OVPN = "client\ndev tun\nproto udp\nremote vpn1.example 1194\nauth-user-pass\n<ca>\nCERT\n</ca>\n"
}
