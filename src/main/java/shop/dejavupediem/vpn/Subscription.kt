package shop.dejavupediem.vpn

import android.content.Context
import android.net.Uri

import de.blinkt.openvpn.R

/** Paired, fetched VPN subscription — server list + optional status profile. */
data class Subscription(
    val id: String,
    val kind: String,              // KIND_FILE | KIND_LINK
    val url: String,
    val name: String,
    val checkedAt: Long,
    val servers: List<Server>,
    val usage: Usage? = null,
    val status: SubStatus = SubStatus.UNKNOWN,
    val devices: Devices? = null,
    val customName: String = "",
    val pinned: Boolean = false,
    val pass: String = "",
    val offline: Boolean = false,
    val viaBackup: Boolean = false,
    val extras: Extras = Extras(),
    val rotPass: String = "",
    val pinAsked: Boolean = false,
    val deja: String = "",
) {
    /** Link record: Premium parses from [pass] and the token in [url]. */
    val isLink: Boolean get() = kind == KIND_LINK

    /** Hostname we're trusting (link records); "" for file records. */
    val domain: String get() = if (isLink) Uri.parse(url).host.orEmpty() else ""

    /**
     * Re-parsed on every read, with no caching, so title() parses once per call.
     */
    val premium: PremiumPass? get() =
        if (isLink) Premium.parse(pass, Premium.tokenOf(url), mainHost = domain) else null

    /** Display title: user rename > provider hint > link-locked label > hostname. */
    fun title(ctx: Context): String = customName.ifBlank {
        // The link-locked label applies only when Premium reports lock.link; otherwise the
        // hostname is shown, which may be empty.
        name.ifBlank { if (premium?.lock?.link == true) ctx.getString(R.string.deja_subscription) else domain }
    }

    companion object {
        /**
         * The kind field is compared against these exact strings, so changing a value stops
         * existing records from matching.
         */
        const val KIND_FILE = "file"
        const val KIND_LINK = "link"
    }
}
