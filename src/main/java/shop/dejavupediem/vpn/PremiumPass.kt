/*
 * Holds one parsed premium pass as an immutable value, with nested Lock and Brand types. Fields
 * from raw through updateUrl must be passed; the rest default to empty, null or false.
 */
package shop.dejavupediem.vpn

/**
 * Разобранный премиум-пасс.
 *
 * [v2] истинно, когда [kid] отличается от "k0".
 */
data class PremiumPass(
    val raw: String,
    val exp: Long,
    val newDomain: String?,
    val forceFallback: Boolean,
    val fallbackDomains: List<String>,
    val serverDescriptions: Map<String, String>,
    val hideSettings: Boolean,
    val minVersion: String?,
    val updateUrl: String?,
    val kid: String = "k0",
    val iss: String? = null,
    val refused: Boolean = false,
    // по умолчанию все блокировки повторяют hideSettings
    val lock: Lock = Lock(hideSettings, hideSettings, hideSettings),
    val minVersions: Map<String, String> = emptyMap(),
    val expiryDays: List<Int>? = null,
    val dataPercent: List<Int>? = null,
    val content: List<String> = emptyList(),
    val brand: Brand? = null,
) {
    /**
     * A getter rather than a stored field, so it follows kid in every copy; the default kid gives
     * false.
     */
    val v2: Boolean get() = kid != "k0"

    data class Lock(val link: Boolean, val share: Boolean, val domain: Boolean)
    data class Brand(val name: String, val color: String?, val affiliated: Boolean)
}
