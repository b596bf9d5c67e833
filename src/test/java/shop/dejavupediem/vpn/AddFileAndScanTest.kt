/*
 * Drives AddConfigActivity and ScanActivity under Robolectric to check the ways a VPN profile gets
 * added: a shared .ovpn file, a file chosen in the document picker, a deep link, and a QR code
 * read from a camera picture. Each test builds the activity with an intent, acts on its views by
 * id, then checks the footers, the link field or what SubscriptionStore holds. Answers from
 * started activities are fed back by hand through the shadow's receiveResult, so neither the
 * picker nor the camera really runs. The scan test passes ScanActivity's result code and intent
 * back into AddConfigActivity, in the order a real caller would receive them.
 */
package shop.dejavupediem.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AddFileAndScanTest {
    @Before fun setUp() = Robo.reset()

    /**
     * Defaults to a plain explicit intent. Tests that pass ACTION_VIEW data still call setClass so
     * that this activity is the one built. setup() takes the activity through create, start and
     * resume, so its views exist before any lookup.
     */
    private fun open(intent: Intent = Intent(Robo.app, AddConfigActivity::class.java)) =
        Robolectric.buildActivity(AddConfigActivity::class.java, intent).setup().get()

    /**
     * Each call makes a fresh temporary directory, so two picks in one test never share a file.
     * The file is always named with the .ovpn ending.
     */
    private fun file(text: String): Uri = Uri.fromFile(File(Files.createTempDirectory("ovpn").toFile(), "office.ovpn").apply { writeText(text) })

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The first submit has no user name, so it must show the required-name footer and store
     * nothing. Only the second submit saves. " bob " comes back as "bob", so the name is trimmed,
     * while the password is kept as typed.
     */
    @Test fun sharedProfileAsksForAUserNameAndIsImported() {
        val a = open(Intent(Intent.ACTION_VIEW, file(Robo.OVPN)).setClass(Robo.app, AddConfigActivity::class.java))
        assertEquals(Robo.app.getString(R.string.deja_file_ready), text(a, R.id.file_footer))
        assertEquals("vpn1.example", text(a, R.id.file_info))
        a.findViewById<TextView>(R.id.submit).performClick()
        assertEquals(Robo.app.getString(R.string.deja_username_required), text(a, R.id.creds_footer))
        assertTrue(SubscriptionStore.all(Robo.app).isEmpty())

        a.findViewById<EditText>(R.id.config_name).setText("Office")
        a.findViewById<EditText>(R.id.username).setText(" bob ")
        a.findViewById<EditText>(R.id.password).setText("pw")
        a.findViewById<TextView>(R.id.submit).performClick()
        assertTrue(a.isFinishing)
        val server = SubscriptionStore.all(Robo.app).single().servers.single()
        assertEquals(listOf("Office", "bob", "pw", "vpn1.example"), listOf(server.name, server.username, server.password, server.host))
        // A fresh MainActivity must list the new profile, which shows the import reaches the main
        // list and not only the store.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("Office" in Robo.texts(main.findViewById(R.id.list_container)))
    }

    @Test fun pickedFilesThatCannotBeUsedAreRefused() {
        val a = open()
        Robo.tap(a.window.decorView, Robo.app.getString(R.string.deja_seg_file))
        // Each pick clicks choose_file and checks that an ACTION_OPEN_DOCUMENT picker was started.
        // It answers the picker with a new temporary file and returns the file footer. Submit must
        // stay disabled after every refused file.
        fun pick(text: String): String {
            a.findViewById<android.view.View>(R.id.choose_file).performClick()
            val picker = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file(text)))
            assertEquals(false, a.findViewById<TextView>(R.id.submit).isEnabled)
            return text(a, R.id.file_footer)
        }
        fun refused(why: String) = Robo.app.getString(R.string.deja_file_invalid, why)
        // The files are refused in turn for these reasons: a file of over 600,000 characters is
        // too big even though it has a remote line, then a file with no remote, an unknown option,
        // an unclosed inline block, and a port above 65535. Each reason is passed into
        // deja_file_invalid.
        assertEquals(refused(Robo.app.getString(R.string.deja_file_too_big)), pick("remote a 1\n" + "#".repeat(600_000)))
        assertEquals(refused(Robo.app.getString(R.string.deja_file_no_remote)), pick("client\ndev tun\n"))
        assertEquals(refused("Unsupported option: frobnicate"), pick("remote a 1194\nfrobnicate\n"))
        assertEquals(refused("Inline block <ca> is not closed"), pick("remote a 1194\n<ca>\nX\n"))
        assertEquals(refused("Bad port: 99999"), pick("remote a 99999\n"))
    }

    /**
     * Only an https url in the url query parameter fills the link field. The same address over
     * http leaves the field empty. Uri.encode keeps the inner url's separators from being read as
     * part of the outer link.
     */
    @Test fun deepLinkFillsOnlyHttpsLinks() {
        fun deep(url: String) = text(open(Intent(Intent.ACTION_VIEW, Uri.parse("dejavpn://add?url=" + Uri.encode(url)))
            .setClass(Robo.app, AddConfigActivity::class.java)), R.id.link)
        assertEquals("https://panel.example/sub/demo", deep("https://panel.example/sub/demo"))
        assertEquals("", deep("http://panel.example/sub/demo"))
    }

    /**
     * Checks the manifest: a VIEW intent with the OpenVPN profile MIME type and a content uri
     * resolves to AddConfigActivity and no other activity.
     */
    @Test fun profileTypeFromAFileManagerIsOfferedToTheApp() {
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://downloads.example/document/42"), "application/x-openvpn-profile")
        assertEquals(listOf(AddConfigActivity::class.java.name), Robo.app.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.name })
    }

    /**
     * Follows the whole hand-off. AddConfigActivity starts ScanActivity for a result, and
     * ScanActivity starts an image capture. The capture answers with a bitmap holding a QR code in
     * the data extra, and ScanActivity finishes. Its result then goes back to AddConfigActivity,
     * which puts the decoded text into the link field.
     */
    @Test fun scannedCodeFillsTheLinkField() {
        val a = open()
        a.findViewById<android.view.View>(R.id.scan).performClick()
        val scanIntent = shadowOf(a).nextStartedActivityForResult.intent
        val scan = Robolectric.buildActivity(ScanActivity::class.java, scanIntent).setup().get()
        val camera = shadowOf(scan).nextStartedActivityForResult.intent
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.action)
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK,
            Intent().putExtra("data", QrCode.bitmap("https://panel.example/sub/demo", 300)))
        assertTrue(scan.isFinishing)
        shadowOf(a).receiveResult(scanIntent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("https://panel.example/sub/demo", text(a, R.id.link))
    }

    @Test fun pictureWithoutACodeSaysSo() {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // Every pixel is -1, which in ARGB_8888 is opaque white, so the picture holds no code. A
        // toast must say so, and the result must be RESULT_CANCELED.
        val blank = Bitmap.createBitmap(IntArray(200 * 200) { -1 }, 200, 200, Bitmap.Config.ARGB_8888)
        shadowOf(scan).receiveResult(shadowOf(scan).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", blank))
        assertEquals(Robo.app.getString(R.string.deja_scan_none), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
    }
}
