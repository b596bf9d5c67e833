/*
 * Drives SettingsActivity as a user would: Robo.tap finds a row by its visible title and clicks
 * its nearest clickable ancestor, Robo.choose and Robo.fill answer the sheet or prompt that opens,
 * and Robo.press confirms a dialog. The tests then check DejaSettings, the connected profile,
 * started intents, the clipboard and toasts, and drive pause and configuration changes through the
 * same controller that built the activity.
 */
package shop.dejavupediem.vpn

import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.res.Configuration
import android.os.LocaleList
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnProfile
import de.blinkt.openvpn.core.VpnStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app get() = Robo.app
    private val controller = lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup() }
    private val a get() = controller.value.get()
    private val list get() = a.findViewById<View>(R.id.list_container)

    @Before fun setUp() = Robo.reset()

    private fun tap(title: Int) = Robo.tap(list, app.getString(title))
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun alertText() = Robo.texts(Robo.dialog().window!!.decorView)

    @Test fun themeAndLanguagePickersApply() {
        tap(R.string.deja_set_appearance); Robo.choose("Dark")
        assertEquals("dark", DejaSettings.theme(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The system locales are saved before switching so that picking the system entry can be
        // reproduced: recreateInAppLocales falls back to them once the app's locale list is empty.
        val system = a.resources.configuration.locales
        tap(R.string.deja_set_language); Robo.choose("Русский")
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        recreateInAppLocales(system)
        assertTrue("Язык" in Robo.texts(list))
        // The row is found by its Russian title since the screen is now in Russian; the system
        // choice clears the app locales, which brings the English title back.
        Robo.tap(list, "Язык"); Robo.choose("Как в системе")
        recreateInAppLocales(system)
        assertTrue("Language" in Robo.texts(list))
    }

    @Test fun appearanceRowShowsAChoiceThatKeepsTheNightModeInEffect() {
        tap(R.string.deja_set_appearance); Robo.choose("Light")
        // subList(1, 3) skips the first visible text and takes the appearance title and the value
        // it shows.
        assertEquals(listOf("Appearance", "Light"), Robo.texts(list).subList(1, 3))
    }

    @Test fun onlyLinkRowsShowAChevron() {
        // Goes from the row's title text two parents up to the row and asks whether its chevron is
        // shown; isShown is false if the view or any ancestor is not visible.
        fun chevron(title: Int) = (Robo.all<TextView>(list).first { it.text == app.getString(title) }.parent.parent as View)
            .findViewById<View>(R.id.chevron).isShown
        assertEquals(listOf(false, false, true), listOf(R.string.deja_set_boot, R.string.deja_set_hwid, R.string.deja_set_split).map(::chevron))
    }

    /** What Android does once the app has set its locales: the running screen is recreated in them. */
    private fun recreateInAppLocales(system: LocaleList) {
        val locales = AppCompatDelegate.getApplicationLocales()
        // A copy of the current configuration with only the locales replaced, by the app's list if
        // set, else the saved system list; unwrap yields the platform LocaleList that setLocales
        // takes.
        controller.value.configurationChange(Configuration(a.resources.configuration)
            .apply { setLocales(if (locales.isEmpty) system else locales.unwrap() as LocaleList) })
    }

    @Test fun togglesAreSavedAndWrittenIntoTheProfileOnLeaving() {
        ProfileManager.setConnectedVpnProfile(app, VpnProfile("p"))
        tap(R.string.deja_set_update_on_open); tap(R.string.deja_set_boot); tap(R.string.deja_set_persist); tap(R.string.deja_set_lan)
        assertEquals(listOf(false, true, false, true), listOf(DejaSettings.updateOnOpen(app), DejaSettings.connectOnBoot(app),
            DejaSettings.blockWhileReconnecting(app), DejaSettings.allowLan(app)))
        // Pausing is what writes the toggles into the profile, so it is read only afterwards:
        // allow-LAN, now on, gives mAllowLocalLAN true, and block-while-reconnecting, now off,
        // gives mPersistTun false.
        controller.value.pause()
        val p = ProfileManager.getLastConnectedVpn()!!
        assertTrue(p.mAllowLocalLAN)
        assertFalse(p.mPersistTun)
    }

    @Test fun dnsPresetCustomAndRefusedEntries() {
        // The label, with two spaces each side of the dot, must match the sheet's text exactly for
        // Robo.choose to find it.
        tap(R.string.deja_set_dns); Robo.choose("Cloudflare  ·  1.1.1.1")
        assertEquals(listOf("1.1.1.1", "1.0.0.1"), DejaSettings.dns(app).servers)
        // Custom servers are comma-separated and may mix IPv4 and IPv6; the row then shows them as
        // typed.
        tap(R.string.deja_set_dns); Robo.choose("Custom…"); Robo.fill("9.9.9.9, 2606:4700::1111")
        assertEquals(listOf("9.9.9.9", "2606:4700::1111"), DejaSettings.dns(app).servers)
        assertTrue("9.9.9.9, 2606:4700::1111" in Robo.texts(list))
        // A host name is refused: the prompt shows the invalid message and the earlier custom list
        // stays saved.
        tap(R.string.deja_set_dns); Robo.choose("Custom…"); Robo.fill("dns.example")
        assertTrue(app.getString(R.string.deja_dns_invalid) in alertText())
        assertEquals(listOf("9.9.9.9", "2606:4700::1111"), DejaSettings.customDns(app))
    }

    @Test fun copyAllLinksSkipsLockedOnes() {
        tap(R.string.deja_copy_all_links)
        assertTrue(app.getString(R.string.deja_copy_all_none) in alertText())
        val passes = Passes().apply { install() }
        // The panel's team user gets a premium pass that locks its link, issued by the Passes
        // helper installed above; with demo unlocked and F added from a file, the clipboard must
        // hold only the demo link.
        Robo.panelData { getJSONObject("users").put("team", Robo.user("team")
            .put("premium", passes.pass("team", JSONObject().put("lock", JSONObject().put("link", true))))) }
        Robo.addLink("https://panel.example/sub/demo")
        Robo.addLink("https://panel.example/sub/team")
        SubscriptionStore.addFile(app, "F", Robo.OVPN, "", "")
        tap(R.string.deja_copy_all_links)
        assertEquals("https://panel.example/sub/demo", clip())
    }

    @Test fun resetSettingsThenResetApp() {
        DejaSettings.setAllowLan(app, true)
        tap(R.string.deja_set_reset); Robo.choose(app.getString(R.string.deja_reset_settings)); Robo.press()
        assertFalse(DejaSettings.allowLan(app))
        assertEquals(app.getString(R.string.deja_reset_done), ShadowToast.getTextOfLatestToast())

        ProfileManager.setConnectedVpnProfile(app, VpnProfile("p").apply { mConnections = listOf(VpnProfile.Connection("h", 1, "udp")) })
        // Starts the stub engine service, which reports the profile connected, so the VPN is
        // active before the app is reset.
        Robo.engine()
        assertTrue(VpnStatus.isVPNActive())
        tap(R.string.deja_set_reset); Robo.choose(app.getString(R.string.deja_reset_app)); Robo.press()
        assertFalse(VpnStatus.isVPNActive())
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        assertFalse(am.isApplicationUserDataCleared)
        // Resetting the app stops the VPN at once but clears user data later: the flag is still
        // false right after, and true once the main looper has run 700 ms of delayed work.
        shadowOf(a.mainLooper).idleFor(java.time.Duration.ofMillis(700))
        assertTrue(am.isApplicationUserDataCleared)
    }

    @Test fun rowsOpenTheirScreensAndPages() {
        // Taps the row and names what it started: the component class for an explicit intent,
        // otherwise the action and data, such as android.intent.action.VIEW followed by a link.
        fun opened(title: Int): String { tap(title); return shadowOf(app).nextStartedActivity.let { it.component?.className ?: "${it.action} ${it.dataString}" } }
        assertEquals(SplitTunnelActivity::class.java.name, opened(R.string.deja_set_split))
        assertEquals(LeakCheckActivity::class.java.name, opened(R.string.deja_leak_title))
        assertEquals("android.intent.action.VIEW https://dejavupediem.shop/privacy", opened(R.string.deja_set_privacy))
        assertEquals("android.intent.action.VIEW mailto:support@dejavupediem.shop", opened(R.string.deja_set_contact))
        tap(R.string.deja_set_killswitch); Robo.press()
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
        Robo.all<ImageView>(list).single { it.contentDescription == app.getString(R.string.deja_copy) }.performClick()
        assertEquals(DeviceId.hwid(app), clip())
        assertTrue("2.1.4 (16)" in Robo.texts(list))
    }
}
