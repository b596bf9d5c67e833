/*
 * Sanitizes and reads the optional content block of a subscription. pick takes the raw JSON object
 * and the requested section names, keeps at most 200 servers and the first three notice slots with
 * length-capped texts, whitelisted tags and levels, and serializes what survives. servers and
 * notices parse that string back into ServerInfo and Notice values, and inLang chooses one
 * language's text for display. Every text map must carry an English entry, or texts yields null: a
 * notice is then dropped and a server keeps no text.
 */
package shop.dejavupediem.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Content block of a subscription: per-language texts keyed by language
 * code with an English (`"en"`) fallback, server tags and notices.
 */
object Content {
    /**
     * Whitelist for server tags; any other tag is filtered out in pick.
     */
    val TAGS = listOf("fast", "streaming", "gaming", "p2p", "stable")
    private val LEVELS = listOf("info", "warning", "maintenance")

    /** `{langCode: cleaned text}`, blank entries dropped, English required. */
    private fun texts(o: JSONObject?, max: Int): Map<String, String>? {
        // Keys must be two or three lowercase letters, so "en" and "deu" pass while "en-US" is
        // ignored; each value is cleaned and capped at max, and blank results are removed.
        val out = o?.keys()?.asSequence()
            ?.filter { it.matches(Regex("^[a-z]{2,3}$")) }
            ?.associateWith { lang -> SubscriptionStore.cleanText(o.optString(lang), max) }
            ?.filterValues { it.isNotBlank() } ?: emptyMap()
        // Without an English entry the whole map is rejected as null.
        return out.takeIf { it.containsKey("en") }
    }

    /**
     * Strips the `deja` block down to the requested sections with
     * validated, length-capped fields; null when nothing is left.
     */
    fun pick(deja: JSONObject?, content: List<String>?): String? {
        deja ?: return null
        // A missing or empty section list stores nothing at all.
        if (content.isNullOrEmpty()) return null
        val out = JSONObject()
        if ("servers" in content) deja.optJSONObject("servers")?.let { servers ->
            out.put("servers", JSONObject().apply {
                // Only the first 200 keys in iteration order are read; entries that are not
                // objects are skipped without taking a replacement slot.
                servers.keys().asSequence().take(200).forEach { key ->
                    val s = servers.optJSONObject(key) ?: return@forEach
                    val tagsArr = s.optJSONArray("tags")
                    // Tags ["gaming", "foo", "fast", "p2p"] become ["gaming", "fast"]: unknown
                    // ones are dropped, then two are kept.
                    val tags = (0 until (tagsArr?.length() ?: 0))
                        .map { tagsArr!!.optString(it) }.filter { it in TAGS }.take(2)
                    // order is copied only when it is an Int, so a string such as "3" is dropped.
                    put(key, JSONObject()
                        .put("text", texts(s.optJSONObject("text"), 40)?.let { JSONObject(it) })
                        .put("tags", JSONArray(tags))
                        .put("recommended", s.optBoolean("recommended"))
                        .apply { if (s.opt("order") is Int) put("order", s.getInt("order")) })
                }
            })
        }
        if ("notices" in content) deja.optJSONArray("notices")?.let { notices ->
            out.put("notices", JSONArray().apply {
                // Only indexes 0 to 2 are examined, so invalid notices shrink the result instead
                // of letting later ones in.
                for (i in 0 until minOf(3, notices.length())) notices.optJSONObject(i)?.let { n ->
                    val id = SubscriptionStore.cleanText(n.optString("id"), 40)
                    val text = texts(n.optJSONObject("text"), 200)
                    // A notice needs a non-blank id and valid texts; an unknown level falls back
                    // to "info".
                    if (text != null && id.isNotBlank()) put(
                        JSONObject().put("id", id)
                            .put("level", n.optString("level").let { if (it in LEVELS) it else "info" })
                            .put("text", JSONObject(text))
                            .put("until", n.optLong("until"))
                    )
                }
            })
        }
        // Null when no requested section produced output.
        return out.takeIf { it.length() > 0 }?.toString()
    }

    data class ServerInfo(
        val text: Map<String, String>,
        val tags: List<String>,
        val recommended: Boolean,
        val order: Int?,
    )

    data class Notice(
        val id: String,
        val level: String,
        val text: Map<String, String>,
        val until: Long,
    )

    private fun map(o: JSONObject?): Map<String, String> {
        o ?: return emptyMap()
        return o.keys().asSequence().associateWith { lang -> o.optString(lang) }
    }

    /** `{servers: {key: {text, tags, recommended, order}}}`; malformed → empty. */
    fun servers(json: String): Map<String, ServerInfo> = runCatching {
        val servers = JSONObject(json).optJSONObject("servers") ?: return emptyMap()
        servers.keys().asSequence().associateWith { key ->
            val s = servers.getJSONObject(key)
            val tagsArr = s.optJSONArray("tags")
            ServerInfo(
                text = map(s.optJSONObject("text")),
                tags = (0 until (tagsArr?.length() ?: 0)).map { tagsArr!!.optString(it) },
                recommended = s.optBoolean("recommended"),
                order = if (s.has("order")) s.optInt("order") else null,
            )
        }
    }.getOrDefault(emptyMap())

    /** Notices, hiding ones past their `until` (unix seconds, 0 = no expiry). */
    fun notices(json: String, nowMillis: Long = System.currentTimeMillis()): List<Notice> = runCatching {
        // until is in seconds, so until = 1000 means 1,000,000 ms and the notice is kept only
        // while nowMillis is below that; 0 never expires.
        val arr = JSONObject(json).optJSONArray("notices") ?: return emptyList()
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Notice(it.optString("id"), it.optString("level"), map(it.optJSONObject("text")), it.optLong("until")) }
            .filter { it.until == 0L || it.until * 1000 > nowMillis }
    }.getOrDefault(emptyList())

    /** Pick the entry for [lang], falling back to English, then to an empty string. */
    fun inLang(m: Map<String, String>, lang: String): String =
        m[lang] ?: m["en"] ?: ""
}
