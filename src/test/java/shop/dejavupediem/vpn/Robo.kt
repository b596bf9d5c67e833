package shop.dejavupediem.vpn

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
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
        StubServers.start()
        System.clearProperty("stubs.data")
        SubscriptionStore::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(SubscriptionStore, null)
        Premium.resetKeys()
    }

    /** The visible texts under [root], in order, chevrons left out. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty() && v.text != "›") out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Taps the row or button that shows [text] under [root]. */
    fun tap(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View = find(root) ?: error("no \"$text\"")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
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
