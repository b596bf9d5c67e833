package shop.dejavupediem.vpn

import android.widget.LinearLayout
import android.widget.TextView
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

    private fun texts(a: MainActivity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: android.view.View) {
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.findViewById<LinearLayout>(R.id.list_container))
        return out
    }

    @Test fun launcherListsSubscriptionsPinnedFirst() {
        SubscriptionStore.addFile(Robo.app, "Office", Robo.OVPN, "u", "p")
        val home = SubscriptionStore.addFile(Robo.app, "Home", Robo.OVPN, "u", "p")
        SubscriptionStore.setPinned(Robo.app, home.id, true)
        val shown = texts(launch()).filter { it == "HOME" || it == "Home" || it == "Office" || it == "OFFICE" }
        assertEquals(listOf("Home", "Home", "Office", "Office"), shown)
    }
}
