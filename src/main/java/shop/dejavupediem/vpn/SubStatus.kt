package shop.dejavupediem.vpn

/**
 * Subscription state. Only [ACTIVE] and [UNKNOWN] count as usable.
 */
enum class SubStatus {
    /** No status known; treated as usable. */
    UNKNOWN,

    ACTIVE,

    /**
     * This and every state below make usable false.
     */
    LIMITED,

    EXPIRED,

    DEVICE_LIMIT,

    DISABLED,

    DELETED;

    /** Whether the subscription may be used. */
    val usable: Boolean get() = this == ACTIVE || this == UNKNOWN
}
