package shop.dejavupediem.vpn

import java.util.Locale

/** `panel.example:443` → `panel.example`; bare hosts, IPv4 and IPv6 pass through. */
fun hostOnly(hostPort: String): String = hostPort.trim().let { hp ->
    when {
        // Bracketed IPv6 such as "[::1]:443" becomes "::1".
        hp.startsWith("[") -> hp.substringAfter("[").substringBefore("]")
        // Only one colon means host:port; bare IPv6 always has two or more.
        hp.count { it == ':' } == 1 -> hp.substringBefore(':')  // host:port
        else -> hp   // hostname, IPv4, or bare IPv6 — never split mid-address
    }
}

/** Human bytes, powers of 1024 — "5.4 GB", "312.0 KB", "0 B". */
fun formatBytes(b: Long): String {
    if (b < 1024) return "$b B"
    var v = b.toDouble(); var i = -1
    // Stops at T, so larger values stay in TB. For example, 5_800_000_000 gives "5.4 GB".
    while (v >= 1024 && i < "KMGT".length - 1) { v /= 1024; i++ }
    return "%.1f %sB".format(Locale.US, v, "KMGT"[i])
}
