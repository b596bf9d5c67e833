/*
 * Checks premium pass handling: features read through Subscription.premium, the reasons verify
 * gives for bad passes, the signed trust list that revokes key ids and issuers, rotation data that
 * outlives an expired pass, and version comparison. setUp resets state and installs the Passes
 * keys before each test, so passes signed with them can verify. Passes are signed for tok123, the
 * last path segment of url, which is why sub's premium can be read.
 */
package shop.dejavupediem.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val passes = Passes()
    private val url = "https://panel.example/open/tok123"
    private val now = System.currentTimeMillis() / 1000

    @Before fun setUp() {
        Robo.reset()
        passes.install()
    }

    /**
     * A subscription holding only url and pass. Its premium comes from checking that pass.
     */
    private fun sub(pass: String) = Subscription("s", "link", url, "", 0, emptyList(), pass = pass)

    @Test fun goodPassGivesItsFeaturesThroughTheSubscription() {
        val features = JSONObject().put("lock", JSONObject().put("share", true))
            .put("notify", JSONObject().put("expiryDays", JSONArray(listOf(3, 30, 1))).put("dataPercent", JSONArray(listOf(80))))
            .put("brand", JSONObject().put("name", "Acme").put("color", "#12abEF"))
        // expiryDays keeps 3 and 1 out of 3, 30, 1, dropping 30 and keeping the order. A colour
        // that is not a hex code gives a null colour while the brand itself stays.
        val p = sub(passes.pass("tok123", features)).premium!!
        assertTrue(p.lock.share)
        assertFalse(p.lock.link)
        assertEquals(listOf(3, 1), p.expiryDays)
        assertEquals(listOf(80), p.dataPercent)
        assertEquals(PremiumPass.Brand("Acme", "#12abEF", false), p.brand)
        assertEquals("acme", p.iss)
        assertNull(sub(passes.pass("tok123", JSONObject().put("brand", JSONObject().put("name", "A").put("color", "red")))).premium!!.brand!!.color)
    }

    @Test fun passesThatDoNotVerify() {
        // Each pass breaks one rule: sub hashed from another token, an unknown kid, signed with
        // the trust key, version 2, a 32-day lifetime, no iat, and iat two days ahead. The aud
        // pass fails for a serving host not in aud, and host matching ignores case.
        fun reason(pass: String, host: String? = null) = Premium.verify(pass, "tok123", now, servingHost = host).reason
        assertEquals("wrong-sub", reason(passes.pass("other")))
        assertEquals("unknown-kid", reason(passes.pass("tok123") { put("kid", "k9") }))
        assertEquals("bad-signature", reason(passes.sign(JSONObject().put("kid", "k1"), with = passes.trust)))
        assertEquals("wrong-v", reason(passes.pass("tok123") { put("v", 2) }))
        assertEquals("lifetime-too-long", reason(passes.pass("tok123") { put("exp", now + 32 * 86400) }))
        assertEquals("lifetime-too-long", reason(passes.pass("tok123") { remove("iat") }))
        assertEquals("iat-in-future", reason(passes.pass("tok123", nowSec = now + 2 * 86400)))
        val aud = passes.pass("tok123") { put("aud", JSONArray(listOf("panel.example"))) }
        assertEquals("host-not-in-aud", reason(aud, "mirror.example"))
        assertNull(reason(aud, "PANEL.example"))
        // mainHost is also checked against aud.
        assertEquals("host-not-in-aud", Premium.verify(aud, "tok123", now, mainHost = "old.example").reason)
    }

    @Test fun trustListRevokesKidsAndIssuersAndRefusesOlderLists() {
        val pass = passes.pass("tok123")
        fun list(seq: Long, kids: List<Any>, iss: List<Any>) = passes.sign(JSONObject().put("seq", seq)
            .put("revokedKids", JSONArray(kids)).put("revokedIss", JSONArray(iss)), with = passes.trust)
        // Signed with the pass key instead of the trust key, this list is refused.
        assertFalse(Premium.setTrust(passes.sign(JSONObject().put("seq", 9))))
        // Revoking kid k1 makes verify fail and leaves premium null.
        assertTrue(Premium.setTrust(list(5, listOf(JSONObject().put("kid", "k1")), emptyList())))
        assertEquals("revoked-kid", Premium.verify(pass, "tok123", now).reason)
        assertNull(sub(pass).premium)
        // seq 4 is older than 5 and is refused. An equal seq 5 is accepted. Issuers may be given
        // as objects with iss or as plain strings, and both end up in revokedIss.
        assertFalse(Premium.setTrust(list(4, emptyList(), emptyList())))
        assertTrue(Premium.setTrust(list(5, emptyList(), listOf(JSONObject().put("iss", "acme"), "other"))))
        assertEquals(listOf("acme", "other"), Premium.trust.revokedIss)
        assertEquals("revoked-iss", Premium.verify(pass, "tok123", now).reason)
    }

    @Test fun expiredPassKeepsOnlyRotationWithinGrace() {
        val features = JSONObject().put("newDomain", "new.example").put("forceFallback", true).put("hideSettings", true)
        // A pass issued 20 days ago no longer parses. rotationOf still gives its new domain, with
        // forceFallback and hideSettings off. At 120 days old, nothing is returned.
        val old = passes.pass("tok123", features, nowSec = now - 20 * 86400)
        assertNull(Premium.parse(old, "tok123"))
        val rotation = Premium.rotationOf(old, "tok123")!!
        assertEquals("new.example", rotation.newDomain)
        assertFalse(rotation.forceFallback)
        assertFalse(rotation.hideSettings)
        val ancient = passes.pass("tok123", features, nowSec = now - 120 * 86400)
        assertNull(Premium.rotationOf(ancient, "tok123"))
    }

    @Test fun versionsCompareBySegments() {
        // Segments compare as numbers, so 4 is older than 10. A missing segment counts as older
        // than .1 but equal to .0.
        assertTrue(Premium.isOlder("2.1.4", "2.1.10"))
        assertTrue(Premium.isOlder("2.1", "2.1.1"))
        assertFalse(Premium.isOlder("2.1.0", "2.1"))
        assertFalse(Premium.isOlder("3", "2.9.9"))
        // The digest is written as 64 hex characters, two for each of SHA-256's 32 bytes.
        assertEquals(64, Premium.sha256Hex("x").length)
    }
}
