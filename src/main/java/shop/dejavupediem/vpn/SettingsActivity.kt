package shop.dejavupediem.vpn

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import de.blinkt.openvpn.R

/**
 * Settings screen: section headers, then rows of [icon tile · title + detail ·
 * trailing accessory].
 *
 *  - Appearance / language pickers apply the chosen value.
 *  - DNS offers the presets plus a custom entry of 1–2 IPv4/IPv6 servers.
 *  - Split tunneling opens a dedicated per-app screen.
 *  - Reset (reset settings / reset app) confirms first; reset-app drops the
 *    tunnel, then clears app data through ActivityManager.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the theme before super.onCreate.
        DejaSettings.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_screen)
        padForSystemBars()

        // The back row is labelled with the app name and just closes this screen.
        findViewById<TextView>(R.id.back_label).setText(R.string.app)
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.screen_title).setText(R.string.deja_settings)
        // render() runs from onResume, so the lateinit list must be assigned here before the first
        // resume.
        list = GroupedList(this, findViewById(R.id.list_container))
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so values changed on other screens show up, such as the
        // split-tunnel count or a reset.
        render()
    }

    private lateinit var list: GroupedList

    private fun render() {
        // render() adds every row again, so the old rows must go first or each resume would
        // duplicate the list.
        list.clear()

        // Appearance
        list.section(getString(R.string.deja_set_display))
        list.link(R.drawable.ic_contrast, R.color.deja_indigo, getString(R.string.deja_set_appearance),
            themeLabel(DejaSettings.theme(this))) { chooseTheme() }
        list.link(R.drawable.ic_globe, R.color.deja_accent, getString(R.string.deja_set_language),
            languageLabel(currentLanguage())) { chooseLanguage() }

        // Connection
        list.section(getString(R.string.deja_set_connection))
        list.toggle(R.drawable.ic_refresh, R.color.deja_accent, getString(R.string.deja_set_update_on_open),
            checked = DejaSettings.updateOnOpen(this)) { DejaSettings.setUpdateOnOpen(this, it) }
        list.toggle(R.drawable.ic_power, R.color.deja_green, getString(R.string.deja_set_boot),
            checked = DejaSettings.connectOnBoot(this)) { DejaSettings.setConnectOnBoot(this, it) }
        list.footer(getString(R.string.deja_set_connection_footer))

        // Protection
        list.section(getString(R.string.deja_set_protection))
        list.link(R.drawable.ic_shield, R.color.deja_danger, getString(R.string.deja_set_killswitch),
            getString(R.string.deja_set_up)) { explainKillSwitch() }
        list.toggle(R.drawable.ic_lock, R.color.deja_indigo, getString(R.string.deja_set_persist),
            checked = DejaSettings.blockWhileReconnecting(this)) {
            DejaSettings.setBlockWhileReconnecting(this, it)
        }
        list.footer(getString(R.string.deja_set_protection_footer))

        // Network
        list.section(getString(R.string.deja_set_network))
        list.link(R.drawable.ic_globe, R.color.deja_blue, getString(R.string.deja_set_dns),
            dnsLabel()) { chooseDns() }
        list.toggle(R.drawable.ic_wifi, R.color.deja_teal, getString(R.string.deja_set_lan),
            checked = DejaSettings.allowLan(this)) { DejaSettings.setAllowLan(this, it) }
        // A count of zero uses the dedicated "all apps" string instead of a zero plural.
        val splitCount = DejaSettings.excludedApps(this).size
        list.link(R.drawable.ic_apps, R.color.deja_purple, getString(R.string.deja_set_split),
            if (splitCount == 0) getString(R.string.deja_set_split_all)
            else resources.getQuantityString(R.plurals.deja_set_split_excluded, splitCount, splitCount)) {
            startActivity(Intent(this, SplitTunnelActivity::class.java))
        }
        // DNS leak check screen.
        list.link(R.drawable.ic_shield_check, R.color.deja_green, getString(R.string.deja_leak_title)) {
            startActivity(Intent(this, LeakCheckActivity::class.java))
        }
        // "Copy all links" — every link subscription URL, copied as one
        // newline-separated set.
        list.link(R.drawable.ic_clipboard, R.color.deja_accent, getString(R.string.deja_copy_all_links)) {
            copyAllLinks()
        }
        list.link(R.drawable.ic_refresh, R.color.deja_danger, getString(R.string.deja_set_reset)) {
            chooseReset()
        }
        list.footer(getString(R.string.deja_set_network_footer))

        // About
        list.section(getString(R.string.deja_set_about))
        list.link(R.drawable.ic_doc, R.color.deja_muted, getString(R.string.deja_set_privacy)) {
            open(getString(R.string.deja_privacy_url))
        }
        list.link(R.drawable.ic_code, R.color.deja_muted, getString(R.string.deja_set_source)) {
            open(getString(R.string.deja_source_url))
        }
        list.link(R.drawable.ic_mail, R.color.deja_muted, getString(R.string.deja_set_contact)) {
            open("mailto:${getString(R.string.deja_support_email)}")
        }
        // Read once per render; the copy action copies this same value shown in the row.
        val hwid = DeviceId.hwid(this)
        list.copyRow(R.drawable.ic_key, R.color.deja_muted, getString(R.string.deja_set_hwid), hwid) {
            copy(getString(R.string.deja_set_hwid), hwid, R.string.deja_hwid_copied)
        }
        // This row has no click handler; it only shows the version string.
        list.link(R.drawable.ic_info, R.color.deja_muted, getString(R.string.deja_set_version),
            "2.1.4 (16)", onClick = null)

        // A known newer build gets its own row that opens the update.
        UpdateCheck.known(this)?.let { available ->
            list.link(R.drawable.ic_arrow_down, R.color.deja_green,
                getString(R.string.deja_app_update_title), available.versionName) {
                UpdateCheck.open(this)
            }
        }
        list.footer(getString(R.string.deja_set_legal))
    }

    /** List-row detail label for the current DNS choice. */
    private fun dnsLabel(): String = DejaSettings.dns(this).let { option ->
        if (option.id == "custom") {
            // Summarize custom entries inline: "1.1.1.1, 8.8.8.8".
            option.servers.joinToString(", ").ifBlank { option.label(this) }
        } else {
            // Presets show only their name here; the custom branch lists its servers instead and
            // falls back to the name when none are stored.
            option.label(this)
        }
    }

    /**
     * iOS-style action sheet: the presets plus "Custom…", which opens a
     * prompt for one or two DNS IPs.
     */
    private fun chooseDns() {
        val actions = DejaSettings.dnsOptions.map { option ->
            IosAction(
                "${option.label(this)}${if (option.servers.isNotEmpty()) "  ·  ${option.servers.first()}" else ""}",
            ) {
                // Presets are stored by id alone; only the custom entry carries its own server
                // list.
                DejaSettings.setDns(this, option.id)
                render()
            }
        } + IosAction("${getString(R.string.deja_dns_custom)}…") {
            iosPrompt(
                this,
                title = getString(R.string.deja_dns_custom),
                message = getString(R.string.deja_dns_custom_hint),
                placeholder = "1.1.1.1, 8.8.8.8",
                initial = DejaSettings.customDns(this).joinToString(", "),
                okLabel = getString(R.string.deja_save),
            ) { entered ->
                // One or two IPv4/IPv6 entries, separated by commas or spaces —
                // anything else (hostnames, garbage) is refused, not saved.
                val servers = entered.split(',', ' ')
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                if (servers.isEmpty() || servers.any { !isIp(it) }) {
                    iosAlert(getString(R.string.deja_dns_invalid), null,
                        actions = listOf(IosAction(getString(android.R.string.ok))))
                } else {
                    DejaSettings.setDns(this, "custom", servers.take(2))
                    render()
                }
            }
        }
        iosActionSheet(
            this,
            title = getString(R.string.deja_set_dns),
            actions = actions + IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
        )
    }

    /** Plain IPv4/IPv6 (no CIDR, no hostnames); custom resolvers are IPs only. */
    private fun isIp(value: String): Boolean =
        Regex("""^(\d{1,3})(\.\d{1,3}){3}$""").matches(value)
            && value.split('.').all { it.toInt() in 0..255 }
            || (value.contains(':') && Regex("""^[0-9a-fA-F:]+$""").matches(value))

    private fun explainKillSwitch() {
        iosAlert(
            title = getString(R.string.deja_ks_title),
            message = getString(R.string.deja_ks_message),
            actions = listOf(
                IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
                IosAction(getString(R.string.deja_ks_open), IosAction.Style.PREFERRED) {
                    // Fall back to the wireless settings where the VPN page is missing.
                    try {
                        startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                    }
                },
            ),
        )
    }

    private fun themeLabel(theme: String) = getString(
        when (theme) {
            "light" -> R.string.deja_theme_light
            "dark" -> R.string.deja_theme_dark
            else -> R.string.deja_theme_system
        },
    )

    private fun chooseTheme() {
        val actions = listOf("system", "light", "dark").map { theme ->
            IosAction("${themeLabel(theme)}${if (DejaSettings.theme(this) == theme) "  ✓" else ""}") {
                // Picking the theme that is already active writes nothing.
                if (DejaSettings.theme(this) != theme) {
                    DejaSettings.setTheme(this, theme)
                }
            }
        }
        iosActionSheet(
            this,
            title = getString(R.string.deja_set_appearance),
            actions = actions + IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
        )
    }

    private fun languageLabel(tag: String) = getString(
        when (tag) {
            "en" -> R.string.deja_lang_en
            "tr" -> R.string.deja_lang_tr
            "ru" -> R.string.deja_lang_ru
            "fa" -> R.string.deja_lang_fa
            else -> R.string.deja_lang_system
        },
    )

    /** Empty tag means "follow the system"; otherwise a BCP-47 tag we ship. */
    private fun currentLanguage(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        // Only the language part is kept, so a stored "en-US" reads as "en".
        val tag = if (locales.isEmpty) "" else locales[0]?.language ?: ""
        // Any language outside LANGUAGES is reported as "", so the row shows the system-default
        // label instead of an unknown one.
        return if (tag in LANGUAGES) tag else ""
    }

    private fun chooseLanguage() {
        val current = currentLanguage()
        val actions = LANGUAGES.map { tag ->
            IosAction("${languageLabel(tag)}${if (current == tag) "  ✓" else ""}") {
                // Picking the active language makes no locale change, which avoids a needless
                // recreate.
                if (current != tag) {
                    // An empty tag gives an empty locale list, which hands the choice back to the
                    // system. AppCompat recreates running activities after a locale change, so no
                    // render() call is made here.
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                }
            }
        }
        iosActionSheet(
            this,
            title = getString(R.string.deja_set_language),
            actions = actions + IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
        )
    }

    /**
     * Reset sheet: reset settings or reset the whole app, each confirmed first.
     * Reset app drops the tunnel, then clears all app data (ActivityManager).
     */
    private fun chooseReset() {
        iosActionSheet(
            this,
            title = getString(R.string.deja_set_reset),
            actions = listOf(
                IosAction(getString(R.string.deja_reset_settings), IosAction.Style.DESTRUCTIVE,
                    R.drawable.ic_gear) {
                    // A second alert confirms the choice, so one tap on the sheet never resets
                    // anything by itself.
                    iosAlert(
                        title = getString(R.string.deja_reset_settings),
                        message = getString(R.string.deja_reset_settings_msg),
                        actions = listOf(
                            IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
                            IosAction(getString(R.string.deja_reset_settings),
                                IosAction.Style.DESTRUCTIVE) {
                                // Settings go back to defaults, and the list is redrawn at once so
                                // the rows show them without leaving the screen.
                                DejaSettings.reset(this)
                                render()
                                Toast.makeText(this, R.string.deja_reset_done, Toast.LENGTH_SHORT).show()
                            },
                        ))
                },
                IosAction(getString(R.string.deja_reset_app), IosAction.Style.DESTRUCTIVE,
                    R.drawable.ic_trash) {
                    // Same two-step confirmation as reset settings; only the destructive button
                    // reaches resetApp.
                    iosAlert(
                        title = getString(R.string.deja_reset_app),
                        message = getString(R.string.deja_reset_app_msg),
                        actions = listOf(
                            IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
                            IosAction(getString(R.string.deja_reset_app),
                                IosAction.Style.DESTRUCTIVE) {
                                resetApp()
                            },
                        ))
                },
                IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
            ),
        )
    }

    /**
     * Reached only from the confirmation alert in chooseReset. Nothing is shown afterwards,
     * because the process does not outlive the wipe.
     */
    private fun resetApp() {
        VpnControl.disconnect(this)
        // Give the disconnect a moment to settle before the data wipe is invoked;
        // the wipe kills this process, so nothing here runs after it returns.
        window.decorView.postDelayed({
            // The system call wipes this app's data and ends the process, so the work must already
            // be posted; running it straight after disconnect would skip the 700 ms wait.
            getSystemService(ActivityManager::class.java).clearApplicationUserData()
        }, 700L)
    }

    /**
     * Copies the URL of every link subscription as one newline-separated set,
     * skipping premium passes whose link is locked.
     */
    private fun copyAllLinks() {
        // A missing premium or lock object counts as unlocked; only an explicit true lock hides
        // the link.
        val urls = SubscriptionStore.all(this)
            .filter { it.isLink && it.premium?.lock?.link != true }
            .map { it.url }
        // With nothing to copy, an alert replaces the copy, so the clipboard keeps its previous
        // content.
        if (urls.isEmpty()) {
            iosAlert(getString(R.string.deja_copy_all_links),
                getString(R.string.deja_copy_all_none),
                actions = listOf(IosAction(getString(android.R.string.ok))))
            return
        }
        val manager = getSystemService(ClipboardManager::class.java)
        val clip = ClipData.newPlainText(
            getString(R.string.deja_copy_all_links), urls.joinToString("\n"))
        // Mark the clip sensitive so Android 13+ keeps it out of the clipboard preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The extra is only read from Android 13, hence the version check.
            clip.description.extras =
                PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }
        manager.setPrimaryClip(clip)
        // From Android 13 the system shows its own copy confirmation, so the toast would duplicate
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, R.string.deja_links_copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun copy(label: String, value: String, @StringRes toast: Int) {
        val manager = getSystemService(ClipboardManager::class.java)
        manager.setPrimaryClip(ClipData.newPlainText(label, value))
        // Android 13+ shows its own copied confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
        }
    }

    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // No client for this scheme — nothing else to offer here.
        }
    }

    /** Re-applies the settings to the saved profile on the way out. */
    override fun onPause() {
        super.onPause()
        // Runs on every pause, including trips to sub-screens and system settings, so the saved
        // profile follows each change made here.
        DejaSettings.reapplyToSaved(this)
    }

    companion object {
        /** "" = follow system; otherwise a BCP-47 tag we ship translations for. */
        private val LANGUAGES = listOf("", "en", "tr", "ru", "fa")
    }
}
