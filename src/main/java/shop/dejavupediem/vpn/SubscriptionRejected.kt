package shop.dejavupediem.vpn

/** Portal answered but refuses service — the fetch failed; no servers. */
class SubscriptionRejected(
    val status: SubStatus,
    val name: String = "",
    val usage: Usage? = null,
    val devices: Devices? = null,
    val pass: String = "",
    val host: String = "",             // domain the block came from
    val extras: Extras = Extras(),
    val date: Long? = null,
) : Exception("Subscription is ${status.name.lowercase()}")
