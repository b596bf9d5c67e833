/*
 * Checks how SubscriptionStore.parse and rejected turn a panel's reply body and headers into
 * usage, name, status, device counts, DNS extras and servers. Header values take precedence over
 * body fields. Dates in several forms become epoch milliseconds, and text is cleaned and cut.
 * Refusals map HTTP codes and status words to a SubStatus.
 */
package shop.dejavupediem.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How a panel's answer is read: headers first, then the body. */
@RunWith(RobolectricTestRunner::class)
class ParseTest {
    private fun server(id: String, name: String) =
        """{"id":"$id","name":"$name","ovpnConfig":"remote a.example 1194"}"""

    @Test fun headersWinOverBody() {
        val body = """{"user":{"username":"body","data_limit":100,"used_traffic":5,"status":"active"},
            "servers":[${server("de-1", "Germany")},{"name":"empty"}]}"""
        // From the userinfo header, used is upload plus download (1 + 2 = 3), total is 3000, and
        // expire is seconds × 1000. The base64 title loses its control character and the spare
        // space. The DNS header keeps valid IP addresses in order, once each: the host name, the
        // 300 octet and the repeat are dropped.
        val f = SubscriptionStore.parse(body, "s1", mapOf(
            "subscription-userinfo" to "upload=1; download=2; total=3000; expire=1700000000",
            "profile-title" to "base64:" + android.util.Base64.encodeToString("Acme \u0007 VPN".toByteArray(), 0),
            "subscription-status" to "LIMITED",
            "x-hwid-limit" to "3", "x-hwid-devices" to "2",
            "x-deja-dns" to "1.1.1.1, evil.example 2606:4700::1111 300.1.1.1 1.1.1.1",
        ))
        assertEquals(Usage(3, 3000, 1_700_000_000_000L), f.usage)
        assertEquals("Acme VPN", f.name)
        assertEquals(SubStatus.LIMITED, f.status)
        assertEquals(Devices(3, 2), f.devices)
        assertEquals(listOf("1.1.1.1", "2606:4700::1111"), f.extras.dns)
        // The entry with only a name, lacking id and config, is left out.
        assertEquals(listOf("de-1" to "Germany"), f.servers.map { it.id to it.name })
    }

    @Test fun bodyAloneGivesUsageStatusAndDevices() {
        val body = """{"user":{"username":"bob","dataLimit":"200","usedTraffic":200,"hwidLimit":2,
            "expire":"2025-01-31T10:00:00.123Z"},"servers":[${server("a", "A")}]}"""
        val f = SubscriptionStore.parse(body, "s1")
        // The limit comes as a string and used as a number, and both read as 200. Equal values
        // mean the data is used up.
        assertEquals(Usage(200, 200, 1_738_317_600_000L), f.usage)
        // The data limit is used up, and no status word says otherwise.
        assertEquals(SubStatus.LIMITED, f.status)
        // Only the limit is given, so the device count is -1.
        assertEquals(Devices(2, -1), f.devices)
        assertEquals("bob", f.name)
    }

    @Test fun dateFormsAreRead() {
        // Both Z and a missing zone read as UTC. The +03:00 form is 10,800,000 ms earlier, and a
        // bare number is read as seconds.
        fun expire(v: String) = SubscriptionStore.parse("""{"expire":"$v","servers":[]}""", "s").usage?.expire
        assertEquals(1_738_317_600_000L, expire("2025-01-31T10:00:00Z"))
        assertEquals(1_738_306_800_000L, expire("2025-01-31T10:00:00+03:00"))
        assertEquals(1_738_317_600_000L, expire("2025-01-31T10:00:00"))
        assertEquals(1_738_317_600_000L, expire("1738317600"))
    }

    @Test fun textIsCleaned() {
        // The zero-width space is dropped, and each run of whitespace becomes one space.
        assertEquals("Germany Frankfurt", SubscriptionStore.cleanText("Germany\u200B\t\n  Frankfurt"))
        val long = "🇩🇪".repeat(50)
        // Each flag is two code points. The cut keeps 10 code points in all, the last being the
        // ellipsis.
        val cut = SubscriptionStore.cleanText(long, 10)
        assertEquals(10, cut.codePointCount(0, cut.length))
        assertEquals("…", cut.takeLast(1))
        // A name that is empty after cleaning falls back to "Server 1", the server's position
        // counted from one.
        assertEquals("Server 1", SubscriptionStore.parse("""{"servers":[${server("x", "\u0001 ")}]}""", "s").servers[0].name)
    }

    @Test fun refusalsAndNonSubscriptions() {
        // 404 means deleted. A 403 takes its status word when that word names a refusal, such as
        // hwid_limit.
        assertEquals(SubStatus.DELETED, SubscriptionStore.rejected(404, emptyMap()).status)
        assertEquals(SubStatus.DEVICE_LIMIT, SubscriptionStore.rejected(403, mapOf("subscription-status" to "hwid_limit")).status)
        // An "active" word does not stand on a refusal.
        assertEquals(SubStatus.DISABLED, SubscriptionStore.rejected(403, mapOf("subscription-status" to "active")).status)
        // A body that is not JSON makes parse throw, which runCatching turns into null.
        assertNull(runCatching { SubscriptionStore.parse("<html>", "s") }.getOrNull())
    }
}
