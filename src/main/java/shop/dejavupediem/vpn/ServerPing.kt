package shop.dejavupediem.vpn

import android.net.TrafficStats
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Lightweight server reachability probe: an ICMP echo, falling back to a
 * timed TCP connect to the endpoint's port.
 */
object ServerPing {

    /** Per-attempt connect timeout. */
    private const val TIMEOUT_MS = 2000

    /**
     * Round-trip time to a "host:port" endpoint from the server's profile.
     * Tries an ICMP echo first and falls back to a TCP connect; returns null
     * only if both fail.
     */
    fun measure(endpoint: String): Long? {
        // Only the last colon splits the port, so "[::1]:443" gives host "::1" and port 443.
        val host = endpoint.substringBeforeLast(':').trim('[', ']')
        val port = endpoint.substringAfterLast(':').toIntOrNull() ?: 1194
        return icmp(host) ?: tcp(host, port)
    }

    /** Probe many endpoints in parallel, omitting the ones with no reply. */
    fun measureAll(endpoints: Collection<String>): Map<String, Long> {
        // Returns early because a fixed pool cannot be built with zero threads.
        if (endpoints.isEmpty()) return emptyMap()
        val pool = Executors.newFixedThreadPool(endpoints.size.coerceAtMost(8))
        return try {
            // Each wait is capped at 4.5 s, which is an ICMP try (about 2.5 s) plus the TCP
            // timeout (2 s). Timed-out or failed probes are dropped.
            endpoints.distinct().associateWith { ep -> pool.submit(Callable { measure(ep) }) }
                .mapNotNull { (ep, f) ->
                    runCatching { f.get(4500, TimeUnit.MILLISECONDS) }.getOrNull()?.let { ep to it }
                }
                .toMap()
        } finally {
            // Interrupts any probe still running after its wait ran out.
            pool.shutdownNow()
        }
    }

    /** System ICMP echo via the `ping` binary; returns the reply time or null. */
    private fun icmp(host: String): Long? = runCatching {
        val proc = ProcessBuilder("ping", "-c", "1", "-W", "2", host)
            .redirectErrorStream(true).start()
        // Blocks until ping closes its output, so the timed wait below mostly just reaps the
        // process.
        val out = proc.inputStream.bufferedReader().readText()
        proc.waitFor(TIMEOUT_MS + 500L, TimeUnit.MILLISECONDS)
        // Only a parsed reply time counts. It is rounded with a floor of 1, so "time=0.4 ms" gives
        // 1.
        Regex("""time[=<]([\d.]+)\s*ms""").find(out)?.groupValues?.get(1)
            ?.toDouble()
            ?.let { Math.round(it).coerceAtLeast(1) }
    }.getOrNull()

    /** Timed TCP handshake; ConnectException ("conn refused") counts as a hit. */
    private fun tcp(host: String, port: Int): Long? {
        TrafficStats.setThreadStatsTag(0x44454A41)
        val t0 = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
            elapsed(t0)
        } catch (e: ConnectException) {
            // A refusal means the host answered, so its time counts. Any other connect failure
            // gives null.
            if (e.message?.contains("refused", ignoreCase = true) == true) elapsed(t0) else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sub-millisecond handshakes report 1, matching the ICMP rounding.
     */
    private fun elapsed(t0: Long): Long =
        ((System.nanoTime() - t0) / 1_000_000L).coerceAtLeast(1)
}
