/*
 * Derives a stable per-device identifier and bundles it with build details into request headers.
 * hwid hashes a prefixed seed and caches the hex result in a process-wide field, so later hwid and
 * headers calls skip the hashing. The seed is ANDROID_ID, or a random UUID kept in preferences
 * when ANDROID_ID is null or blank.
 */
package shop.dejavupediem.vpn

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object DeviceId {
    private var cached: String? = null

    /** Стабильный, уникальный на устройство идентификатор (32 hex):
     *  первые 16 байт SHA-256("dejavpn:" + seed), где seed — Settings.Secure.ANDROID_ID
     *  либо собственный UUID (если ANDROID_ID недоступен/пуст). */
    fun hwid(ctx: Context): String {
        cached?.let { return it }
        val seed = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ANDROID_ID
        )?.takeIf { it.isNotBlank() } ?: run {
            val p = ctx.getSharedPreferences("deja", Context.MODE_PRIVATE)
            p.getString("device_seed", null)
                ?: UUID.randomUUID().toString().also {
                    p.edit().putString("device_seed", it).apply()
                }
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("dejavpn:$seed".toByteArray())
        // Keeps the first 16 of the 32 digest bytes, each as two lowercase hex digits, giving 32
        // characters.
        return digest.take(16).joinToString("") { "%02x".format(it) }
            .also { cached = it }
    }

    /** Заголовки с данными устройства и hwid. */
    fun headers(ctx: Context): Map<String, String> = mapOf(
        "x-hwid" to hwid(ctx),
        "x-device-os" to "Android",
        "x-ver-os" to Build.VERSION.RELEASE,
        "x-device-model" to listOf(Build.MANUFACTURER, Build.MODEL)
            .distinct().joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(Locale.ROOT) } },
        "User-Agent" to "DejaVPN/2.1.4 (Android ${Build.VERSION.RELEASE})",
        "x-deja-pass" to "2",
    )
}
