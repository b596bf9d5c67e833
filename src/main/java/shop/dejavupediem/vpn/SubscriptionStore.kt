package shop.dejavupediem.vpn

import android.content.Context
import android.net.TrafficStats
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import de.blinkt.openvpn.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * The subscription list: links and imported files, kept in shared preferences and refreshed from the provider.
 */
object SubscriptionStore {

    private const val PREFS = "deja"
    private const val KEY = "subscriptions"

    // IP literal patterns accepted by dnsList.
    private val IPV4 = Regex("""^(25[0-5]|2[0-4]\d|[01]?\d?\d)(\.(25[0-5]|2[0-4]\d|[01]?\d?\d)){3}$""")
    private val IPV6 = Regex("""^[0-9a-fA-F]*:[0-9a-fA-F:]*$""")

    /** Maximum number of pinned subscriptions. */
    const val MAX_PINNED = 3

    // Characters that cleanText replaces with a space.
    private val unsafeChars = Regex("""[\p{Cc}\p{Cf}]""")

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private var cache: MutableList<Subscription>? = null

    /** Difference between the provider's Date header and the phone clock, in milliseconds. */
    @Volatile
    private var clockSkew = 0L

    /** True when the phone clock is off by more than a day. */
    val clockOff get() = clockSkew > 86_400_000L

