/*
 * Exercises MainActivity end to end: the order of the subscription list, connecting and
 * disconnecting, starting on boot, status rows built from panel data, the per-row actions sheet,
 * provider features carried by a signed pass, and reminder notifications. Subscriptions are set up
 * through SubscriptionStore or Robo.addLink, and panel answers are shaped with Robo.panelData,
 * before MainActivity is launched. Work that finishes later, such as pings, refreshes and the
 * engine service, is awaited with Robo.idleUntil rather than read at once. Passes signs premium
 * passes with its own keys, and teamWithPass installs those keys before the panel hands out a
 * pass.
 */
package shop.dejavupediem.vpn

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = Robo.app
    /**
     * One Passes per test instance. Its keys count only once install() hands them to Premium.
     */
    private val passes = Passes()

    @Before fun setUp() = Robo.reset()

    /**
     * Starts from the package's launch intent, as a tap on the launcher icon would. The !! fails
     * the test if the app declares no launcher entry.
     */
    private fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun list(a: MainActivity) = a.findViewById<View>(R.id.list_container)
    private fun detail(a: MainActivity) = a.findViewById<TextView>(R.id.state_detail).text.toString()

    /** The panel's user "team" with a pass signed by the test key, and [user] applied. */
    private fun teamWithPass(features: JSONObject, user: JSONObject.() -> Unit = {}) {
        passes.install()
        // The pass is signed for the token "team" and stored as the user's premium field. The user
        // block then adds more fields to the same user object.
        Robo.panelData { getJSONObject("users").put("team", Robo.user("team").put("premium", passes.pass("team", features)).apply(user)) }
    }

    /**
     * Each name shows up twice among the list's texts. The pinned Home's pair must come before
     * Office's, even though Office was added first.
     */
    @Test fun launcherListsSubscriptionsPinnedFirst() {
        SubscriptionStore.addFile(app, "Office", Robo.OVPN, "u", "p")
        val home = SubscriptionStore.addFile(app, "Home", Robo.OVPN, "u", "p")
        SubscriptionStore.setPinned(app, home.id, true)
        val shown = Robo.texts(list(launch())).filter { it == "Home" || it == "Office" }
        assertEquals(listOf("Home", "Home", "Office", "Office"), shown)
    }

    /**
     * Settings made before the tap must reach the built profile: LAN access and the custom DNS.
     * Tapping the server row stores its key as active, builds a profile named after the row, and
     * starts OpenVPNService.
     */
    @Test fun connectsShowsPingAndExitThenDisconnects() {
        DejaSettings.setAllowLan(app, true)
        DejaSettings.setDns(app, "custom", listOf("9.9.9.9"))
        val server = Robo.addLink("https://panel.example/sub/demo").servers[0]
        val a = launch()
        Robo.tap(list(a), "Germany · Frankfurt")

        assertEquals(server.key, SubscriptionStore.activeKey(app))
        val profile = ProfileManager.getLastConnectedVpn()!!
        assertEquals("Germany · Frankfurt", profile.mName)
        assertEquals("de.vpn.example", profile.mConnections[0].host)
        assertTrue(profile.mAllowLocalLAN)
        assertEquals("9.9.9.9", profile.mDNS1)
        val started = shadowOf(app).nextStartedService
        assertEquals(OpenVPNService::class.java.name, started.component!!.className)

        // The host runs the engine's service as Android would.
        Robo.engine(started)
        // Waits until a ping time is known and the detail line names the exit location reported
        // once the tunnel is up. The ping is also stored per server key.
        Robo.idleUntil { a.pingMs != null && "Amsterdam, Netherlands" in detail(a) }
        assertTrue(detail(a).startsWith("Germany · Frankfurt · "))
        assertNotNull(DejaSettings.lastPing(app, server.key))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.graph).visibility)

        // After disconnect the VPN is inactive, the disconnect button is gone and the detail line
        // is empty.
        a.findViewById<View>(R.id.disconnect).performClick()
        Robo.idleUntil { !a.connected }
        assertFalse(VpnStatus.isVPNActive())
        assertEquals(View.GONE, a.findViewById<View>(R.id.disconnect).visibility)
        assertEquals("", detail(a))
    }

    /**
     * Boot alone starts nothing. Only after connect-on-boot is set does the same broadcast start
     * OpenVPNService with the active server, here the second one, with LAN access kept.
     */
    @Test fun bootConnectsToTheActiveServerOnlyWhenAsked() {
        DejaSettings.setAllowLan(app, true)
        val server = Robo.addLink("https://panel.example/sub/demo").servers[1]
        SubscriptionStore.setActiveKey(app, server.key)
        // Idling the main looper lets the boot receiver run before the check.
        fun boot() = app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)).also { shadowOf(app.mainLooper).idle() }
        boot()
        assertNull(shadowOf(app).nextStartedService)

        DejaSettings.setConnectOnBoot(app, true)
        boot()
        assertEquals(OpenVPNService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val profile = ProfileManager.getLastConnectedVpn()!!
        assertEquals(server.name to server.address, profile.mName to profile.mConnections[0].host)
        assertTrue(profile.mAllowLocalLAN)
    }

    @Test fun serverRowsShowTheirTimes() {
        Robo.addLink("https://panel.example/sub/demo")
        val a = launch()
        // Passes once two rows show a time such as "42 ms", meaning one time for each of the two
        // server rows.
        Robo.idleUntil { Robo.texts(list(a)).count { it.matches(Regex("\\d+ ms")) } == 2 }
    }

    @Test fun statusLinesNoticesAndOffline() {
        // The pass turns on the notices and servers content and locks sharing. The user block adds
        // a warning notice and a text for the nl server.
        teamWithPass(JSONObject().put("content", JSONArray(listOf("notices", "servers"))).put("lock", JSONObject().put("share", true))) {
            put("deja", JSONObject()
                .put("notices", JSONArray().put(JSONObject().put("id", "n1").put("level", "warning").put("text", JSONObject().put("en", "Maintenance tonight"))))
                .put("servers", JSONObject().put("nl", JSONObject().put("text", JSONObject().put("en", "Fast in EU")))))
        }
        // Three links are added while StubServers runs. Stopping it afterwards makes every refresh
        // fail, so each subscription turns offline.
        Robo.addLink("https://panel.example/sub/demo")
        Robo.addLink("https://panel.example/sub/team")
        Robo.addLink("https://panel.example/sub/full")
        stubs.StubServers.stop()
        // The finally block restarts StubServers even if the wait fails, so later tests find it
        // running. One more looper idle lets the list redraw after the last subscription turns
        // offline.
        val a = try {
            launch().also { a -> Robo.idleUntil { SubscriptionStore.all(app).all { it.offline } }; shadowOf(a.mainLooper).idle() }
        } finally {
            stubs.StubServers.start()
        }
        val shown = Robo.texts(list(a))
        // Rows from all three links must be present at once: usage, device counts, the welcome
        // text, the notice, the server text, the device-limit notice, and the offline row.
        val expected = listOf("1.0 GB of 10.0 GB", "Devices: 1 of 3", "Welcome to the demo", "Maintenance tonight", "Fast in EU",
            app.getString(R.string.deja_notice_device_limit), "Devices: 1 of 1", app.getString(R.string.deja_offline))
        assertTrue(shown.toString(), shown.containsAll(expected))
        assertTrue(shown.any { it.startsWith("Expires ") })
        // The team's pass locks sharing: its sheet has no QR code.
        Robo.tap(list(a), app.getString(R.string.deja_actions), 1)
        assertFalse(app.getString(R.string.deja_share_qr) in Robo.sheet())
    }

    @Test fun requiredUpdateRowOpensTheUpdate() {
        val a = launch()
        // The row appears without any subscription being added. Tapping it opens the download
        // page.
        val row = "Update to 2.2.0 to keep connecting"
        Robo.idleUntil { row in Robo.texts(list(a)) }
        Robo.tap(list(a), row)
        assertEquals("https://vpn-updates.example/app/download/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun linkActions() {
        Robo.addLink("https://panel.example/sub/demo")
        val a = launch()
        // Opens the actions sheet of the only row and chooses label in it.
        fun sheet(label: String) { Robo.tap(list(a), a.getString(R.string.deja_actions)); Robo.choose(label) }
        Robo.tap(list(a), a.getString(R.string.deja_actions))
        // A link row offers six actions, in this order.
        assertEquals(listOf("Refresh", "Rename", "Pin", "Change link", "Share as QR code", "Remove"), Robo.sheet())
        Robo.choose("Rename"); Robo.fill("Work")
        assertTrue("Work" in Robo.texts(list(a)))

        sheet("Share as QR code")
        // The QR dialog must hold exactly one image view with a drawable.
        assertNotNull(Robo.all<ImageView>(Robo.dialog().window!!.decorView).single { it.drawable != null })

        // Changing the link refreshes from the new address. The name becomes Team, and the stored
        // url is the one the panel's answer gives, not the one typed.
        sheet("Change link"); Robo.fill("https://panel.example/sub/team")
        Robo.idleUntil { SubscriptionStore.all(app)[0].name == "Team" }
        assertEquals("https://panel.example/open/team", SubscriptionStore.all(app)[0].url)

        sheet("Pin")
        assertTrue(SubscriptionStore.all(app)[0].pinned)

        sheet("Remove")
        // Removal asks for confirmation before anything is deleted. Afterwards the list shows the
        // empty text.
        Robo.press()
        assertTrue(SubscriptionStore.all(app).isEmpty())
        assertTrue(app.getString(R.string.deja_empty) in Robo.texts(list(a)))
    }

    /**
     * There are four files, three of them pinned, so the row at index 3 is the only unpinned one.
     * A file row offers Log-in in place of the link actions. A blank name is refused with the
     * required-name message and nothing is saved. A real name and password are saved on the file's
     * single server. A fourth pin shows the pin-limit message and is not stored.
     */
    @Test fun fileActionsLoginPinLimitAndMove() {
        val files = (1..4).map { SubscriptionStore.addFile(app, "F$it", Robo.OVPN, "", "") }
        files.take(3).forEach { SubscriptionStore.setPinned(app, it.id, true) }
        val a = launch()
        val actions = a.getString(R.string.deja_actions)
        Robo.tap(list(a), actions, 3)
        assertEquals(listOf("Rename", "Log-in", "Pin", "Remove"), Robo.sheet())
        Robo.choose("Log-in"); Robo.fill(" ", "secret")
        assertTrue(app.getString(R.string.deja_username_required) in Robo.texts(Robo.dialog().window!!.decorView))
        assertEquals("", SubscriptionStore.get(app, files[3].id)!!.servers[0].username)
        Robo.tap(list(a), actions, 3); Robo.choose("Log-in"); Robo.fill("alice", "secret")
        assertEquals("alice" to "secret", SubscriptionStore.get(app, files[3].id)!!.servers[0].let { it.username to it.password })

        Robo.tap(list(a), actions, 3); Robo.choose("Pin")
        assertTrue(app.getString(R.string.deja_pin_limit) in Robo.texts(Robo.dialog().window!!.decorView))
        assertFalse(SubscriptionStore.get(app, files[3].id)!!.pinned)

        // Move down on the first pinned row swaps F1 and F2 within the pinned group. The last
        // pinned row, at index 2, is not offered Move down.
        Robo.tap(list(a), actions, 0); Robo.choose("Move down")
        // files[0] was taken before it was pinned, so copy(pinned = true) is needed for sameGroup
        // to look in the pinned group.
        assertEquals(listOf("F2", "F1", "F3"), SubscriptionStore.sameGroup(app, files[0].copy(pinned = true)).map { it.name })
        Robo.tap(list(a), actions, 2)
        assertFalse("Move down" in Robo.sheet())
    }

    /**
     * Link subscriptions stand above files even when a file was added first. A move between the
     * files shows in the list order.
     */
    @Test fun kindsStandTogetherAndAMoveShowsInTheirOrder() {
        SubscriptionStore.addFile(app, "F1", Robo.OVPN, "", "")
        Robo.addLink("https://panel.example/sub/demo")
        SubscriptionStore.addFile(app, "F2", Robo.OVPN, "", "")
        val a = launch()
        // distinct() removes the repeats, because each name shows up more than once among the row
        // texts.
        fun order() = Robo.texts(list(a)).filter { it in setOf("Demo VPN", "F1", "F2") }.distinct()
        assertEquals(listOf("Demo VPN", "F1", "F2"), order())
        Robo.tap(list(a), a.getString(R.string.deja_actions), 1); Robo.choose("Move down")
        assertEquals(listOf("Demo VPN", "F2", "F1"), order())
    }

    /**
     * Update-on-open is off, so the only refresh is the one from the sheet. Its device-limit
     * answer shows as a toast.
     */
    @Test fun refreshOverTheDeviceLimitShowsItsNotice() {
        DejaSettings.setUpdateOnOpen(app, false)
        Robo.addLink("https://panel.example/sub/full")
        val a = launch()
        Robo.tap(list(a), a.getString(R.string.deja_actions)); Robo.choose("Refresh")
        Robo.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.deja_notice_device_limit), ShadowToast.getTextOfLatestToast())
    }

    @Test fun brandDescriptionsOrderRecommendedAndTags() {
        // The pass allows servers content, a brand name and colour, and a description for de. The
        // user lists de before nl, yet nl comes first because of its order and recommended mark.
        // Its line joins Recommended, its text and the capitalised tags.
        teamWithPass(JSONObject().put("content", JSONArray(listOf("servers")))
            .put("brand", JSONObject().put("name", "Acme VPN").put("color", "#FF8800"))
            .put("serverDescriptions", JSONObject().put("de", "Close to you"))) {
            put("servers", JSONArray(listOf("de", "nl"))).put("deja", JSONObject().put("servers", JSONObject().put("nl", JSONObject()
                .put("text", JSONObject().put("en", "Fast in EU")).put("order", 1).put("recommended", true).put("tags", JSONArray(listOf("fast", "p2p"))))))
        }
        Robo.addLink("https://panel.example/sub/team")
        val a = launch()
        val expected = listOf("Acme VPN", "Netherlands · Amsterdam", "Recommended · Fast in EU · Fast · P2P", "Germany · Frankfurt", "Close to you")
        assertEquals(expected, Robo.texts(list(a)).filter { it in expected })
        // The brand title is drawn in the pass's colour.
        assertEquals(Color.parseColor("#FF8800"), Robo.all<TextView>(list(a)).first { it.text == "Acme VPN" }.currentTextColor)
    }

    @Test fun providerSupportLinkPinAndDns() {
        // Provider fields on the user: a support link that the sheet can open, pin "1", which pins
        // the subscription when it is added, and a comma-separated DNS list that becomes the
        // profile's first and second DNS.
        teamWithPass(JSONObject()) { put("supportUrl", "mailto:help@team.example").put("pin", "1").put("dns", "9.9.9.9,149.112.112.112") }
        Robo.addLink("https://panel.example/sub/team")
        val a = launch()
        assertTrue(SubscriptionStore.all(app).single().pinned)
        Robo.tap(list(a), a.getString(R.string.deja_actions)); Robo.choose("Support")
        assertEquals("mailto:help@team.example", shadowOf(app).nextStartedActivity.dataString)
        Robo.tap(list(a), "Netherlands · Amsterdam")
        assertEquals("9.9.9.9" to "149.112.112.112", ProfileManager.getLastConnectedVpn()!!.let { it.mDNS1 to it.mDNS2 })
    }

    @Test fun remindersArePostedOncePerPass() {
        // Expiry is two days ahead, less one minute (2 × 86,400,000 ms − 60,000 ms). That falls
        // inside the 3-day reminder and reads as 2 days. Using 90 of 100 passes the 80 percent
        // mark.
        val soon = Instant.ofEpochMilli(System.currentTimeMillis() + 2 * 86_400_000L - 60_000).toString()
        teamWithPass(JSONObject().put("notify", JSONObject().put("expiryDays", JSONArray(listOf(3))).put("dataPercent", JSONArray(listOf(80))))) {
            put("dataLimit", 100).put("used", 90).put("expire", soon)
        }
        Robo.addLink("https://panel.example/sub/team")
        val nm = app.getSystemService(NotificationManager::class.java)
        launch()
        Robo.idleUntil { shadowOf(nm).allNotifications.size == 2 }
        // A second launch must not post the same two reminders again.
        launch()
        Robo.idleFor(1000)
        assertEquals(2, shadowOf(nm).allNotifications.size)
        val texts = shadowOf(nm).allNotifications.map { shadowOf(it).contentText.toString() }
        assertEquals(setOf("Team expires in 2 days.", "Team has used 90% of its data."), texts.toSet())
    }
}
