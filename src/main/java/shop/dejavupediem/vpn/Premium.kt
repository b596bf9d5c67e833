package shop.dejavupediem.vpn

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import org.json.JSONObject

/**
 * Premium = a signed "premium pass": base64url(payload) "." base64url(Ed25519
 * signature over the payload text). Features carried by a pass only take
 * effect after it verifies here: the key id must select a pinned key, the
 * signature must check, and `sub` must be the SHA-256 of the subscription
 * token.
 *
 * A signed trust list (CRL) can revoke key ids and issuers. It is accepted
 * only when it verifies under the trust key and its `seq` is not lower than
 * the current one; a pass whose kid or iss is revoked does not verify.
 */
object Premium {

    // Pinned Ed25519 public keys (base64), the trust-list key and the key table by key id.
    private const val RELEASE_TRUST_KEY = ""

    private val RELEASE_KEYS: Map<String, String> = mapOf(
        "" to "",
        "" to "",
        "" to "",
    )
    private const val TEST_KEY = ""

    // Live snapshots swapped atomically: the verifier reads a stable map and
    // a stable trust list. An empty trust list revokes nothing.
    @Volatile private var keys: Map<String, ByteArray>
    @Volatile private var trustKey: ByteArray
    @Volatile var trust: Trust = Trust()
        private set

    // Grace = exp + 90 d: an expired pass still yields its domain-rotation
    // fields for that long.
    private const val DAY = 86400L
    private const val GRACE = 90L * DAY

    // Feature keys kept for passes signed under the empty kid.
    private val V1 = listOf(
        "newDomain", "fallbackDomains", "forceFallback", "serverDescriptions", "hideSettings", "minVersion",
    )

    // Feature keys kept for refused passes and for expired passes in grace.
    private val ROTATION = listOf("newDomain", "fallbackDomains", "forceFallback")

    init {
        keys = RELEASE_KEYS.mapValues { b64(it.value) } + emptyMap()

        trustKey = b64(RELEASE_TRUST_KEY)
    }

    /**
     * Restores the built-in keys and an empty trust list, and drops every
     * memoized verdict.
     */
    fun resetKeys() {
        keys = RELEASE_KEYS.mapValues { b64(it.value) } + emptyMap()
        trustKey = b64(RELEASE_TRUST_KEY)
        trust = Trust()
        checked.clear()
    }

    /**
     * Replaces the key table (base64 strings by key id) and the trust key as
     * one snapshot. The trust list is reset to its empty state and every
     * memoized verdict is dropped.
     */
    fun setKeys(table: Map<String, String>, trustKeyB64: String) {
        keys = table.mapValues { b64(it.value) }
        trustKey = b64(trustKeyB64)
        trust = Trust()
        checked.clear()
    }

    /**
     * Install a verified trust list: reject malformed/forged input and reject
     * a lower seq so an older (still validly signed) list cannot be replayed.
     */
    fun setTrust(signed: String?): Boolean {
        val p = signedJson(signed, trustKey) ?: return false
        if (p.optLong("seq", -1L) < trust.seq) return false
        trust = trustOf(p)

        checked.clear()
        return true
    }

    // Names from an array whose entries are either plain strings or objects
    // carrying the name under `camel`; blank entries are skipped.
    private fun trustNames(p: JSONObject, key: String, camel: String): List<String> {
        val array = p.optJSONArray(key) ?: return emptyList()

        return (0 until array.length()).mapNotNull { i ->
            val item = array.optJSONObject(i)
            val stringOrNull = item
                ?.optString(camel)
                ?.takeIf { it.isNotBlank() }
                ?: array.optString(i)
                    .takeIf { it.isNotBlank() && !it.startsWith("{") }
                
            stringOrNull
        }
    }

    fun trustOf(p: JSONObject): Trust = Trust(
        seq = p.optLong("seq"),
        revokedKids = trustNames(p, "revokedKids", "kid"),
        revokedIss = trustNames(p, "revokedIss", "iss"),
    )