    fun activeKey(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("active", null)

    fun setActiveKey(ctx: Context, key: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("active", key).apply()
    }

    fun all(ctx: Context) = load(ctx).toList()

    fun servers(ctx: Context) = load(ctx).flatMap { it.servers }

    fun get(ctx: Context, id: String) = load(ctx).firstOrNull { it.id == id }

    /**
     * Accepts https links of the form /open/<token> or /sub/<token> and returns them as /open/<token>
     * without fragment; null for anything else.
     */
    fun normalize(raw: String): String? {
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
        if (uri.host.isNullOrBlank()) return null
        if (!uri.scheme.equals("https", true)) return null
        val seg = uri.pathSegments
        if (seg.size != 2 || seg[1].isBlank()) return null
        if (seg[0] != "open" && seg[0] != "sub") return null
        return uri.buildUpon().path("/open/${seg[1]}").fragment(null).build().toString()
    }

    /**
     * Fetches and stores a new link. A device-limit refusal is stored as well, without servers;
     * any other failure stores nothing.
     */
    fun addLink(ctx: Context, url: String, done: (Result<Subscription>) -> Unit) {
        load(ctx).firstOrNull { it.url == url }?.let { existing ->
            // A link that is already saved is refreshed instead
            return@addLink sync(ctx, existing.id, done)
        }
        val id = UUID.randomUUID().toString()
        fetch(ctx, url, id) { result ->
            val rejected = result.exceptionOrNull() as? SubscriptionRejected
            val stored = if (rejected != null && rejected.status == SubStatus.DEVICE_LIMIT) {
                // Over the device limit: keep the entry, without servers
                val v = answered(
                    Subscription(id, Subscription.KIND_LINK, url, rejected.name, System.currentTimeMillis(), emptyList(), rejected.usage, rejected.status, rejected.devices),
                    rejected.host, rejected.pass, rejected.date,
                )
                load(ctx).add(v); save(ctx); Result.success(v)
            } else {
                result.fold(
                    onSuccess = { f ->
                        val base = answered(
                            Subscription(id, Subscription.KIND_LINK, url, f.name, System.currentTimeMillis(), f.servers, f.usage, f.status, f.devices), f.host, f.pass, f.date,
                        )
                        val fresh = base.copy(extras = f.extras, deja = Content.pick(f.deja, base.premium?.content).orEmpty())
                        val v = providerPin(ctx, fresh)
                        load(ctx).add(v); save(ctx); Result.success(v)
                    },
                    onFailure = { e -> Result.failure(e) },
                )
            }
            done(stored)
        }
    }

    /**
     * Points an existing link at a new address. The new address is fetched first; only an answer
     * or a device-limit refusal changes the entry.
     */
    fun changeLink(ctx: Context, id: String, url: String, done: (Result<Subscription>) -> Unit) {
        if (load(ctx).any { it.url == url && it.id != id }) {
            return done(Result.failure(IllegalArgumentException(ctx.getString(R.string.deja_link_exists))))
        }
        fetch(ctx, url, id) { result ->
            result.exceptionOrNull()?.let { e ->
                // Any failure other than the device limit leaves the old link untouched
                if ((e as? SubscriptionRejected)?.status != SubStatus.DEVICE_LIMIT) return@fetch done(Result.failure(e))
            }
            val current = get(ctx, id) ?: return@fetch done(Result.failure(IllegalStateException("Removed")))
            // The old pass belongs to the old address
            replace(ctx, current.copy(url = url, pass = ""))
            sync(ctx, id, done)
        }
    }

    /**
     * Decides pinning once for an entry whose provider asks for it: it is pinned when it already was
     * or when fewer than MAX_PINNED other entries are pinned.
     */
    internal fun providerPin(ctx: Context, sub: Subscription, paid: Boolean = sub.premium != null): Subscription {
        // Without the provider's pin request the question counts as not asked
        if (!sub.extras.pin) return sub.copy(pinAsked = false)
        if (sub.pinAsked || !paid) return sub
        val pin = sub.pinned || load(ctx).count { it.pinned && it.id != sub.id } < MAX_PINNED
        return sub.copy(pinned = pin, pinAsked = true)
    }

    /** Pins or unpins a subscription. Refuses if the limit is reached. */
    fun setPinned(ctx: Context, id: String, on: Boolean): Boolean {
        val current = get(ctx, id) ?: return false
        if (on && !current.pinned && load(ctx).count { it.pinned } >= MAX_PINNED) return false
        replace(ctx, current.copy(pinned = on))
        return true
    }

    /** The entries of the same kind and pin state as the given one, in stored order. */
    fun sameGroup(ctx: Context, sub: Subscription) =
        load(ctx).filter { it.kind == sub.kind && it.pinned == sub.pinned }

    /** Moves an entry by the given number of places within its own group. */
    fun move(ctx: Context, id: String, by: Int) {
        val list = load(ctx)
        val at = list.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
        val kind = list[at].kind
        val pinned = list[at].pinned
        // Positions of the entries with the same kind and pin state
        val slots = list.indices.filter { list[it].kind == kind && list[it].pinned == pinned }
        val other = slots.getOrNull(slots.indexOf(at) + by) ?: return
        val tmp = list[other]; list[other] = list[at]; list[at] = tmp
        save(ctx)
    }

    /**
     * Stores a local .ovpn as an entry of kind "file" with a single server; the host is taken from
     * the first remote line.
     */
    fun addFile(ctx: Context, name: String, ovpn: String, username: String, password: String): Subscription {
        val id = UUID.randomUUID().toString()
        val host = Regex("(?m)^\\s*remote\\s+(\\S+)").find(ovpn)?.groupValues?.get(1).orEmpty()
        val sub = Subscription(id, Subscription.KIND_FILE, "", name, System.currentTimeMillis(), listOf(Server(id, "file", name, ovpn, host, username, password)))
        load(ctx).add(sub); save(ctx)
        return sub
    }

    fun sync(ctx: Context, id: String, done: (Result<Subscription>) -> Unit) {
        val current = get(ctx, id)?.takeIf { it.isLink } ?: return done(Result.failure(IllegalStateException("Not a subscription")))
        fetch(ctx, current.url, id, current.pass, current.rotPass) { result ->
            val sub = get(ctx, id) ?: return@fetch done(Result.failure(IllegalStateException("Subscription removed")))
            result.fold(
                onSuccess = { f ->
                    val base = answered(sub, f.host, f.pass, f.date)
                    val updated = base.copy(
                        viaBackup = viaBackup(base, f.host),
                        // A blank name keeps the old one
                        name = f.name.ifBlank { sub.name },
                        checkedAt = System.currentTimeMillis(),
                        servers = f.servers,
                        usage = f.usage ?: sub.usage,
                        status = f.status,
                        devices = f.devices ?: sub.devices,
                        extras = f.extras,
                    )
                    val stored = providerPin(ctx, updated.copy(deja = Content.pick(f.deja, updated.premium?.content).orEmpty()))
                    replace(ctx, stored)
                    Reminders.check(ctx, stored)
                    done(Result.success(stored))
                },
                onFailure = { e ->
                    fun note(status: SubStatus) {
                        val base = answered(sub, (e as? SubscriptionRejected)?.host.orEmpty(), (e as? SubscriptionRejected)?.pass.orEmpty(), (e as? SubscriptionRejected)?.date)
                        val n = base.copy(
                            viaBackup = viaBackup(base, (e as? SubscriptionRejected)?.host.orEmpty()),
                            name = (e as? SubscriptionRejected)?.name?.ifBlank { sub.name } ?: sub.name,
                            checkedAt = System.currentTimeMillis(), status = status,
                            // Missing usage or device info keeps the previous values
                            usage = (e as? SubscriptionRejected)?.usage ?: sub.usage,
                            devices = (e as? SubscriptionRejected)?.devices ?: sub.devices,
                            extras = (e as? SubscriptionRejected)?.extras ?: sub.extras,
                        )
                        // The servers are kept on a refusal
                        Reminders.check(ctx, n); replace(ctx, n)
                    }
                    when (e) {
                        is SubscriptionRejected -> note(e.status)
                        // No domain answered: keep the last status, mark the entry offline
                        is SubscriptionUnreachable -> replace(ctx, sub.copy(offline = true))
                        else -> Unit
                    }
                    done(Result.failure(e))
                },
            )
        }
    }

    /** Whether the answer came from a host other than the one in the stored URL. */
    private fun viaBackup(sub: Subscription, host: String) =
        host.isNotBlank() && !host.equals(Uri.parse(sub.url).host.orEmpty(), true)

    /**
     * Applies the pass of an answer: moves the URL to the answering host when the new or the stored
     * pass names it as new domain, and stores the pass, or only the rotation pass when it was refused.
     */
    internal fun answered(sub: Subscription, host: String, rawPass: String, date: Long? = null): Subscription {
        val token = Premium.tokenOf(sub.url)
        val uri = Uri.parse(sub.url)
        val known = uri.host.orEmpty().lowercase()
        val pass = Premium.parse(rawPass, token, servingHost = host, mainHost = known, dateHeader = date)
        // The pass already stored may also name the new domain
        val carried = Premium.parse(sub.pass, token)
        val host = host.lowercase()
        val target = host.takeIf { it.isNotBlank() && it != known }?.takeIf { it in listOf(pass?.newDomain?.lowercase(), carried?.newDomain?.lowercase()) }
        val url = target?.let { uri.buildUpon().encodedAuthority(it).build().toString() } ?: sub.url
        return if (pass?.refused == true) {
            // A refused pass is kept only as rotation pass
            sub.copy(url = url, offline = false, rotPass = pass.raw)
        } else {
            sub.copy(url = url, pass = pass?.raw.orEmpty(), offline = false, rotPass = "")
        }
    }

    fun delete(ctx: Context, id: String) {
        if (activeKey(ctx)?.startsWith("$id/") == true) VpnControl.disconnect(ctx)
        load(ctx).removeAll { it.id == id }
        save(ctx)
    }

    /**
     * Sets the display name. For files the server names follow it; a blank name keeps the server names.
     */
    fun rename(ctx: Context, id: String, newName: String) {
        val sub = get(ctx, id) ?: return
        val n = newName.trim()
        replace(
            ctx,
            if (sub.isLink) sub.copy(customName = n)
            else sub.copy(servers = sub.servers.map { it.copy(name = n.ifBlank { it.name }) }, customName = n),
        )
    }

    /** Sets the login on every server of a file entry. Links are left alone. */
    fun setLogin(ctx: Context, id: String, username: String, password: String) {
        val sub = get(ctx, id) ?: return
        if (sub.isLink) return
        replace(ctx, sub.copy(servers = sub.servers.map { it.copy(username = username, password = password) }))
    }

    private fun replace(ctx: Context, sub: Subscription) {
        val list = load(ctx)
        val at = list.indexOfFirst { it.id == sub.id }
        if (at >= 0) {
            list[at] = sub
            save(ctx)
        }
    }

    /** Fetches on the io thread and hands the result to done on the main thread. */
    private fun fetch(
        ctx: Context,
        url: String,
        subId: String,
        pass: String = "",
        rotPass: String = "",
        done: (Result<Fetched>) -> Unit,
    ) {
        val device = DeviceId.headers(ctx)
        io.execute {
            val result = fetchRotating(url, subId, pass, rotPass, device)
            main.post { done(result) }
        }
    }

    /**
     * Hosts to ask, in order: the main host unless the pass forces a fallback, then the pass's new
     * domain and fallback domains; lowercased, without duplicates.
     */
    internal fun domainsToTry(mainHost: String, p: PremiumPass?): List<String> =
        (listOf(mainHost).takeUnless { p?.forceFallback == true }.orEmpty() + listOfNotNull(p?.newDomain) + p?.fallbackDomains.orEmpty())
            .ifEmpty { listOf(mainHost) }
            .map { it.lowercase() }.distinct()

    /** Whether the pass names the host as its new domain or as one of its fallback domains. */
    internal fun lists(p: PremiumPass?, host: String): Boolean {
        val host = host.lowercase()
        if (p == null) return false
        return p.newDomain?.lowercase() == host || p.fallbackDomains.any { it.lowercase() == host }
    }

    private fun fetchRotating(url: String, subId: String, pass: String, rotPass: String, headers: Map<String, String>): Result<Fetched> {
        TrafficStats.setThreadStatsTag(0x44454A41)
        val here = Uri.parse(url)
        val mainHost = here.host.orEmpty().lowercase()
        val token = Premium.tokenOf(url)
        // The same URL with another host as authority
        fun at(host: String) = if (host == mainHost) url else here.buildUpon().encodedAuthority(host).build().toString()
        // The stored pass, or else the rotation pass (the stored pass when no rotation pass is set)
        val carried = Premium.parse(pass, token, mainHost = mainHost) ?: Premium.rotationOf(rotPass.ifBlank { pass }, token)
        for (target in domainsToTry(mainHost, carried)) {
            val answer = attempt(at(target), target, subId, headers, main = target == mainHost) ?: continue
            // A backup host only counts when its own answer lists it
            if (target != mainHost && !lists(passOf(token, mainHost, answer, target), target)) continue
            // An answer that names a newer domain: ask that one once and prefer it when its answer lists it
            passOf(token, mainHost, answer, target)?.newDomain?.lowercase()?.takeIf { it != mainHost && it != target }?.let { host2 ->
                val beyond = attempt(at(host2), host2, subId, headers, main = false)
                if (beyond != null && lists(passOf(token, mainHost, beyond, host2), host2)) return beyond
            }
            return answer
        }
        return Result.failure(SubscriptionUnreachable())
    }

    /** The pass carried by an answer, parsed for the host that gave it. */
    private fun passOf(token: String, mainHost: String, r: Result<Fetched>, host: String?) =
        Premium.parse(r.answerPass(), token, servingHost = host, mainHost = mainHost, dateHeader = r.answerDate())

    private fun Result<Fetched>.answerPass() = getOrNull()?.pass ?: (exceptionOrNull() as? SubscriptionRejected)?.pass.orEmpty()

    private fun Result<Fetched>.answerDate() = getOrNull()?.date ?: (exceptionOrNull() as? SubscriptionRejected)?.date

    /**
     * One request. Null means no usable answer from this host, including any I/O error;
     * a refusal comes back as Result.failure.
     */
    private fun attempt(
        url: String,
        host: String,
        subId: String,
        requestHeaders: Map<String, String>,
        main: Boolean,
    ): Result<Fetched>? {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.useCaches = false
                // Only the main host may redirect
                conn.instanceFollowRedirects = main
                requestHeaders.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                val code = conn.responseCode
                // Header names lowercased, first value only
                val headers = conn.headerFields.entries.filter { it.key != null && it.value.isNotEmpty() }
                    .associate { it.key.lowercase() to it.value.first() }
                if (conn.date > 0L) clockSkew = abs(conn.date - System.currentTimeMillis())
                // Server date in unix seconds, if sent
                val answered = conn.date.takeIf { it > 0L }?.div(1000L)
                if (code in 200..299) {
                    val body = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8).trim()
                    val f = parse(body, subId, headers)
                    return Result.success(
                        Fetched(
                            f.name, f.usage, f.servers, f.status, f.statusText, f.devices, premiumOf(body), host, f.extras, answered,
                            runCatching { JSONObject(body).optJSONObject("deja") }.getOrNull(),
                        ),
                    )
                }
                if (code == 403) {
                    val body = conn.errorStream?.use { it.readBytes() }?.toString(Charsets.UTF_8).orEmpty()
                    val pass = premiumOf(body)
                    val rejected = rejected(code, headers, pass, host)
                    return Result.failure(SubscriptionRejected(rejected.status, rejected.name, rejected.usage, rejected.devices, rejected.pass, rejected.host, rejected.extras, date = answered))
                }
                // 404/410 only count as a refusal from the main host
                if (code !in listOf(404, 410) || !main) return null
                return Result.failure(rejected(code, headers, "", host))
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            return null
        }
    }

    /** The "premium" field of a JSON body, or "" if there is none. */
    private fun premiumOf(body: String): String =
        runCatching { JSONObject(body).optString("premium") }.getOrDefault("")

    internal fun parse(body: String, subId: String, headers: Map<String, String> = emptyMap()): Fetched {
        val parsed = parseBody(body, subId)
        // Headers take precedence over the body
        val usage = headers["subscription-userinfo"]?.let { userInfo(it) } ?: parsed.usage
        val name = headers["profile-title"]?.let { profileTitle(it).ifBlank { parsed.name } } ?: parsed.name
        val status = statusOf(headers["subscription-status"] ?: parsed.statusText)
            ?: usedUp(usage)
            ?: SubStatus.ACTIVE
        val dev = devices(headers) ?: parsed.devices
        return Fetched(name, usage, parsed.servers, status, devices = dev, extras = extras(headers))
    }

    /** Up to two distinct IP literals from a comma- or space-separated list. */
    internal fun dnsList(v: String?): List<String> =
        v.orEmpty().split(',', ' ').map { it.trim() }
            .filter { it.matches(IPV4) || it.matches(IPV6) }.distinct().take(2)

    /** The DNS servers of the premium link the server key belongs to; empty if none. */
    fun providerDns(ctx: Context, serverKey: String?): List<String> =
        serverKey?.substringBefore('/')?.let { get(ctx, it) }?.takeIf { it.isLink && it.premium != null }?.extras?.dns.orEmpty()

    private fun extras(h: Map<String, String>): Extras {
        // Only https: or mailto: links of at most 200 characters without whitespace
        val support = h["support-url"]?.trim().orEmpty()
            .takeIf { (it.startsWith("https://", true) || it.startsWith("mailto:", true)) && it.length <= 200 && it.none(Char::isWhitespace) }.orEmpty()
        // The announcement may be base64 encoded like the profile title
        val announce = h["announce"]?.let { cleanText(profileTitle(it), 200) }.orEmpty()
        // Hours between updates, clamped to 1..24; 0 when absent or not a number
        val hours = h["profile-update-interval"]?.trim()?.toIntOrNull()?.coerceIn(1, 24) ?: 0
        // Only "1" or "true" asks for pinning
        val pin = h["x-deja-pin"]?.trim()?.lowercase()?.let { it in setOf("1", "true") } ?: false
        return Extras(support, announce, hours, pin, dnsList(h["x-deja-dns"]))
    }

    /** A refusal: 404/410 mean the subscription is gone, otherwise the status comes from the headers. */
    internal fun rejected(code: Int, headers: Map<String, String>, pass: String = "", host: String = ""): SubscriptionRejected {
        val usage = headers["subscription-userinfo"]?.let { userInfo(it) }
        val name = headers["profile-title"]?.let { profileTitle(it) }.orEmpty()
        val status = when (code) {
            404, 410 -> SubStatus.DELETED
            // An "active" status does not stand on a refused answer
            else -> statusOf(headers["subscription-status"])?.takeIf { it != SubStatus.ACTIVE }
                ?: usedUp(usage)
                ?: SubStatus.DISABLED
        }
        return SubscriptionRejected(status, name, usage, devices(headers), pass, host, extras(headers))
    }

    /** The device limit and count from the headers; null without a limit, -1 for an unknown count. */
    private fun devices(h: Map<String, String>): Devices? {
        val limit = (h["x-hwid-limit"] ?: h["x-device-limit"])?.trim()?.toIntOrNull() ?: return null
        val used = (h["x-hwid-devices"] ?: h["x-device-count"])?.trim()?.toIntOrNull() ?: -1
        return Devices(limit, used)
    }

    private fun statusOf(v: String?): SubStatus? = when (v?.trim()?.lowercase()) {
        "active", "on_hold", "onhold" -> SubStatus.ACTIVE
        "expired" -> SubStatus.EXPIRED
        "devices_limit", "device_limit", "hwid_limit" -> SubStatus.DEVICE_LIMIT
        "limited" -> SubStatus.LIMITED
        "disabled" -> SubStatus.DISABLED
        // Unknown values give no status
        else -> null
    }

    // The status implied by the usage numbers alone.
    private fun usedUp(u: Usage?): SubStatus? = when {
        u == null -> null
        u.limit > 0 && u.used >= u.limit -> SubStatus.LIMITED
        u.expire > 0 && u.expire <= System.currentTimeMillis() -> SubStatus.EXPIRED
        else -> null
    }

    private fun userInfo(v: String): Usage? {
        val p = v.split(';').mapNotNull { part ->
            val kv = part.split('=', limit = 2)
            if (kv.size == 2) kv[0].trim().lowercase() to kv[1].trim() else null
        }.toMap()
        if (p.isEmpty()) return null
        val used = (p["upload"]?.toLongOrNull() ?: 0) + (p["download"]?.toLongOrNull() ?: 0)
        return Usage(used, p["total"]?.toLongOrNull() ?: 0, expireMillis(p["expire"]?.toLongOrNull()) ?: 0)
    }

    /** A header title, decoded when it has a "base64:" prefix, then cleaned. */
    private fun profileTitle(v: String): String {
        val t = v.trim()
        val base = if (t.startsWith("base64:", true)) {
            runCatching { String(Base64.decode(t.substring(7).trim(), Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault("")
        } else {
            t
        }
        return cleanText(base)
    }

    /** NFC-normalizes the text, replaces unsafe characters and cuts it to max code points. */
    fun cleanText(v: String?, max: Int = 80): String {
        val raw = Normalizer.normalize(v.orEmpty(), Normalizer.Form.NFC)
            .replace(unsafeChars, " ")
            .replace(Regex("""\s+"""), " ").trim()
        return if (raw.codePointCount(0, raw.length) > max) raw.substring(0, raw.offsetByCodePoints(0, max - 1)) + "…" else raw
    }

    private fun parseBody(body: String, subId: String): Fetched {
        if (!body.startsWith("{")) throw IllegalStateException("Not a subscription response")
        val root = JSONObject(body)
        val arr = root.optJSONArray("servers") ?: throw IllegalStateException("Not a subscription response")
        val servers = ArrayList<Server>()
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val ovpn = s.optString("ovpnConfig", "")
            if (ovpn.isBlank()) continue
            servers.add(
                Server(
                    subId = subId,
                    id = s.optString("id", "$i"),
                    name = cleanText(s.optString("name")).ifBlank { "Server ${i + 1}" },
                    ovpn = ovpn,
                    host = s.optString("host", ""),
                    username = s.optString("username", ""),
                    password = s.optString("password", ""),
                    country = s.optString("country", ""),
                ),
            )
        }
        val user = root.optJSONObject("user") ?: root
        val name = str(user, "username", "name").ifBlank { str(root, "name") }
        val limit = num(user, "data_limit", "dataLimit")
        val used = num(user, "used_traffic", "usedTraffic")
        val exp = expireMillis(user.opt("expire") ?: user.opt("expiresAt") ?: user.opt("expire_at"))
        val usage = if (limit != null || used != null || exp != null) Usage(used ?: 0, limit ?: 0, exp ?: 0) else null
        // Without a device limit in the body there is no device info
        val devices = num(user, "hwid_limit", "hwidLimit")?.let { Devices(it.toInt(), num(user, "hwid_count", "hwidCount")?.toInt() ?: -1) }
        return Fetched(cleanText(name), usage, servers, SubStatus.ACTIVE, devices = devices, statusText = str(user, "status"), extras = Extras())
    }

    private fun str(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            val v = o.optString(k, "")
            if (v.isNotBlank() && v != "null") return v
        }
        return ""
    }

    private fun num(o: JSONObject, vararg keys: String): Long? {
        for (k in keys) {
            val v: Long? = (o.opt(k) as? Number)?.toLong() ?: (o.opt(k) as? String)?.toLongOrNull()
            if (v != null) return v
        }
        return null
    }

    private fun expireMillis(v: Any?): Long? = when (v) {
        null, JSONObject.NULL -> null
        // Values below 1e11 are seconds, larger ones milliseconds; zero or less means none
        is Number -> v.toLong().takeIf { it > 0 }?.let { if (it < 100_000_000_000L) it * 1000L else it } ?: 0L
        is String -> v.toLongOrNull()?.let { expireMillis(it) } ?: runCatching {
            val normalized = v.trim()
                .replace(Regex("""\.\d+"""), "")
                .replace(" ", "")
                .replace(Regex("[Zz]$"), "+0000")
                .replace(Regex("""([+-]\d{2}):(\d{2})$"""), "$1$2")
                .let { if (Regex("""[+-]\d{4}$""").containsMatchIn(it)) it else "${it}+0000" }
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(normalized)!!.time
        }.getOrNull()
        else -> null
    }

    private fun load(ctx: Context): MutableList<Subscription> {
        cache?.let { return it }
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val out = ArrayList<Subscription>()
        runCatching {
            val arr = JSONArray(prefs.getString(KEY, "[]"))
            for (i in 0 until arr.length()) out.add(fromJson(arr.getJSONObject(i)))
        }
        return out.also { cache = it }
    }

    private fun save(ctx: Context) {
        val arr = JSONArray()
        (cache ?: emptyList()).forEach { arr.put(toJson(it)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    private fun serverJson(s: Server) = JSONObject()
        .put("id", s.id).put("name", s.name).put("ovpnConfig", s.ovpn)
        .put("host", s.host).put("username", s.username).put("password", s.password)
        .put("country", s.country)

    private fun serverFrom(subId: String, o: JSONObject): Server {
        o.optJSONObject("update")?.let { return serverFrom(subId, it) }
        return Server(
            subId, o.optString("id"), o.optString("name"), o.optString("ovpnConfig"),
            o.optString("host"), o.optString("username"), o.optString("password"), o.optString("country"),
        )
    }

    private fun toJson(s: Subscription): JSONObject {
        val servers = JSONArray().apply { s.servers.forEach { put(serverJson(it)) } }
        return JSONObject().put("id", s.id).put("kind", s.kind).put("url", s.url)
            .put("name", s.name).put("updatedAt", s.checkedAt).put("servers", servers)
            .put("status", s.status.name)
            .apply {
                s.usage?.let { put("usage", JSONObject().put("used", it.used).put("limit", it.limit).put("expire", it.expire)) }
                s.devices?.let { put("devices", JSONObject().put("limit", it.limit).put("used", it.used)) }
            }.put("customName", s.customName).put("pinned", s.pinned).put("pass", s.pass).put("offline", s.offline)
            .put("viaBackup", s.viaBackup)
            .put("supportUrl", s.extras.supportUrl).put("announce", s.extras.announce)
            .put("updateHours", s.extras.updateHours).put("dns", s.extras.dns.joinToString(","))
            .put("rotPass", s.rotPass)
            .put("deja", s.deja).put("pinAsked", s.pinAsked)
    }

    private fun fromJson(o: JSONObject): Subscription {
        val id = o.getString("id")
        val servers = o.optJSONArray("servers") ?: JSONArray()
        val usage = o.optJSONObject("usage")?.let { Usage(it.optLong("used"), it.optLong("limit"), it.optLong("expire")) }
        return Subscription(
            id, o.optString("kind", Subscription.KIND_LINK), o.optString("url"), o.optString("name"),
            o.optLong("updatedAt"),
            (0 until servers.length()).map { serverFrom(id, servers.getJSONObject(it)) },
            usage,
            // Missing or unknown status: the "rejected" flag means DISABLED, otherwise UNKNOWN
            runCatching { SubStatus.valueOf(o.optString("status")) }.getOrElse {
                if (o.optBoolean("rejected")) SubStatus.DISABLED else SubStatus.UNKNOWN
            },
            o.optJSONObject("devices")?.let { Devices(it.optInt("limit"), it.optInt("used", -1)) },
            o.optString("customName"), o.optBoolean("pinned"),
            o.optString("pass"), o.optBoolean("offline"),
            o.optBoolean("viaBackup"),
            Extras(o.optString("supportUrl"), o.optString("announce"), o.optInt("updateHours"), dns = dnsList(o.optString("dns"))),
            o.optString("rotPass"), o.optBoolean("pinAsked"), o.optString("deja"),
        )
    }

    /** A parsed answer of the subscription endpoint. */
    class Fetched(
        val name: String,
        val usage: Usage?,
        val servers: List<Server>,
        val status: SubStatus = SubStatus.ACTIVE,
        internal val statusText: String = "",
        val devices: Devices? = null,
        /** The "premium" field of the answer, "" if none. */
        val pass: String = "",
        /** The host that answered. */
        val host: String = "",
        val extras: Extras = Extras(),
        /** The server's Date header in unix seconds, if sent. */
        val date: Long? = null,
        /** The "deja" object of the body, if any. */
        val deja: JSONObject? = null,
    )

    /** No domain gave an answer. */
    class SubscriptionUnreachable : IOException("No subscription domain answered")
}
