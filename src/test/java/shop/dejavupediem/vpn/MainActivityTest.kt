package shop.dejavupediem.vpn

import de.blinkt.openvpn.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = Robo.reset()

    private fun launch(): MainActivity {
        val intent = Robo.app.packageManager.getLaunchIntentForPackage(Robo.app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test fun launcherListsSubscriptionsPinnedFirst() {
        SubscriptionStore.addFile(Robo.app, "Office", Robo.OVPN, "u", "p")
        val home = SubscriptionStore.addFile(Robo.app, "Home", Robo.OVPN, "u", "p")
        SubscriptionStore.setPinned(Robo.app, home.id, true)
        val shown = Robo.texts(launch().findViewById(R.id.list_container)).filter { it == "HOME" || it == "Home" || it == "Office" || it == "OFFICE" }
        assertEquals(listOf("Home", "Home", "Office", "Office"), shown)
    }
}
