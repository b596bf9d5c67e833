package shop.dejavupediem.vpn

/**
 * One server of a subscription, carrying its OpenVPN profile in [ovpn].
 */
data class Server(
    val subId: String,
    val id: String,
    val name: String,
    val ovpn: String,
    val host: String,
    val username: String,
    val password: String,
    val country: String = ""
) {
    /** Namespaced id: `"<subId>/<id>"`. */
    val key: String get() = "$subId/$id"

    /**
     * Every "host:port" entry dialled for this server — from the profile's
     * `remote` lines, taking the profile's `port` (or 1194) for lines that
     * carry no port, with [host] as a fallback when there are no `remote` lines.
     */
    val endpoints: Set<String>
        get() {
            // The first `port` line wins; without one, 1194 is used for any `remote` line that
            // carries no port.
            val defaultPort =
                Regex("""^\s*port\s+(\d+)""", RegexOption.MULTILINE)
                    .find(ovpn)?.groupValues?.get(1) ?: "1194"
            // Only the host and an optional numeric port are read, and any trailing protocol is
            // ignored. "remote vpn1" with "port 443" gives "vpn1:443".
            val remotes =
                Regex("""^\s*remote\s+(\S+)(?:[ \t]+(\d+))?""", RegexOption.MULTILINE)
                    .findAll(ovpn)
                    .map { m -> "${m.groupValues[1]}:${m.groupValues[2].ifBlank { defaultPort }}" }
                    .toSet()
            // The set drops duplicate entries. With no `remote` lines and a blank host, the result
            // is empty.
            return remotes.ifEmpty { setOfNotNull(host.takeIf { it.isNotBlank() }) }
        }

    /** Host part of the first dialled endpoint, or of [host]. */
    val address: String get() = hostOnly(endpoints.firstOrNull() ?: host)
}
