package shop.dejavupediem.vpn

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.json.JSONObject
import java.security.KeyPair
import java.security.MessageDigest
import java.util.Base64

/** Ed25519 keys made for the tests, and passes signed with them. */
class Passes {
    val key: KeyPair = KeyPairGenerator().generateKeyPair()
    val trust: KeyPair = KeyPairGenerator().generateKeyPair()

    private fun b64(k: KeyPair) = Base64.getEncoder().encodeToString((k.public as EdDSAPublicKey).abyte)

    /** Installs the test keys under [kid]; only tests do this. */
    fun install(kid: String = "k1") = Premium.setKeys(mapOf(kid to b64(key)), b64(trust))

    fun sign(payload: JSONObject, with: KeyPair = key): String {
        val p64 = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().toByteArray())
        val sig = EdDSAEngine(MessageDigest.getInstance("SHA-512")).run {
            initSign(with.private); update(p64.toByteArray()); sign()
        }
        return p64 + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sig)
    }

    /** A pass for [token], issued now and valid for a week unless changed by [extra]. */
    fun pass(token: String, features: JSONObject = JSONObject(), nowSec: Long = System.currentTimeMillis() / 1000,
             extra: JSONObject.() -> Unit = {}): String = sign(JSONObject()
        .put("kid", "k1").put("v", 1).put("sub", Premium.sha256Hex(token)).put("iss", "acme")
        .put("iat", nowSec).put("exp", nowSec + 7 * 86400).put("features", features).apply(extra))
}
