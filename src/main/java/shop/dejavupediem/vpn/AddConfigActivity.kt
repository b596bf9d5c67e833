/*
 * Adds VPN configurations in two ways: one or more subscription links, typed, pasted or scanned,
 * which are normalized and then added one by one through SubscriptionStore.addLink; or an ovpn
 * file, which is read, size-checked, validated with ConfigParser and saved through
 * SubscriptionStore.addFile. A segmented control switches pages through showPage. After each state
 * change, updateSubmit recomputes the submit button from the current page, the link text, fileOvpn
 * and busyFlag. On first creation, a deep link or a shared file opens the matching page directly.
 * linkError turns add failures into localized messages.
 */
package shop.dejavupediem.vpn

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import de.blinkt.openvpn.R
import de.blinkt.openvpn.core.ConfigParser
import java.io.StringReader

/**
 * Adds configs either by subscription links or by importing an ovpn file.
 */
class AddConfigActivity : AppCompatActivity() {

    private lateinit var segLink: View
    private lateinit var segFile: View
    private lateinit var pageLink: View
    private lateinit var pageFile: View
    private lateinit var submit: TextView
    private lateinit var busy: View

    // link page
    private lateinit var link: EditText
    private lateinit var linkClear: View
    private lateinit var linkFooter: TextView

    // file page
    private lateinit var fileTitle: TextView
    private lateinit var fileInfo: TextView
    private lateinit var fileAction: View
    private lateinit var fileFooter: TextView
    private lateinit var fileFields: View
    private lateinit var creds: View
    private lateinit var credsFooter: TextView
    private lateinit var configName: EditText
    private lateinit var username: EditText
    private lateinit var password: EditText

    /**
     * 0 selects the link page and 1 the file page; the submit click handler dispatches on this
     * value.
     */
    private var page = 0
    /**
     * Holds the text of the last file that was read and validated successfully; while it is null
     * the file page cannot be submitted.
     */
    private var fileOvpn: String? = null
    private var passwordShown = false
    /**
     * True while links are being added; it disables and hides submit and shows the progress view.
     */
    private var busyFlag = false