    /** Verify a signed envelope (base64url payload "." signature over the
     *  payload text) with the given key and return the decoded payload
     *  object, or null when it is missing, malformed or forged. */
    fun signedJson(signed: String?, key: ByteArray): JSONObject? { return try {
        if (signed == null) return null
        val p64 = signed.substringBefore('.')
        val sig = signed.substringAfter('.', "")
            if (p64.isEmpty() || sig.isEmpty() || !Ed25519.verify(
                key, p64.toByteArray(Charsets.US_ASCII), b64(sig))) return null
        JSONObject(String(b64(p64), Charsets.UTF_8))
} catch (e: Throwable) {
    null
} }

    /** Last URL path segment without the query = the subscription token. */
    fun tokenOf(url: String): String = url.substringAfterLast('/').substringBefore('?')

    /**
     * Verifies [pass] against [token] at [now] (epoch seconds).
     *
     * @param servingHost the host that answered the fetch; when the pass
     *  carries an audience list, this host must be in it.
     * @param mainHost the main host; when the pass carries an audience list,
     *  it must be in the audience, the signed `newDomain` or the signed
     *  `fallbackDomains`.
     * @param dateHeader when given, used as the clock instead of [now].
     * @param trustOverride trust list to use instead of the installed one.
     *
     * An expired pass never verifies; within the grace window it still yields
     * its rotation fields (with `forceFallback` off) and is marked as such.
     */
    fun verify(pass: String, token: String, now: Long,
               servingHost: String? = null, mainHost: String? = null,
               dateHeader: Long? = null,
               trustOverride: Trust? = null): PassCheck {
        fun fail(reason: String, graceHostsOnly: Boolean = false, shaped: PremiumPass? = null) =
            PassCheck(false, reason, graceHostsOnly, null, shaped)
        fun lower(s: String?) = (s ?: "").lowercase(Locale.ROOT)

        // ONE snapshot for this whole decision.
        val trust = trustOverride ?: this.trust
        val p64 = pass.substringBefore('.')
        val sig = pass.substringAfter('.', "")
        val p = try { JSONObject(String(b64(p64), Charsets.UTF_8)) } catch (e: Throwable) { null }
        if (p64.isEmpty() || sig.isEmpty() || p == null) return fail("bad-signature")

        // kid MUST select a pinned key. An unknown kid is rejected BEFORE
        // any signature work — never a fallback to "any key in the set".
        val kid = p.optString("kid").takeIf { it.isNotBlank() } ?: ""
        if (kid in trust.revokedKids) return fail("revoked-kid")
        val key = keys[kid] ?: return fail("unknown-kid")
        if (!try { Ed25519.verify(key, p64.toByteArray(Charsets.US_ASCII), b64(sig)) } catch (e: Throwable) { false }) return fail("bad-signature")

        // Token cohesion: the pass is bound to one token; the same pass
        // replayed under a different URL does nothing.
        if (p.optInt("v", -1) != 1) return fail("wrong-v")
        if (p.optString("sub") != sha256Hex(token)) return fail("wrong-sub")
        // Both timestamps are required and the lifetime is capped at 31 days.
        val iat = p.optLong("iat", -1L)
        val expRequired = p.optLong("exp", -1L)
        if (!p.has("iat") || !p.has("exp") || expRequired - iat > 31 * DAY) return fail("lifetime-too-long")
        val clock = dateHeader ?: now
        if (iat > clock + DAY) return fail("iat-in-future")
        val iss = p.optString("iss").takeIf { it.isNotBlank() && p.has("iss") }
        if (iss != null && iss in trust.revokedIss) return fail("revoked-iss")
        val f = p.optJSONObject("features") ?: JSONObject()

        // Audience gate: the pass names the hosts it may be served from; the
        // main host must be among those it names or grants.
        val aud = p.optJSONArray("aud")?.let { a -> MutableList(a.length()) { lower(a.optString(it)) } }
        if (aud != null) {
            if (servingHost != null && lower(servingHost) !in aud) return fail("host-not-in-aud")
            val fallback = f.optJSONArray("fallbackDomains")
            val granted = aud + lower(f.optString("newDomain")) +
                List(fallback?.length() ?: 0) { lower(fallback!!.optString(it)) }
            if (mainHost != null && lower(mainHost) !in granted) return fail("host-not-in-aud")
        }

        val refused = p.optBoolean("refused")
        val exp = expRequired
        if (clock >= exp) {
            // Expired: within the grace window only the rotation fields are
            // kept, and forceFallback is switched off.
            val known = clock < exp + GRACE
            return fail("expired", known,
                if (known) shape(pass, kid, iss, exp, true, filterKeys(f, ROTATION).put("forceFallback", false)) else null)
        }
        // refused=true ships ONLY the domain-routing payload; a pass under the
        // empty kid is limited to the V1 features; any other pass keeps its
        // whole `features` object.
        val verbatim: List<String>? = when {
            refused -> ROTATION
            kid == "" -> V1
            else -> null
        }
        val view = verbatim?.let { filterKeys(f, it) } ?: f
        return PassCheck(true, null, false, view, shape(pass, kid, iss, exp, refused, view))
    }

