/*
 * Installs three launchable packages into Robolectric's package manager, opens
 * SplitTunnelActivity, and checks the app list's order, its search, the exclusion switch, and that
 * the exclusion reaches the connected profile when the activity pauses.
 */
package shop.dejavupediem.vpn

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnProfile
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplitTunnelActivityTest {
    @Before fun setUp() = Robo.reset()

    /**
     * Registers a package whose Main activity has a launcher filter; nonLocalizedLabel is the
     * label the list shows.
     */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(Robo.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test fun listsSearchesAndExcludesApps() {
        install("org.example.mail", "Mail")
        install("org.example.maps", "Maps")
        install("org.example.bank", "bank")
        ProfileManager.setConnectedVpnProfile(Robo.app, VpnProfile("p"))
        val c = Robolectric.buildActivity(SplitTunnelActivity::class.java).setup()
        val a = c.get()
        val list = a.findViewById<View>(R.id.list_container)
        Robo.idleUntil { a.findViewById<View>(R.id.loading).visibility == View.GONE }
        // Case is ignored in the order: bank comes first although lowercase b sorts after M by
        // code point. dropLast(1) leaves out the last visible text.
        assertEquals(listOf("bank", "Mail", "Maps"), Robo.texts(list).dropLast(1))

        // " MA " matching Mail and Maps shows the query is trimmed and matched without regard to
        // case.
        a.findViewById<EditText>(R.id.search).setText(" MA ")
        assertEquals(listOf("Mail", "Maps"), Robo.texts(list).dropLast(1))

        // Switch 1 is Maps in the filtered list; turning it on puts the bypass label under Maps,
        // the third visible text.
        Robo.all<SwitchCompat>(list)[1].performClick()
        assertEquals(setOf("org.example.maps"), DejaSettings.excludedApps(a))
        assertEquals(a.getString(R.string.deja_split_bypass), Robo.texts(list)[2])
        // Pausing writes the exclusions into the connected profile as a disallowed-apps list.
        c.pause()
        val profile = ProfileManager.getLastConnectedVpn()!!
        assertEquals(setOf("org.example.maps"), profile.mAllowedAppsVpn)
        assertEquals(true, profile.mAllowedAppsVpnAreDisallowed)
    }
}
