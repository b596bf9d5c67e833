/*
 * Stand-in for the servers that the app names and that can't be reached here, all on one HTTPS
 * port of this machine (127.0.0.1:443 unless -Dstubs.port says otherwise), with its own
 * certificate (stubs/server.p12; stubs/truststore.jks trusts it, stubs/hosts maps the names):
 *  - the provider panel: /open/<token>, /sub/<token>, answered from data/panel.json (a user's
 *    supportUrl, pin and dns go out as the support-url, x-deja-pin and x-deja-dns headers);
 *  - the geo service: /v1/ip/geo.json, the caller's place from data/geo.json;
 *  - the DNS leak test: /id hands out test ids, /dnsleak/test/<id>?json reports the caller's
 *    address (no resolver asks here, as there is no DNS server behind the test names);
 *  - the update manifest: /app/version.json, the file data/version.json.
 * The data folder is read on every request, from -Dstubs.data (default stubs/data).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServers {
    private var server: HttpsServer? = null
    /** Devices seen by the panel per token, besides those the data file lists. */
    private val seen = ConcurrentHashMap<String, MutableSet<String>>()
    private val tests = ConcurrentHashMap.newKeySet<String>()

    private fun data(name: String) = File(System.getProperty("stubs.data", "stubs/data"), name).readText()

    @Synchronized fun start(port: Int = Integer.getInteger("stubs.port", 443)) {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12")
        File("stubs/server.p12").inputStream().use { ks.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                try { runCatching { route(ex) }.onFailure { e -> send(ex, 500, e.toString()) } } finally { ex.close() }
            }
            start()
        }
    }

    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        when {
            host == "get.geojs.io" && path == "/v1/ip/geo.json" ->
                send(ex, 200, place(ex.remoteAddress.address.hostAddress).toString())
            host == "bash.ws" && path == "/id" ->
                send(ex, 200, UUID.randomUUID().toString().replace("-", "").also { tests.add(it) })
            host == "bash.ws" && path.startsWith("/dnsleak/test/") -> leak(ex, path.substringAfterLast('/'))
            host == "vpn-updates.example" && path == "/app/version.json" -> send(ex, 200, data("version.json"))
            Regex("^/(open|sub)/([^/]+)$").matches(path) -> panel(ex, host, path.substringAfterLast('/'))
            else -> send(ex, 404, "not found")
        }
    }

    /** The first entry of the geo table whose prefix starts the address. */
    private fun place(ip: String): JSONObject {
        val table = JSONArray(data("geo.json"))
        val row = (0 until table.length()).map { table.getJSONObject(it) }.first { ip.startsWith(it.getString("prefix")) }
        return JSONObject(row, arrayOf("country_code", "country", "city", "organization_name", "asn")).put("ip", ip)
    }

    private fun leak(ex: HttpExchange, id: String) {
        if (id !in tests) return send(ex, 404, "unknown test")
        val geo = place(ex.remoteAddress.address.hostAddress)
        val entry = JSONObject().put("ip", geo.getString("ip")).put("country", geo.getString("country_code"))
            .put("country_name", geo.getString("country")).put("asn", geo.optString("asn"))
            .put("org", geo.optString("organization_name")).put("type", "ip")
        send(ex, 200, JSONArray().put(entry).toString())
    }

    private fun panel(ex: HttpExchange, host: String, token: String) {
        val panel = JSONObject(data("panel.json"))
        if (host !in panel.getJSONArray("hosts").toList()) return send(ex, 404, "not found")
        val user = panel.getJSONObject("users").optJSONObject(token) ?: return send(ex, 404, "not found")
        val h = ex.responseHeaders
        val limit = user.optLong("dataLimit")
        val used = user.optLong("used")
        val expire = user.optString("expire").takeIf { it.isNotEmpty() }?.let { Instant.parse(it).epochSecond } ?: 0L
        h.add("subscription-userinfo", "upload=0; download=$used; total=$limit; expire=$expire")
        h.add("profile-title", "base64:" + Base64.getEncoder().encodeToString(user.optString("title", token).toByteArray()))
        user.optString("announce").takeIf { it.isNotEmpty() }?.let { h.add("announce", it) }
        if (user.has("updateHours")) h.add("profile-update-interval", user.getInt("updateHours").toString())
        for ((key, header) in listOf("supportUrl" to "support-url", "pin" to "x-deja-pin", "dns" to "x-deja-dns")) {
            if (user.has(key)) h.add(header, user.get(key).toString())
        }

        // Devices: those the data file lists, then each new x-hwid while there is room.
        val devices = seen.getOrPut(token) { ConcurrentHashMap.newKeySet() }
        val known = user.optJSONArray("devices")?.toList().orEmpty().map { it.toString() }
        val hwid = ex.requestHeaders.getFirst("x-hwid").orEmpty()
        val hwidLimit = user.optInt("hwidLimit", 0)
        val fits = hwidLimit == 0 || hwid in known || hwid in devices || known.size + devices.size < hwidLimit
        if (fits && hwid.isNotEmpty() && hwid !in known) devices.add(hwid)
        if (hwidLimit > 0) {
            h.add("x-hwid-limit", "$hwidLimit")
            h.add("x-hwid-devices", "${known.size + devices.size}")
        }
        val status = when {
            user.optString("status") == "disabled" -> "disabled"
            expire in 1..Instant.now().epochSecond -> "expired"
            limit in 1..used -> "limited"
            !fits -> "hwid_limit"
            else -> "active"
        }
        h.add("subscription-status", status)
        if (status != "active") return send(ex, 403, JSONObject().put("error", status).toString())

        val servers = panel.getJSONObject("servers")
        val list = JSONArray()
        for (id in user.getJSONArray("servers").toList()) {
            val s = servers.getJSONObject(id.toString())
            list.put(JSONObject().put("id", id).put("name", s.getString("name")).put("country", s.optString("country"))
                .put("ovpnConfig", s.getJSONArray("ovpn").toList().joinToString("\n")))
        }
        val body = JSONObject().put("user", JSONObject().put("username", token).put("status", status)).put("servers", list)
        user.optString("premium").takeIf { it.isNotEmpty() }?.let { body.put("premium", it) }
        user.optJSONObject("deja")?.let { body.put("deja", it) }
        send(ex, 200, body.toString())
    }

    private fun JSONArray.toList(): List<Any> = (0 until length()).map { get(it) }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", if (body.startsWith("{") || body.startsWith("[")) "application/json" else "text/plain")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