    private fun filterKeys(f: JSONObject, names: List<String>): JSONObject =
        JSONObject().also { out -> for (name in names) if (f.has(name)) out.put(name, f.get(name)) }

    /** Value of a string feature — null when absent or blank. */
    private fun text(f: JSONObject, name: String): String? {
        val raw = f.optString(name)
        if (!f.has(name) || raw.isBlank()) return null
        return raw
    }

    /** Integer array `name` of [f], or null when [f] or the array is absent. */
    private fun ints(f: JSONObject?, name: String): List<Int>? =
        f?.optJSONArray(name)?.let { a -> List(a.length()) { a.optInt(it) } }

    private fun shape(
        raw: String, kid: String, iss: String?, exp: Long, refused: Boolean, f: JSONObject,
    ): PremiumPass {
        // Only non-blank entries, capped at 8 — `forceFallback` cycles the list.
        val fallbackDomains = f.optJSONArray("fallbackDomains")?.let { a ->
            List(a.length()) { a.optString(it) }.filter { s -> s.isNotBlank() }.take(8)
        } ?: emptyList()
        val hideSettings = f.optBoolean("hideSettings")
        val newDomain = text(f, "newDomain")
        // forceFallback only counts when there is somewhere to fall back to.
        val forceFallback = f.optBoolean("forceFallback") &&
            (fallbackDomains.isNotEmpty() || text(f, "newDomain") != null)
        val serverDescriptions = f.optJSONObject("serverDescriptions")?.let { o ->
            o.keys().asSequence().associateWith { k -> o.optString(k) }
        } ?: emptyMap()
        val minVersion = text(f, "minVersion")
        // `lock` present ⇒ per-capability flags; absent ⇒ everything follows hideSettings.
        val lock = f.optJSONObject("lock")
            ?.let { l -> PremiumPass.Lock(
                l.optBoolean("link"),
                l.optBoolean("share"),
                l.optBoolean("domain"),
            ) }
            ?: PremiumPass.Lock(hideSettings, hideSettings, hideSettings)
        val minVersions = f.optJSONObject("minVersions")?.let { o ->
            o.keys().asSequence().associateWith { k -> o.optString(k) }.filterValues { it.isNotBlank() }
        } ?: emptyMap()
        // notify: reminder days before expiry in 1..14 (at most 3), data
        // thresholds in percent in 50..99 (at most 2).
        val expiryDays = ints(f.optJSONObject("notify"), "expiryDays")
            ?.filter { it in 1..14 }?.take(3)
        val dataPercent = ints(f.optJSONObject("notify"), "dataPercent")
            ?.filter { it in 50..99 }?.take(2)
        val content = f.optJSONArray("content")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
        // `brand` = display data only: name cleaned to 24 chars, color kept
        // only when it matches the expected pattern.
        val brand = f.optJSONObject("brand")?.takeUnless { it.optString("name").isBlank() }?.let {
            PremiumPass.Brand(
                SubscriptionStore.cleanText(it.optString("name"), 24),
                it.optString("color").takeIf { c -> Regex("^#[0-9A-Fa-f]{6}$").matches(c) },
                it.optBoolean("affiliated"),
            )
        }
        return PremiumPass(
            raw, exp, newDomain, forceFallback, fallbackDomains, serverDescriptions, hideSettings, minVersion,
            null, kid, iss, refused, lock, minVersions, expiryDays, dataPercent, content, brand,
        )
    }

