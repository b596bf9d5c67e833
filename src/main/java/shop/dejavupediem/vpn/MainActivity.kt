package shop.dejavupediem.vpn

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.VpnStatus
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The start: the subscriptions (pinned first) with their servers, the connection state, and the
 * ways to the other screens. A tap on a server connects to it.
 */
class MainActivity : AppCompatActivity(), VpnStatus.StateListener, VpnStatus.ByteCountListener {

    // Read and written on the main thread; PingerTask reads them there too.
    internal var connected = false
    internal var pingMs: Long? = null
    internal var activeKey: String? = null
    internal val ui = Handler(Looper.getMainLooper())
    internal val pingIo: ExecutorService = Executors.newSingleThreadExecutor()

    private val serverIo = Executors.newSingleThreadExecutor()
    private val pinger = PingerTask(this)
    private var exit: GeoInfo? = null
    private var serverPings: Map<String, Long> = emptyMap()
    private lateinit var list: GroupedList
    private lateinit var graph: ThroughputGraph
    private lateinit var watcher: NetworkWatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        DejaSettings.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        padForSystemBars()

        list = GroupedList(this, findViewById(R.id.list_container))
        graph = findViewById(R.id.graph)
        findViewById<View>(R.id.add).setOnClickListener { startActivity(Intent(this, AddConfigActivity::class.java)) }
        findViewById<View>(R.id.settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View>(R.id.log).setOnClickListener { startActivity(Intent(this, LogActivity::class.java)) }
        findViewById<View>(R.id.disconnect).setOnClickListener { VpnControl.disconnect(this) }
        activeKey = SubscriptionStore.activeKey(this)

        // The exit address changes with the network under the tunnel.
        watcher = NetworkWatcher(this) { if (connected) measureExit() }
        UpdateCheck.loadTrust(this)
        if (savedInstanceState == null) refreshOnOpen()
        UpdateCheck.check(this) { if (!isDestroyed) render() }
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)
        watcher.start()
    }

    override fun onResume() {
        super.onResume()
        render()
        measureServers()
    }

    override fun onDestroy() {
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        watcher.stop()
        ui.removeCallbacks(pinger)
        pingIo.shutdownNow()
        serverIo.shutdownNow()
        super.onDestroy()
    }

    /** Links are refreshed when "update on open" is on, or when their provider's interval has passed. */
    private fun refreshOnOpen() {
        val now = System.currentTimeMillis()
        for (sub in SubscriptionStore.all(this).filter { it.isLink }) {
            val due = sub.extras.updateHours > 0 && now - sub.checkedAt >= sub.extras.updateHours * 3_600_000L
            if (DejaSettings.updateOnOpen(this) || due) SubscriptionStore.sync(this, sub.id) { refreshed() }
        }
    }

    private fun refreshed() {
        if (isDestroyed) return
        render()
        measureServers()
    }

    override fun updateState(state: String, level: VpnStatus.ConnectionStatus) {
        ui.post {
            val on = level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
            if (isDestroyed || on == connected) return@post
            connected = on
            ui.removeCallbacks(pinger)
            if (on) {
                ui.post(pinger)
                measureExit()
            } else {
                pingMs = null
                exit = null
                graph.clear()
            }
            applyState()
        }
    }

    override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        ui.post { if (connected && !isDestroyed) graph.push(diffIn, diffOut) }
    }

    private fun measureExit() {
        ExitLocation.measure { geo ->
            if (!isDestroyed && connected) {
                exit = geo
                applyState()
            }
        }
    }

    /** The connect line: state, server, tunnel ping and exit place. */
    internal fun applyState() {
        val state = findViewById<TextView>(R.id.state)
        state.setText(if (connected) R.string.deja_connected else R.string.deja_disconnected)
        state.setTextColor(getColor(if (connected) R.color.deja_green else R.color.deja_muted))
        val server = SubscriptionStore.servers(this).firstOrNull { it.key == activeKey }
        findViewById<TextView>(R.id.state_detail).text = if (!connected) "" else listOfNotNull(
            server?.name, pingMs?.let { getString(R.string.deja_ms, it) }, exit?.place?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        val shown = if (connected) View.VISIBLE else View.GONE
        findViewById<View>(R.id.disconnect).visibility = shown
        graph.visibility = shown
    }

    private fun connect(server: Server) {
        runCatching { VpnControl.connect(this, server) }.onFailure { e ->
            iosAlert(server.name, e.message, listOf(IosAction(getString(android.R.string.ok))))
            return
        }
        activeKey = server.key
        render()
    }

    private fun measureServers() {
        val endpoints = SubscriptionStore.servers(this).flatMap { it.endpoints }
        if (isDestroyed || endpoints.isEmpty()) return
        serverIo.execute {
            val times = ServerPing.measureAll(endpoints)
            ui.post {
                if (isDestroyed) return@post
                serverPings = times
                render()
            }
        }
    }

    private fun render() {
        applyState()
        findViewById<View>(R.id.clock_off).visibility = if (SubscriptionStore.clockOff) View.VISIBLE else View.GONE
        list.clear()
        UpdateCheck.required(this)?.let { version ->
            list.section()
            list.link(R.drawable.ic_arrow_down, R.color.deja_green, getString(R.string.deja_update_required, version)) {
                UpdateCheck.open(this)
            }
        }
        // Each group that Move up/down moves within (SubscriptionStore.sameGroup) stands together.
        val subs = SubscriptionStore.all(this).sortedWith(PinnedFirstComparator().thenBy { !it.isLink })
        if (subs.isEmpty()) list.footer(getString(R.string.deja_empty))
        val lang = resources.configuration.locales[0].language
        for (sub in subs) {
            list.section(sub.title(this))
            val pass = sub.premium
            pass?.brand?.let { brand ->
                val row = list.link(R.drawable.ic_shield_check, R.color.deja_accent, brand.name, onClick = null)
                brand.color?.let { row.findViewById<TextView>(R.id.title).setTextColor(Color.parseColor(it)) }
            }
            for ((icon, tint, text) in statusLines(sub, lang)) list.link(icon, tint, text, onClick = null)
            val info = Content.servers(sub.deja)
            for (server in sub.servers.sortedBy { info[it.id]?.order ?: Int.MAX_VALUE }) {
                val about = info[server.id]
                val text = about?.let { Content.inLang(it.text, lang) }?.ifBlank { null } ?: pass?.serverDescriptions?.get(server.id)
                val words = listOfNotNull(getString(R.string.deja_recommended).takeIf { about?.recommended == true }, text) +
                    about?.tags.orEmpty().mapNotNull { TAG_NAMES[it]?.let(::getString) }
                serverRow(server, words.joinToString(" · "))
            }
            list.link(R.drawable.ic_gear, R.color.deja_muted, getString(R.string.deja_actions)) { actions(sub) }
        }
    }

    private fun serverRow(server: Server, text: String) {
        val ms = server.endpoints.mapNotNull { serverPings[it] }.minOrNull() ?: DejaSettings.lastPing(this, server.key)
        val row = list.link(0, 0, server.name, ms?.let { getString(R.string.deja_ms, it) }, text.ifBlank { null }, chevron = false) {
            connect(server)
        }
        row.findViewById<ImageView>(R.id.tile).apply {
            background = null
            flagFor(server)?.let { roundFlag(this@MainActivity, it, dp(29f)) }?.let { setImageBitmap(it) }
        }
        if (server.key == activeKey) row.findViewById<TextView>(R.id.title).setTextColor(getColor(R.color.deja_accent))
    }

    /** Usage, expiry, devices, status, offline, backup, the provider's announcement and notices. */
    private fun statusLines(sub: Subscription, lang: String): List<Triple<Int, Int, String>> {
        val out = ArrayList<Triple<Int, Int, String>>()
        fun info(text: String) = out.add(Triple(R.drawable.ic_info, R.color.deja_blue, text))
        fun warn(text: String) = out.add(Triple(R.drawable.ic_warning, R.color.deja_danger, text))
        sub.usage?.let { u ->
            if (u.limit > 0) info(getString(R.string.deja_usage, formatBytes(u.used), formatBytes(u.limit)))
            else if (u.used > 0) info(formatBytes(u.used))
            if (u.expire > 0) info(getString(R.string.deja_expires, DateFormat.getDateInstance().format(Date(u.expire))))
        }
        sub.devices?.let { d -> info(getString(R.string.deja_devices, if (d.used < 0) "?" else "${d.used}", d.limit)) }
        if (!sub.status.usable) warn(linkError(SubscriptionRejected(sub.status)))
        if (sub.offline) warn(getString(R.string.deja_offline))
        if (sub.viaBackup) info(getString(R.string.deja_via_backup))
        if (sub.extras.announce.isNotBlank()) info(sub.extras.announce)
        for (n in Content.notices(sub.deja)) {
            val text = Content.inLang(n.text, lang)
            if (n.level == "info") info(text) else warn(text)
        }
        return out
    }

    private fun actions(sub: Subscription) {
        val group = SubscriptionStore.sameGroup(this, sub)
        val at = group.indexOfFirst { it.id == sub.id }
        val pass = sub.premium
        val actions = listOfNotNull(
            IosAction(getString(R.string.deja_refresh), icon = R.drawable.ic_refresh) { refresh(sub) }.takeIf { sub.isLink },
            IosAction(getString(R.string.deja_rename), icon = R.drawable.ic_doc) { rename(sub) },
            IosAction(getString(R.string.deja_login), icon = R.drawable.ic_key) { login(sub) }.takeIf { !sub.isLink },
            IosAction(getString(if (sub.pinned) R.string.deja_unpin else R.string.deja_pin), icon = R.drawable.ic_lock) {
                if (!SubscriptionStore.setPinned(this, sub.id, !sub.pinned)) {
                    iosAlert(getString(R.string.deja_pin_limit), null, listOf(IosAction(getString(android.R.string.ok))))
                }
                render()
            },
            IosAction(getString(R.string.deja_move_up), icon = R.drawable.ic_arrow_down) {
                SubscriptionStore.move(this, sub.id, -1); render()
            }.takeIf { at > 0 },
            IosAction(getString(R.string.deja_move_down), icon = R.drawable.ic_arrow_down) {
                SubscriptionStore.move(this, sub.id, 1); render()
            }.takeIf { at in 0 until group.size - 1 },
            IosAction(getString(R.string.deja_change_link), icon = R.drawable.ic_globe) { changeLink(sub) }.takeIf { sub.isLink },
            IosAction(getString(R.string.deja_share_qr), icon = R.drawable.ic_code) { shareQr(sub) }
                .takeIf { sub.isLink && pass?.lock?.share != true },
            IosAction(getString(R.string.deja_support), icon = R.drawable.ic_mail) {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sub.extras.supportUrl))) }
            }.takeIf { sub.extras.supportUrl.isNotEmpty() },
            IosAction(getString(R.string.deja_remove), IosAction.Style.DESTRUCTIVE, R.drawable.ic_trash) {
                confirmRemoveConfig(sub) { render() }
            },
            IosAction(getString(android.R.string.cancel), IosAction.Style.CANCEL),
        )
        iosActionSheet(this, sub.title(this), actions)
    }

    private companion object {
        /** The words for the server tags of [Content.TAGS]. */
        val TAG_NAMES = mapOf("fast" to R.string.deja_tag_fast, "streaming" to R.string.deja_tag_streaming,
            "gaming" to R.string.deja_tag_gaming, "p2p" to R.string.deja_tag_p2p, "stable" to R.string.deja_tag_stable)
    }

    private fun refresh(sub: Subscription) {
        SubscriptionStore.sync(this, sub.id) { r ->
            if (isDestroyed) return@sync
            r.exceptionOrNull()?.let { Toast.makeText(this, linkError(it), Toast.LENGTH_LONG).show() }
            refreshed()
        }
    }

    private fun rename(sub: Subscription) {
        iosPrompt(this, getString(R.string.deja_rename), null, sub.title(this), sub.customName, getString(R.string.deja_save)) {
            SubscriptionStore.rename(this, sub.id, it)
            render()
        }
    }

    private fun login(sub: Subscription) {
        val first = sub.servers.firstOrNull()
        val fields = listOf(
            IosField(getString(R.string.deja_username), first?.username.orEmpty(), plain = true),
            IosField(getString(R.string.deja_password), first?.password.orEmpty(), password = true),
        )
        iosForm(this, getString(R.string.deja_login), null, fields, getString(R.string.deja_save)) { (user, password) ->
            if (user.isBlank()) {
                iosAlert(getString(R.string.deja_username_required), null, listOf(IosAction(getString(android.R.string.ok))))
                return@iosForm
            }
            SubscriptionStore.setLogin(this, sub.id, user.trim(), password)
            render()
        }
    }

    private fun changeLink(sub: Subscription) {
        val initial = if (sub.premium?.lock?.link == true) "" else sub.url
        iosPrompt(this, getString(R.string.deja_change_link), null, getString(R.string.deja_link_hint), initial,
            getString(R.string.deja_save)) { entered ->
            val url = SubscriptionStore.normalize(entered)
            if (url == null) {
                iosAlert(getString(R.string.deja_invalid_link), null, listOf(IosAction(getString(android.R.string.ok))))
                return@iosPrompt
            }
            SubscriptionStore.changeLink(this, sub.id, url) { r ->
                if (isDestroyed) return@changeLink
                r.exceptionOrNull()?.let { iosAlert(linkError(it), null, listOf(IosAction(getString(android.R.string.ok)))) }
                refreshed()
            }
        }
    }

    private fun shareQr(sub: Subscription) {
        val image = ImageView(this).apply { setImageBitmap(QrCode.bitmap(sub.url, dp(240f))) }
        AlertDialog.Builder(this).setTitle(sub.title(this)).setView(image)
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
