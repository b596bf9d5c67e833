/*
 * Runs LeakCheck.run() on a background thread and shows its result as a GroupedList. onCreate
 * builds the screen and starts the first check. run() refuses to start a second check while one is
 * pending, and reads the VPN state on the main thread before the work begins. It then posts the
 * outcome back to the UI thread, where show() or showError() rebuild the list from empty. Both
 * screens end with a retry row that calls run() again.
 */
package shop.dejavupediem.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import de.blinkt.openvpn.R

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Runs LeakCheck off the main thread and lists the public IP and the DNS
// servers it saw, grouped by operator and country.
class LeakCheckActivity : AppCompatActivity() {

    /**
     * A single thread runs checks one after another, and shutdownNow in onDestroy interrupts a
     * check that is still running.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Only read and written on the main thread: run() sets it and the UI callback clears it, so a
     * retry tap while a check is pending does nothing.
     */
    private var running = false
    private lateinit var list: GroupedList

    override fun onCreate(savedInstanceState: Bundle?) {
        DejaSettings.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_screen)
        padForSystemBars()

        findViewById<TextView>(R.id.back_label).setText(R.string.deja_settings)
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.screen_title).setText(R.string.deja_leak_title)

        list = GroupedList(this, findViewById<LinearLayout>(R.id.list_container))
        run()
    }

    override fun onDestroy() {
        io.shutdownNow()
        super.onDestroy()
    }

    private fun run() {
        if (running) return
        running = true
        list.clear()
        findViewById<View>(R.id.loading).visibility = View.VISIBLE

        // Sampled before the check starts, so the screen shows the VPN state from when the check
        // began, not from when it finished.
        val connected = vpnUp()
        io.execute {
            // Any exception thrown by LeakCheck.run() becomes a failure here, and that failure
            // leads to showError() rather than a crash on the worker thread.
            val r = runCatching { LeakCheck.run() }
            runOnUiThread {
                // The activity may be destroyed while the check runs, so its views are left
                // untouched in that case.
                if (isDestroyed) return@runOnUiThread
                running = false
                findViewById<View>(R.id.loading).visibility = View.GONE
                r.onSuccess { show(it, connected) }
                r.onFailure { showError() }
            }
        }
    }

    private fun show(r: LeakCheck.Result, connected: Boolean) {
        list.clear()
        val clean = r.suspicious.isEmpty()

        list.section()
        // Order matters: without a VPN the "off" row wins even when nothing is suspicious.
        when {
            !connected ->
                list.link(R.drawable.ic_shield, R.color.deja_muted,
                    getString(R.string.deja_leak_off), null,
                    getString(R.string.deja_leak_off_sub))
            clean ->
                list.link(R.drawable.ic_shield_check, R.color.deja_green,
                    getString(R.string.deja_leak_ok), null,
                    getString(R.string.deja_leak_ok_sub))
            else ->
                list.link(R.drawable.ic_info, R.color.deja_blue,
                    getString(R.string.deja_leak_warn), null,
                    getString(R.string.deja_leak_warn_sub))
        }

        list.section(getString(R.string.deja_leak_ip))
        // With a null ip the section header still appears, but it has no row under it.
        r.ip?.let {
            list.link(R.drawable.ic_globe,
                if (connected) R.color.deja_green else R.color.deja_muted,
                it.ip, null, place(it))
        }

        list.section(getString(R.string.deja_leak_dns))
        if (r.dns.isEmpty()) {
            list.link(R.drawable.ic_info, R.color.deja_muted,
                getString(R.string.deja_leak_dns_none), null, null)
        }
        // One row per (operator, country); a blank operator falls back to the first server's IP.
        for ((orgAndCountry, group) in r.dns.groupBy { it.org to it.country }) {
            // Every server in a group shares the same operator and country, so the first one
            // stands for the whole group.
            val fine = r.isFine(group.first())
            val count = resources.getQuantityString(
                R.plurals.deja_leak_servers, group.size, group.size)
            // The row is blue only when the VPN is up and the server is not fine. Otherwise it is
            // green.
            list.link(R.drawable.ic_globe,
                if (fine || !connected) R.color.deja_green else R.color.deja_blue,
                orgAndCountry.first.ifBlank { group.first().ip },
                null,
                listOf(orgAndCountry.second, count).filter { it.isNotBlank() }.joinToString(" · "))
        }

        list.section()
        list.link(R.drawable.ic_refresh, R.color.deja_accent,
            getString(R.string.deja_leak_again), null, null) { run() }
        list.footer(getString(R.string.deja_leak_footer))
    }

    private fun showError() {
        list.clear()
        list.section()
        list.link(R.drawable.ic_warning, R.color.deja_danger,
            getString(R.string.deja_leak_failed), null,
            getString(R.string.deja_leak_failed_sub))
        list.link(R.drawable.ic_refresh, R.color.deja_accent,
            getString(R.string.deja_leak_again), null, null) { run() }
    }

    /**
     * Gives the country then the operator, with blanks dropped; for example, country "NL" with a
     * blank operator gives just "NL".
     */
    private fun place(e: LeakCheck.Entry) =
        listOf(e.country, e.org).filter { it.isNotBlank() }.joinToString(" · ")

    /**
     * True if any network reports VPN transport. An exception from the system service gives false.
     */
    private fun vpnUp(): Boolean = runCatching {
        val cm = getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    }.getOrDefault(false)
}