    /**
     * Parse + verify. A pass failing verification is dropped WHOLE — never
     * treated as server-negotiated settings. Returns null on null/blank input
     * and whenever the pass does not verify or has expired.
     */
    fun parse(pass: String?, token: String, nowMillis: Long = System.currentTimeMillis(),
              servingHost: String? = null, mainHost: String? = null,
              dateHeader: Long? = null): PremiumPass? {
        if (pass.isNullOrBlank()) return null
        val now = nowMillis / 1000L
        // Memoized: every verdict except the clock-dependent "expired" and
        // "iat-in-future" rejections is cached.
        val key = "$token|$pass|$servingHost|$mainHost|$dateHeader"
        val check = checked[key] ?: verify(pass, token, now, servingHost, mainHost, dateHeader)
            .also { if (it.valid || (it.reason != "expired" && it.reason != "iat-in-future")) checked[key] = it }
        check.pass?.let { if (check.valid && now < it.exp) return it }
        return null
    }

    /** Verdict memo — bounded to 64 entries and synchronized at every touch. */
    private val checked = Collections.synchronizedMap(object : LinkedHashMap<String, PassCheck>() {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, PassCheck>?): Boolean = size > 64
    })


    /**
     * Rotation ingestion: verify and return the pass, or null. Accepted: a
     * valid pass, OR a pass that has expired but is still inside the
     * `exp+90d` grace window (then only its rotation fields are kept).
     */
    fun rotationOf(pass: String?, token: String, nowMillis: Long = System.currentTimeMillis()): PremiumPass? {
        if (pass.isNullOrBlank()) return null
        val check = verify(pass, token, nowMillis / 1000L)
        // graceHostsOnly is set only for the in-grace expired branch.
        if (!check.valid && !check.graceHostsOnly) return null
        return check.pass
    }

    fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * True when the running build is OLDER than [min]. Compares integer
     * segments in order; absent or non-numeric segments count as 0.
     */
    fun isOlder(current: String, min: String): Boolean {
        fun seg(s: String) = s.split(*charArrayOf('.')).map { it.toIntOrNull() ?: 0 }
        val a = seg(current); val b = seg(min)
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    /** Base64 decoder accepting both the standard and the URL-safe alphabet;
     *  stops at the first '=' and throws on any other character. */
    fun b64(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buffer = 0; var bits = 0
        for (c in s.trim()) {
            val v = when (c) {
                in 'A'..'Z' -> c - 'A'; in 'a'..'z' -> c - 'a' + 26
                in '0'..'9' -> c - '0' + 52; '+', '-' -> 62; '/', '_' -> 63
                '=' -> break; else -> throw IllegalArgumentException("")
            }
            buffer = (buffer shl 6) or v; bits += 6
            if (bits >= 8) { bits -= 8; out.write((buffer ushr bits) and 0xFF) }
        }
        return out.toByteArray()
    }

    /** Installed trust list: sequence number plus revoked key ids and issuers. */
    data class Trust(
        val seq: Long = 0L,
        val revokedKids: List<String> = emptyList(),
        val revokedIss: List<String> = emptyList(),
    )
}
