package shop.dejavupediem.vpn

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import de.blinkt.openvpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddConfigActivityTest {
    @Before fun setUp() = Robo.reset()

    private fun open(intent: Intent = Intent(Robo.app, AddConfigActivity::class.java)) =
        Robolectric.buildActivity(AddConfigActivity::class.java, intent).setup().get()

    /** Enters [text] on the link page, adds it, and waits for the screen to close or report. */
    private fun add(text: String): AddConfigActivity {
        val a = open()
        a.findViewById<EditText>(R.id.link).setText(text)
        a.findViewById<TextView>(R.id.submit).performClick()
        Robo.idleUntil { a.isFinishing || a.findViewById<TextView>(R.id.submit).isEnabled }
        return a
    }

    private fun footer(a: AddConfigActivity) = a.findViewById<TextView>(R.id.link_footer).text.toString()

    @Test fun addsALinkWithServersUsageAndName() {
        assertTrue(add("https://panel.example/sub/demo#x").isFinishing)
        val sub = SubscriptionStore.all(Robo.app).single()
        assertEquals("https://panel.example/open/demo", sub.url)
        assertEquals("Demo VPN", sub.name)
        assertEquals(listOf("de", "nl"), sub.servers.map { it.id })
        assertEquals(Usage(1_073_741_824, 10_737_418_240, 1_924_992_000_000), sub.usage)
        assertEquals("Welcome to the demo", sub.extras.announce)
    }

    @Test fun addsSeveralLinksAtOnceAndSkipsOneAlreadySaved() {
        add("https://panel.example/sub/demo")
        assertTrue(add("https://panel.example/sub/team\n\nhttps://panel.example/open/demo\nhttps://panel.example/sub/team").isFinishing)
        assertEquals(listOf("Demo VPN", "Team"), SubscriptionStore.all(Robo.app).map { it.name })
    }

    @Test fun deviceLimitIsStoredWithoutServers() {
        assertTrue(add("https://panel.example/sub/full").isFinishing)
        val sub = SubscriptionStore.all(Robo.app).single()
        assertEquals(SubStatus.DEVICE_LIMIT, sub.status)
        assertEquals(Devices(1, 1), sub.devices)
        assertTrue(sub.servers.isEmpty())
    }

    @Test fun refusedAndUnreachableLinksAreReported() {
        assertEquals(Robo.app.getString(R.string.deja_add_deleted), footer(add("https://panel.example/sub/nobody")))
        assertEquals(Robo.app.getString(R.string.deja_notice_disabled), footer(add("https://panel.example/sub/off")))
        assertEquals(Robo.app.getString(R.string.deja_unreachable), footer(add("https://nowhere.example/sub/demo")))
        assertEquals(Robo.app.getString(R.string.deja_invalid_link), footer(add("https://panel.example/other/demo")))
        assertTrue(SubscriptionStore.all(Robo.app).isEmpty())
    }
}
