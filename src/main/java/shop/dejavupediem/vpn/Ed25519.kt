/*
 * Verifies Ed25519 signatures made with raw 32-byte public keys. verify rejects wrong key or
 * signature lengths first. On API 33 and above it then tries the platform KeyFactory and
 * Signature, and any exception there falls through to verifyPortable. verifyPortable uses the
 * bundled EdDSA engine and turns any exception into false. A false returned by the native path is
 * final and is not rechecked by the portable one.
 */
package shop.dejavupediem.vpn

import android.os.Build
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

/** Проверка подписи Ed25519. Android API < 33 не имеет нативного Ed25519,
 *  поэтому берём портативный provider net.i2p.crypto.eddsa; на 33+ идёт нативный API. */
object Ed25519 {
    /** SubjectPublicKeyInfo-обёртка для 32-байтного сырого ключа. */
    private val SPKI_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Only a 32-byte key and a 64-byte signature are accepted; any other length returns false
        // before a provider is touched.
        if (publicKey.size != 32 || signature.size != 64) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val kf = KeyFactory.getInstance("Ed25519")
                // The platform factory takes an X.509 encoding, so the raw key is appended to the
                // fixed prefix.
                val pub = kf.generatePublic(X509EncodedKeySpec(SPKI_PREFIX + publicKey))
                return Signature.getInstance("Ed25519").run {
                    initVerify(pub); update(message); verify(signature)
                }
            } catch (_: Throwable) { /* ниже — портативный путь */ }
        }
        return verifyPortable(publicKey, message, signature)
    }

    fun verifyPortable(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        return try {
            val spec = EdDSANamedCurveTable.getByName("Ed25519")
            val key = EdDSAPublicKey(EdDSAPublicKeySpec(publicKey, spec))
            val engine = EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm))
            engine.initVerify(key)
            engine.update(message)
            engine.verify(signature)
        } catch (_: Throwable) {
            // любая ошибка при проверке — считаем подпись плохой
            false
        }
    }
}
