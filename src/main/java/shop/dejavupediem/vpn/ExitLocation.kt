/*
 * Looks up the current public IP's country and city on a background thread and reports the result
 * on the main thread. measure makes up to two lookups, the second after a 3-second sleep, and
 * passes null to the callback when both fail or give nothing usable.
 */
package shop.dejavupediem.vpn

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/** Определяет страну/город по внешнему IP. Вне туннеля это реальный IP;
 *  под работающим туннелем — IP выхода VPN. */
object ExitLocation {
    /**
     * With one thread, overlapping measure calls queue up and run one after another.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun measure(done: (GeoInfo?) -> Unit) {
        io.execute {
            // Две попытки с паузой в 3 секунды между ними.
            val res = runCatching { lookup() }.getOrNull()
                ?: runCatching { Thread.sleep(3000); lookup() }.getOrNull()
            main.post { done(res) }
        }
    }

    private fun lookup(): GeoInfo? {
        TrafficStats.setThreadStatsTag(0x44454A41)
        val conn = URL("https://get.geojs.io/v1/ip/geo.json").openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        conn.useCaches = false; conn.setRequestProperty("User-Agent", "DejaVPN/2.1.4")
        try {
            if (conn.responseCode != 200) return null
            val raw = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val j = JSONObject(raw)
            val code = j.optString("country_code")
            // optString yields an empty string when the field is absent, so a missing or malformed
            // code counts as a failure and makes measure retry.
            if (code.length != 2) return null
            return GeoInfo(code.uppercase(), j.optString("country"),
                j.optString("city"), j.optString("ip"))
        } finally { conn.disconnect() }
    }
}
