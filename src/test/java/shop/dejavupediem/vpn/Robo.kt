package shop.dejavupediem.vpn

import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ExecutorService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServers

/** Helpers shared by the tests. */
object Robo {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [cond] holds, so answers from worker threads arrive. */
    fun idleUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for [ms] milliseconds. */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Drops what the app's singletons kept from an earlier test; preferences are new per test. */
    fun reset() {
        drain()
        StubServers.start()
        System.clearProperty("stubs.data")
        SubscriptionStore::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(SubscriptionStore, null)
        Premium.resetKeys()
        // Activities of earlier tests are never destroyed; a theme or language change would recreate them.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        VpnStatus.updateStateString("NOPROCESS", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
    }

    /**
     * Waits for work that earlier tests left on the app's io threads, and runs the answers that it
     * posts to the main looper, so that none of them lands in this test's store.
     */
    private fun drain() {
        val main = shadowOf(Looper.getMainLooper())
        do {
            for (owner in listOf(SubscriptionStore, UpdateCheck)) {
                (owner.javaClass.getDeclaredField("io").apply { isAccessible = true }.get(owner) as ExecutorService).submit {}.get()
            }
            val posted = !main.isIdle
            main.idle()
        } while (posted)
    }

    /** The visible views of type [T] under [root], in order. */
    inline fun <reified T : View> all(root: View): List<T> = views(root).filterIsInstance<T>()

    fun views(root: View): List<View> = if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The visible texts under [root], in order, chevrons left out. */
    fun texts(root: View): List<String> = all<TextView>(root).map { it.text.toString() }.filter { it.isNotEmpty() && it != "›" }

    /** Taps the [nth] row or button that shows [text] under [root]. */
    fun tap(root: View, text: String, nth: Int = 0) {
        var v: View = all<TextView>(root).filter { it.text.toString() == text }.getOrNull(nth) ?: error("no \"$text\" in ${texts(root)}")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the answer that [call] hands to its callback. */
    fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var r: Result<T>? = null
        call { r = it }
        idleUntil { r != null }
        return r!!
    }

    /**
     * Runs the engine's service as Android would for [started], and lets the app bind to it with
     * its START_SERVICE action.
     */
    fun engine(started: Intent = Intent(app, OpenVPNService::class.java)): OpenVPNService {
        val service = Robolectric.buildService(OpenVPNService::class.java, started).create().startCommand(0, 1).get()
        val bind = Intent(app, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
            ComponentName(app, OpenVPNService::class.java), service.onBind(bind))
        return service
    }

    fun addLink(url: String) = await { SubscriptionStore.addLink(app, url, it) }.getOrThrow()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The labels of the open action sheet. */
    fun sheet(): List<String> = dialog().listView.adapter.let { a -> (0 until a.count).map { (a.getItem(it) as IosAction).text } }

    /** Picks [label] on the open action sheet. */
    fun choose(label: String) {
        val list = dialog().listView
        val i = sheet().indexOf(label).also { check(it >= 0) { "no $label in ${sheet()}" } }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Fills the open prompt's fields and presses its OK button. */
    fun fill(vararg values: String) {
        val d = dialog()
        val edits = all<EditText>(d.window!!.decorView)
        values.forEachIndexed { i, v -> edits[i].setText(v) }
        press()
    }

    /** Presses a button of the open dialog. */
    fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Points the stand-in servers at a copy of their data, with [edit] applied to the panel's. */
    fun panelData(edit: JSONObject.() -> Unit) {
        val dir = Files.createTempDirectory("stubs").toFile()
        File("stubs/data").copyRecursively(dir)
        val panel = File(dir, "panel.json")
        panel.writeText(JSONObject(panel.readText()).apply(edit).toString())
        System.setProperty("stubs.data", dir.path)
    }

    fun user(token: String): JSONObject = JSONObject(File("stubs/data/panel.json").readText()).getJSONObject("users").getJSONObject(token)

    const val OVPN = "client\ndev tun\nproto udp\nremote vpn1.example 1194\nauth-user-pass\n<ca>\nCERT\n</ca>\n"
}
