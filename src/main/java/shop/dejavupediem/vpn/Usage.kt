package shop.dejavupediem.vpn

/**
 * Сколько потрачено и каков лимит — вместе с датой конца срока.
 */
data class Usage(val used: Long, val limit: Long, val expire: Long)
