package shop.dejavupediem.vpn

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnProfile

/** The user's settings, kept in shared preferences and written into the engine's profile. */
object DejaSettings {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("deja_settings", Context.MODE_PRIVATE)

    /** DNS presets; "auto" keeps the provider's or the network's resolvers. */
    val dnsOptions = listOf(
        DnsOption("auto", "", emptyList(), R.string.deja_dns_auto),
        DnsOption("cloudflare", "Cloudflare", listOf("1.1.1.1", "1.0.0.1")),
        DnsOption("google", "Google", listOf("8.8.8.8", "8.8.4.4")),
        DnsOption("quad9", "Quad9", listOf("9.9.9.9", "149.112.112.112")),
        DnsOption("adguard", "AdGuard", listOf("94.140.14.14", "94.140.15.15")),
    )

    /** Night mode from the stored theme; called before an activity's super.onCreate. */
    fun applyTheme(activity: Activity) {
        val mode = when (theme(activity)) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        if (AppCompatDelegate.getDefaultNightMode() != mode) AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun theme(ctx: Context): String = prefs(ctx).getString("theme", "system") ?: "system"

    /** Stores the theme; the running activities are recreated in it, [activity] in every case. */
    fun setTheme(activity: Activity, theme: String) {
        prefs(activity).edit().putString("theme", theme).apply()
        val mask = Configuration.UI_MODE_NIGHT_MASK
        val night = when (theme) {
            "light" -> Configuration.UI_MODE_NIGHT_NO
            "dark" -> Configuration.UI_MODE_NIGHT_YES
            else -> activity.applicationContext.resources.configuration.uiMode and mask
        }
        // AppCompat recreates them only when the night mode in effect changes.
        val unchanged = activity.resources.configuration.uiMode and mask == night
        applyTheme(activity)
        if (unchanged) activity.recreate()
    }

    fun updateOnOpen(ctx: Context) = prefs(ctx).getBoolean("update_on_open", true)
    fun setUpdateOnOpen(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("update_on_open", on).apply()

    fun connectOnBoot(ctx: Context) = prefs(ctx).getBoolean("connect_on_boot", false)
    fun setConnectOnBoot(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("connect_on_boot", on).apply()

    fun blockWhileReconnecting(ctx: Context) = prefs(ctx).getBoolean("persist_tun", true)
    fun setBlockWhileReconnecting(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("persist_tun", on).apply()

    fun allowLan(ctx: Context) = prefs(ctx).getBoolean("allow_lan", false)
    fun setAllowLan(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("allow_lan", on).apply()

    fun customDns(ctx: Context): List<String> =
        prefs(ctx).getString("dns_custom", "").orEmpty().split(',').filter { it.isNotBlank() }

    /** The chosen DNS option: a preset, or "custom" with the user's servers. */
    fun dns(ctx: Context): DnsOption {
        val id = prefs(ctx).getString("dns", "auto")
        if (id == "custom") return DnsOption("custom", "", customDns(ctx), R.string.deja_dns_custom)
        return dnsOptions.firstOrNull { it.id == id } ?: dnsOptions.first()
    }

    fun setDns(ctx: Context, id: String, servers: List<String> = emptyList()) {
        prefs(ctx).edit().putString("dns", id)
            .apply { if (servers.isNotEmpty()) putString("dns_custom", servers.joinToString(",")) }.apply()
    }

    fun excludedApps(ctx: Context): Set<String> = prefs(ctx).getStringSet("excluded_apps", null).orEmpty()
    fun setExcludedApps(ctx: Context, apps: Set<String>) = prefs(ctx).edit().putStringSet("excluded_apps", apps).apply()

    /** Tunnel ping of a server, as last measured while connected to it. */
    fun recordPing(ctx: Context, key: String, ms: Long) = prefs(ctx).edit().putLong("ping/$key", ms).apply()
    fun lastPing(ctx: Context, key: String): Long? = prefs(ctx).getLong("ping/$key", -1L).takeIf { it >= 0 }

    /** Every setting back to its default. */
    fun reset(activity: Activity) {
        prefs(activity).edit().clear().apply()
        applyTheme(activity)
    }

    /** Writes the settings into a profile before it is handed to the engine. */
    fun applyTo(ctx: Context, p: VpnProfile) {
        val dns = dns(ctx).servers.ifEmpty { SubscriptionStore.providerDns(ctx, SubscriptionStore.activeKey(ctx)) }
        p.mOverrideDNS = dns.isNotEmpty()
        p.mDNS1 = dns.getOrElse(0) { "" }
        p.mDNS2 = dns.getOrElse(1) { "" }
        p.mAllowLocalLAN = allowLan(ctx)
        p.mPersistTun = blockWhileReconnecting(ctx)
        p.mAllowedAppsVpn = HashSet(excludedApps(ctx))
        p.mAllowedAppsVpnAreDisallowed = true
    }

    /** Writes the settings into the engine's saved profile, so the next connection uses them. */
    fun reapplyToSaved(ctx: Context) {
        ProfileManager.getLastConnectedVpn()?.let { applyTo(ctx, it) }
    }
}
