/*
 * Checks that LogActivity hides credentials in the lines it shows and masks public addresses in
 * what it copies and shares. One line is logged before the activity opens and one after, so both
 * the backlog and live updates are covered. The text copied to the clipboard is then compared with
 * the text extra of the share chooser's inner intent.
 */
package shop.dejavupediem.vpn

import android.content.ClipboardManager
import android.content.Intent
import android.widget.TextView
import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {
    @Before fun setUp() = Robo.reset()

    @Test fun showsRedactedLinesAndExportsWithPublicAddressesMasked() {
        // The quoted name after 'Auth' must be shown as [hidden], and the name must appear nowhere
        // on screen.
        VpnStatus.logInfo("CMD 'username 'Auth' 'alice'")
        val a = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        VpnStatus.logInfo("Peer 203.0.113.7 via 192.168.1.5 and 2001:db8:85a3::1")
        // Waits before reading the view, so the line logged after launch has time to appear.
        Robo.idleFor(100)
        val shown = a.findViewById<TextView>(R.id.log_text).text.toString()
        assertTrue(shown.contains("CMD 'username 'Auth' [hidden]'"))
        assertFalse(shown.contains("alice"))
        assertTrue(shown.contains("Peer 203.0.113.7 via 192.168.1.5"))

        a.findViewById<TextView>(R.id.log_copy).performClick()
        val copied = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // In the export each line starts with a time. The public IPv4 address keeps only its first
        // two parts, the private address stays whole, and the IPv6 address keeps its first two
        // groups.
        assertTrue(Regex("""\n\d\d:\d\d:\d\d  Peer 203\.0\.\*\.\* via 192\.168\.1\.5 and 2001:db8:\*""").containsMatchIn(copied))
        assertFalse(copied.contains("alice"))

        a.findViewById<TextView>(R.id.log_share).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
