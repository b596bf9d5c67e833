package shop.dejavupediem.vpn

import android.net.TrafficStats
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * DNS-leak self-test backed by bash.ws.
 *
 * bash.ws gives a unique test id; we resolve `{i}.{id}.bash.ws` so each query
 * goes through whatever resolver the device is currently using, then bash.ws
 * reports that resolver's IP + ASN/org.
 *
 * Verdict, per reported DNS entry (server, country, ASN/org):
 *   SAFE      — ASN matches the exit IP's (your tunnel provider's DNS),
 *               OR it's a well-known public DNS (Cloudflare/Google/…).
 *   SUSPICIOUS— anything else → leak.
 */
object LeakCheck {

    class Entry(
        val ip: String,
        val countryCode: String,
        val country: String,
        val org: String,
        val asn: String,
    )

    class Result(
        val ip: Entry?,          // exit egress (bash.ws type=ip)
        val dns: List<Entry>,    // resolvers observed (bash.ws type=dns)
    ) {
        /** True when the resolver's ASN matches the exit's, or it is a known public DNS. */
        fun isFine(e: Entry): Boolean {
            // Only the leading AS token is compared, so org text after it doesn't matter. Without
            // an exit entry, only the public-DNS list can clear a resolver.
            val match = ip != null && e.asn.isNotBlank() && asnNumber(e.asn) == asnNumber(ip.asn)
            return match || isPublicDns(e)
        }

        val suspicious: List<Entry> get() = dns.filter { !isFine(it) }
    }

    // Well-known public resolvers — safe regardless of ASN.
    private val publicDns = listOf(
        "cloudflare", "google", "quad9", "opendns", "cisco", "adguard", "nextdns",
        "control d", "mullvad", "cleanbrowsing", "dns.watch", "comodo",
    )

    fun isPublicDns(e: Entry): Boolean {
        val org = e.org
        // Case-insensitive substring match, so any org name containing a listed word counts as
        // public.
        return publicDns.any { org.contains(it, ignoreCase = true) }
    }

    /** First token of an ASN string: "AS13335 Cloudflare" → "AS13335". */
    private fun asnNumber(asn: String): String =
        asn.substringBefore(' ').trim()

    /** Runs the full test. Blocking — call off the main thread. */
    fun run(): Result {
        // Tag this thread's sockets for traffic accounting.
        TrafficStats.setThreadStatsTag(0x44454A41)

        val id = get("https://bash.ws/id").trim()
        // The id goes into hostnames and a URL path, so anything outside this pattern is rejected
        // first.
        require(id.matches(Regex("[a-z0-9]{8,64}"))) { "unexpected test id" }

        // Fire the per-query lookups in parallel, each bounded to its 5 s timeout.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(5)
        try {
            // Lookup results are discarded. The lookups only exist to make the resolver query
            // bash.ws, and failures are ignored.
            val futures = (1..10).map { i ->
                pool.submit(Runnable {
                    runCatching { java.net.InetAddress.getAllByName("$i.$id.bash.ws") }
                })
            }
            for (f in futures) {
                // Waits happen one after another, so ten slow lookups can take up to 50 s in
                // total. Timeouts are swallowed.
                runCatching { f.get(5, java.util.concurrent.TimeUnit.SECONDS) }
            }
        } finally {
            // Interrupts lookups still pending so no pool threads outlive the call.
            pool.shutdownNow()
        }

        // Ask bash.ws what it saw.
        val body = get("https://bash.ws/dnsleak/test/$id?json")
        val arr = JSONArray(body)
        val entries = (0 until arr.length()).map { arr.getJSONObject(it) }

        // Only the first "ip" entry is used. If there is none, ip is null.
        val ipEntry = entries.firstOrNull { it.optString("type") == "ip" }?.let { entryOf(it) }
        val dnsEntries = entries.filter { it.optString("type") == "dns" }.map { entryOf(it) }

        return Result(ipEntry, dnsEntries)
    }

    private fun entryOf(j: JSONObject) = Entry(
        ip = j.optString("ip"),
        countryCode = j.optString("country").uppercase(Locale.ROOT),
        country = j.optString("country_name"),
        org = j.optString("org"),
        asn = j.optString("asn"),
    )

    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        c.useCaches = false
        c.setRequestProperty("User-Agent", "DejaVPN")
        try {
            // Any non-200 status throws, so callers never parse an error body.
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }
}
