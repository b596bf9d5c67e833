package shop.dejavupediem.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.VpnStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Reads the in-memory log buffer once, then streams new lines via
// VpnStatus.LogListener. Values in `CMD 'username ...'` lines are redacted.
class LogActivity : AppCompatActivity(), VpnStatus.LogListener {

    private lateinit var text: TextView
    private lateinit var scroll: ScrollView
    /**
     * SimpleDateFormat is not thread-safe. Here it is only used on the main thread, from onCreate
     * and inside runOnUiThread.
     */
    private val time = SimpleDateFormat("HH:mm:ss", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        DejaSettings.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        padForSystemBars()

        text = findViewById(R.id.log_text)
        scroll = findViewById(R.id.log_scroll)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.log_copy).setOnClickListener { copy() }
        findViewById<View>(R.id.log_share).setOnClickListener { share() }

        // Paint the existing buffer in one shot, then listen for new lines.
        val buf = VpnStatus.getlogbuffer()
        text.text = buf.joinToString("\n") { line(it) }
        scrollToEnd()

        VpnStatus.addLogListener(this)
    }

    override fun onDestroy() {
        // Unregister so VpnStatus stops calling into this activity once it is finished.
        VpnStatus.removeLogListener(this)
        super.onDestroy()
    }

    override fun newLog(logItem: LogItem) {
        // newLog may arrive off the main thread, so the TextView update is posted.
        runOnUiThread {
            // Lines posted just before the listener was removed can still land after onDestroy.
            if (isDestroyed) return@runOnUiThread
            // Avoids a leading blank line when the first line arrives in an empty view.
            val sep = if (text.length() > 0) "\n" else ""
            text.append(sep + line(logItem))
            scrollToEnd()
        }
    }

    private fun line(item: LogItem): String {
        val ts = time.format(Date(item.logtime))
        // Redaction happens here, so both the view and the export carry only redacted lines.
        return ts + "  " + redact(item.getString(this))
    }

    // Scroll once layout has run, so the newly appended text is included.
    private fun scrollToEnd(): Boolean =
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }

    // What copy/share hand over: the transcript with addresses masked, plus
    // app version and device details.
    private fun export(): String = buildString {
        append("DejaVPN 2.1.4 (16)")
        append(" · Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}")
        // Masks the on-screen text, which is already redacted.
        append("\n\n").append(maskAddresses(text.text.toString()))
    }

    private fun copy() {
        val cm = getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText("DejaVPN log", export()))
        // Android 13+ shows its own clipboard confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, R.string.deja_log_copied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun share() {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "DejaVPN log")
            .putExtra(Intent.EXTRA_TEXT, export())
        startActivity(Intent.createChooser(send, getString(R.string.deja_share)))
    }

    companion object {
        // Replaces the quoted value that follows `CMD 'username '...' `.
        private val username = Regex("(CMD 'username '[^']*' )'[^']*'")

        /**
         * For example, `CMD 'username 'Auth' 'xyz'` becomes `CMD 'username 'Auth' [hidden]'`.
         */
        fun redact(s: String) = username.replace(s, "$1[hidden]'")

        // IPv4: keep the first two octets. IPv6: keep the first two groups.
        private val ipv4 = Regex("""\b(\d{1,3})\.(\d{1,3})\.\d{1,3}\.\d{1,3}\b""")
        /**
         * For example, "2001:db8:85a3::1" becomes "2001:db8:*". An address with "::" inside its
         * first two groups does not match and stays whole. At least one more colon must follow the
         * first two groups, so that a time such as "01:28:45" stays whole.
         */
        private val ipv6 = Regex("""\b([0-9a-fA-F]{1,4}:[0-9a-fA-F]{1,4}):[0-9a-fA-F]{0,4}:[0-9a-fA-F:]*\b""")

        // Used for copy/share only; private, loopback and CGNAT IPv4 ranges stay whole.
        fun maskAddresses(s: String): String =
            s.replace(ipv4) { m ->
                val (a, b) = m.destructured
                when {
                    a == "10" || a == "127" || (a == "192" && b == "168") -> m.value
                    a == "172" && b.toInt() in 16..31 -> m.value
                    a == "100" && b.toInt() in 64..127 -> m.value // CGNAT
                    else -> "$a.$b.*.*"
                }
            }.replace(ipv6) { m -> "${m.groupValues[1]}:*" }
    }
}