    /**
     * OpenDocument returns null when the picker is cancelled, so a cancelled pick leaves the page
     * unchanged.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) loadFile(uri)
    }
    /**
     * Scanned text replaces the link field, and the TextWatcher then resets the footer and
     * refreshes the submit state.
     */
    private val scanCode = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringExtra("text")?.let { link.setText(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so any theme it sets applies to the
        // inflated layout.
        DejaSettings.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_config)
        padForSystemBars()

        segLink = findViewById(R.id.seg_link); segFile = findViewById(R.id.seg_file)
        pageLink = findViewById(R.id.page_link); pageFile = findViewById(R.id.page_file)
        submit = findViewById(R.id.submit); busy = findViewById(R.id.busy)

        link = findViewById(R.id.link); linkClear = findViewById(R.id.link_clear)
        linkFooter = findViewById(R.id.link_footer)
        fileTitle = findViewById(R.id.file_title); fileInfo = findViewById(R.id.file_info)
        fileAction = findViewById(R.id.file_action); fileFooter = findViewById(R.id.file_footer)
        fileFields = findViewById(R.id.file_fields)
        creds = findViewById(R.id.creds); credsFooter = findViewById(R.id.creds_footer)
        configName = findViewById(R.id.config_name)
        username = findViewById(R.id.username); password = findViewById(R.id.password)

        findViewById<View>(R.id.cancel).setOnClickListener { finish() }
        segLink.setOnClickListener { showPage(0) }
        segFile.setOnClickListener { showPage(1) }

        findViewById<View>(R.id.paste).setOnClickListener { paste() }
        findViewById<View>(R.id.scan).setOnClickListener { scan() }
        findViewById<View>(R.id.choose_file).setOnClickListener { pickFile.launch(arrayOf("*/*")) }
        findViewById<ImageView>(R.id.reveal).setOnClickListener { togglePassword(it as ImageView) }
        linkClear.setOnClickListener { link.setText("") }

        submit.setOnClickListener { if (page == 0) addLink() else importFile() }

        link.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                linkClear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                setFooter(linkFooter, getString(R.string.deja_link_prompt), error = false)
                updateSubmit()
            }
        })

        showPage(0)
        // Only a fresh start reads the intent, so recreating the activity does not import the same
        // link or file again.
        if (savedInstanceState == null) openedWith(intent)
    }

    /** Opened by a deep link or a shared file? arrive already on the right page, ready to add. */
    private fun openedWith(i: Intent?) {
        val data = i?.data ?: return
        // Only VIEW intents that carry data are handled; any other intent leaves the default link
        // page.
        if (i.action != Intent.ACTION_VIEW) return
        when {
            data.scheme == "dejavpn" && data.host == "add" -> {
                val url = data.getQueryParameter("url")?.trim().orEmpty()
                if (url.startsWith("https://", ignoreCase = true)) {
                    showPage(0)
                    link.setText(url)
                }
            }
            data.scheme == "content" || data.scheme == "file" -> {
                showPage(1)
                loadFile(data)
            }
        }
    }

    private fun showPage(i: Int) {
        page = i
        segLink.isSelected = i == 0
        segFile.isSelected = i == 1
        pageLink.visibility = if (i == 0) View.VISIBLE else View.GONE
        pageFile.visibility = if (i == 1) View.VISIBLE else View.GONE
        submit.setText(if (i == 0) R.string.deja_add else R.string.deja_import)
        updateSubmit()
    }

    private fun updateSubmit() {
        // The link page is ready when the field holds any non-blank text, even several lines; the
        // file page is ready once fileOvpn is set.
        val ready = if (page == 0) link.text.isNotBlank() else fileOvpn != null
        submit.isEnabled = ready && !busyFlag
        submit.setTextColor(getColor(if (submit.isEnabled) R.color.deja_accent else R.color.deja_tertiary))
        // INVISIBLE rather than GONE keeps the button's space, so the spinner takes its place
        // without the layout shifting.
        submit.visibility = if (busyFlag) View.INVISIBLE else View.VISIBLE
        busy.visibility = if (busyFlag) View.VISIBLE else View.GONE
    }

    private fun setFooter(v: TextView, text: String, error: Boolean) {
        v.text = text
        v.setTextColor(getColor(if (error) R.color.deja_danger else R.color.deja_muted))
    }

    // link page
    private fun paste() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, coerced to text; an empty or missing clip gives an
        // empty string and an error footer.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
            ?.coerceToText(this)?.toString().orEmpty()
        if (text.isBlank()) {
            setFooter(linkFooter, getString(R.string.deja_clipboard_empty), error = true)
        } else {
            link.setText(text.trim())
        }
    }

    private fun scan() {
        scanCode.launch(Intent(this, ScanActivity::class.java))
    }

    private fun addLink() {
        // Each line is one candidate link, so "a\n\n b " yields two entries; blank lines are
        // dropped before normalize runs.
        val urls = link.text.toString().lines()
            .mapNotNull { it.trim().takeIf { s -> s.isNotEmpty() } }
            .map { SubscriptionStore.normalize(it) }
        // Every non-empty line has to be a valid link.
        if (urls.isEmpty() || urls.any { it == null }) {
            // A single line that fails normalize rejects the whole input, and nothing is added.
            setFooter(linkFooter, getString(R.string.deja_invalid_link), error = true)
            return
        }
        busyFlag = true
        updateSubmit()
        // distinct runs after normalization, so two lines that normalize to the same link are
        // added only once.
        addNext(urls.filterNotNull().distinct(), 0, null)
    }

    /** Adds the links one at a time; finishes after the last unless one of them failed. */
    private fun addNext(urls: List<String>, i: Int, firstError: Throwable?) {
        // Ends the chain: the activity closes only when no kept error was recorded, and otherwise
        // stays open and shows the first one.
        if (i == urls.size) {
            busyFlag = false
            updateSubmit()
            if (firstError == null) finish() else setFooter(linkFooter, addError(firstError), error = true)
            return
        }
        // The next add starts only inside this callback, so links are added strictly in order and
        // never in parallel.
        SubscriptionStore.addLink(this, urls[i]) { result ->
            if (isDestroyed) return@addLink
            // A link already in the list is not reported when adding several at once.
            val error = result.exceptionOrNull()
                ?.takeIf { urls.size == 1 || it.message != getString(R.string.deja_link_exists) }
            // firstError ?: error keeps the earliest error; later failures still let the remaining
            // links be tried.
            addNext(urls, i + 1, firstError ?: error)
        }
    }

    private fun addError(e: Throwable): String = linkError(e)

    // file page
    private fun loadFile(uri: Uri) {
        // A null cursor or an empty result gives an empty name, and the title then falls back to
        // the choose-file prompt.
        val name = contentResolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }.orEmpty()

        val ovpn = runCatching {
            // If no stream opens, the !! throws inside runCatching; a null message then leaves
            // error null, but the getOrNull check below still rejects the file.
            contentResolver.openInputStream(uri)!!.use {
                val bytes = it.readBytes()
                // The whole file is read before the size check, which rejects anything over
                // MAX_FILE, 524288 bytes.
                if (bytes.size > MAX_FILE) error(getString(R.string.deja_file_too_big))
                String(bytes, Charsets.UTF_8)
            }
        }
        val readError = ovpn.exceptionOrNull()
        // Read errors take priority; validate runs only on text that was read successfully.
        val error = readError?.message ?: ovpn.getOrNull()?.let { validate(it) }

        fileTitle.text = name.ifBlank { getString(R.string.deja_choose_file) }
        fileAction.visibility = View.VISIBLE

        // On any failure the previous file is cleared, so submit cannot import stale content.
        if (ovpn.getOrNull() == null || error != null) {
            fileOvpn = null
            fileInfo.visibility = View.GONE
            fileFields.visibility = View.GONE
            setFooter(fileFooter, getString(R.string.deja_file_invalid, error ?: ""), error = true)
            updateSubmit()
            return
        }

        fileOvpn = ovpn.getOrNull()!!
        fileInfo.visibility = View.VISIBLE
        // Shows the address that a Server built from only this ovpn text reports.
        fileInfo.text = Server("", "", "", fileOvpn!!, "", "", "").address
        setFooter(fileFooter, getString(R.string.deja_file_ready), error = false)

        fileFields.visibility = View.VISIBLE
        // "office.ovpn" becomes "office"; a name with no dot is kept whole, and an empty result
        // falls back to the default name.
        configName.setText(name.substringBeforeLast('.').ifBlank { getString(R.string.deja_imported_config) })
        // Ask for a login only when the ovpn expects one and does not embed it.
        val needsLogin = Regex("""(?m)^\s*auth-user-pass\s*$""").containsMatchIn(fileOvpn!!)
        creds.visibility = if (needsLogin && !fileOvpn!!.contains("<auth-user-pass>")) View.VISIBLE else View.GONE
        updateSubmit()
    }

    /** Returns why the ovpn can't be used, or null when the profile parser accepts it. */
    private fun validate(ovpn: String): String? = runCatching {
        // Checks for a remote line before parsing, so a profile without a server gets a specific
        // message.
        if (!Regex("""(?m)^\s*remote\s+\S+""").containsMatchIn(ovpn)) return@runCatching getString(R.string.deja_file_no_remote)
        val parser = ConfigParser()
        // Any exception thrown by parsing or conversion is turned by getOrElse into its message or
        // its class name.
        parser.parseConfig(StringReader(ovpn))
        parser.convertProfile()
        null
    }.getOrElse { it.message ?: it.javaClass.simpleName }

    private fun togglePassword(icon: ImageView) {
        passwordShown = !passwordShown
        password.inputType = InputType.TYPE_CLASS_TEXT or
            if (passwordShown) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Moves the cursor back to the end of the text after the input type change.
        password.setSelection(password.text.length)
        icon.setImageResource(if (passwordShown) R.drawable.ic_eye_off else R.drawable.ic_eye)
    }

    private fun importFile() {
        // Guards against a tap arriving when no valid file is loaded.
        val ovpn = fileOvpn ?: return
        val name = configName.text.toString().trim().ifBlank { getString(R.string.deja_imported_config) }
        val user = username.text.toString().trim()
        // A username is required only while the credentials section is shown; an empty password is
        // accepted.
        if (creds.visibility == View.VISIBLE && user.isBlank()) {
            setFooter(credsFooter, getString(R.string.deja_username_required), error = true)
            username.requestFocus()
            return
        }
        // The save is not awaited; the activity closes right after addFile returns.
        SubscriptionStore.addFile(
            this,
            name,
            ovpn,
            user,
            password.text.toString(),
        )
        finish()
    }

    companion object {
        private const val MAX_FILE = 512 * 1024
    }
}

/** Translates a link error into a localised human message for the add flow. */
fun Context.linkError(e: Throwable): String = when ((e as? SubscriptionRejected)?.status) {
    // A non-rejection error gives a null status, so it reaches the else branch, as do rejected
    // statuses other than these five.
    SubStatus.DELETED -> getString(R.string.deja_add_deleted)
    // DELETED has its own add-flow string, while the other four statuses reuse the notice strings.
    SubStatus.DISABLED -> getString(R.string.deja_notice_disabled)
    SubStatus.LIMITED -> getString(R.string.deja_notice_limited)
    SubStatus.EXPIRED -> getString(R.string.deja_notice_expired)
    SubStatus.DEVICE_LIMIT -> getString(R.string.deja_notice_device_limit)
    else -> if (e is SubscriptionStore.SubscriptionUnreachable) getString(R.string.deja_unreachable)
            else e.message ?: e.javaClass.simpleName
}
