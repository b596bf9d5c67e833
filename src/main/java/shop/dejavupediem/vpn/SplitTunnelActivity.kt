/*
 * Loads the device's launchable apps on a background thread, then renders them as a searchable
 * list of switches whose state mirrors the excluded-package set kept in DejaSettings. Each
 * keystroke and each toggle rebuilds the whole list from `apps`, `query` and the freshly read
 * excluded set, and each toggle writes that set back before re-rendering. When the screen pauses,
 * DejaSettings.reapplyToSaved is called.
 */
package shop.dejavupediem.vpn

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import de.blinkt.openvpn.R
import java.util.concurrent.Executors

/**
 * App picker for split tunneling. Lists the device's launchable apps with
 * their launcher icons in a searchable list; switching an app off excludes
 * it from the tunnel.
 */
class SplitTunnelActivity : AppCompatActivity() {

    /** One launchable app: stable package, display label, launcher icon. */
    class App(val pkg: String, val label: String, val icon: Drawable?)

    /**
     * Cleared and rebuilt on every render rather than updated row by row.
     */
    private lateinit var list: GroupedList
    /**
     * Stays empty until the background load delivers, so an early render shows only an empty
     * section and the footer.
     */
    private var apps: List<App> = emptyList()
    /**
     * Stored trimmed; an empty query shows every app.
     */
    private var query: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        DejaSettings.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_screen)
        padForSystemBars()
        findViewById<TextView>(R.id.back_label).setText(R.string.deja_settings)
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.screen_title).setText(R.string.deja_set_split)
        findViewById<View>(R.id.search_box).visibility = View.VISIBLE
        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query = s.toString().trim()
                render()
            }
        })
        val container = findViewById<LinearLayout>(R.id.list_container)
        list = GroupedList(this, container)

        val loading = findViewById<View>(R.id.loading)
        loading.visibility = View.VISIBLE

        val io = Executors.newSingleThreadExecutor()
        io.execute {
            val pm = packageManager
            // One package can expose several launcher activities, hence distinctBy on the package
            // name before building rows.
            val launchable = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
            ).map { it.activityInfo.applicationInfo }
                .distinctBy { it.packageName }
                .filter { it.packageName != packageName } // skip our own package
            // Lowercasing the label makes the sort case-insensitive; a failed icon lookup yields a
            // null icon instead of dropping the app.
            val loaded = launchable.map { ai ->
                App(
                    ai.packageName,
                    pm.getApplicationLabel(ai).toString(),
                    runCatching { pm.getApplicationIcon(ai) }.getOrNull()
                )
            }.sortedBy { it.label.lowercase() }
            runOnUiThread {
                // The load can finish after the activity is gone, so views are left untouched in
                // that case.
                if (isDestroyed) return@runOnUiThread
                apps = loaded
                loading.visibility = View.GONE
                render()
            }
        }
        // No more work is queued: the worker thread ends once the load has run.
        io.shutdown()
    }

    private fun render() {
        list.clear()
        // The set is re-read on every render, and the mutable copy is shared by all row callbacks
        // of that render.
        val excluded = DejaSettings.excludedApps(this).toMutableSet()

        list.section()
        // For example, the query "map" matches the label "Maps", since matching is a
        // case-insensitive substring test on the label only.
        val shown = apps.filter { a -> query.isEmpty() || a.label.contains(query, ignoreCase = true) }
        for (app in shown) {
            // "On" means the app goes through the tunnel, i.e. it is not excluded.
            list.appRow(
                app.icon, app.label,
                if (excluded.contains(app.pkg)) getString(R.string.deja_split_bypass) else null,
                !excluded.contains(app.pkg)
            ) { on ->
                if (on) excluded.remove(app.pkg) else excluded.add(app.pkg)
                DejaSettings.setExcludedApps(this, excluded.toSet())
                // Re-rendering refreshes the bypass subtitle and reloads the saved set.
                render()
            }
        }
        list.footer(getString(R.string.deja_split_footer))
    }

    // Picks are saved immediately.
    override fun onPause() {
        super.onPause()
        DejaSettings.reapplyToSaved(this)
    }
}
