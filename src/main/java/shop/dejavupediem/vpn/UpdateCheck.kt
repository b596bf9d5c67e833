package shop.dejavupediem.vpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Проверка обновлений.
 *
 * Последняя версия берётся из version.json и сохраняется в настройках.
 * Обновлять ведём через Google Play, если приложение оттуда и version.json
 * это разрешает ("play"), иначе — на страницу скачивания.
 */
object UpdateCheck {

    private const val URL_JSON = "https://vpn-updates.example/app/version.json"
    private const val PAGE = "https://vpn-updates.example/app/download/"

    // Проверка в сети — не чаще раза в 6 часов.
    private const val EVERY_MS = 6L * 60 * 60 * 1000

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("deja_update", Context.MODE_PRIVATE)

    private val io = Executors.newSingleThreadExecutor()

    // ---- ключ из version.json ----------------------------------------------

    /** Вызвать на старте: поднимет последний сохранённый ключ, чтобы Premium
     *  получил его ещё до первой проверки. */
    fun loadTrust(ctx: Context) {
        prefs(ctx).getString("passTrust", null)?.let { Premium.setTrust(it) }
    }

    /** Последнее известное состояние — без сети, отвечает мгновенно. */
    fun known(ctx: Context): AppUpdate? {
        val p = prefs(ctx)
        val code = p.getInt("code", 0)
        if (code <= 16) return null
        return AppUpdate(code, p.getString("name", "") ?: "")
    }

    /** Версия, на которую обязательно обновиться: текущая ниже minVersion, а известная — нет. */
    fun required(ctx: Context): String? {
        val min = prefs(ctx).getString("min", null)?.ifBlank { null } ?: return null
        val known = known(ctx)?.versionName ?: return null
        // Ставлено ниже минимума, а известная версия ему удовлетворяет → это она.
        if (Premium.isOlder("2.1.4", min) && !Premium.isOlder(known, min)) return known
        return null
    }

    /**
     * Узнать последнюю версию.
     * force=false — не чаще [EVERY_MS]; true — всегда. Колбэк получает уже
     * сохранённое `known`; после проверки в сети — на главном потоке.
     */
    fun check(ctx: Context, force: Boolean = false, done: (AppUpdate?) -> Unit) {
        val app = ctx.applicationContext
        val p = prefs(app)
        if (!force && System.currentTimeMillis() - p.getLong("at", 0) < EVERY_MS) {
            done(known(app)); return
        }
        io.execute {
            try {
                val c = URL(URL_JSON).openConnection() as HttpURLConnection
                c.connectTimeout = 8000
                c.readTimeout = 8000
                c.setRequestProperty("User-Agent", "DejaVPN/2.1.4 (Android)")
                c.useCaches = false
                try {
                    if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
                    val json = JSONObject(c.inputStream.bufferedReader().readText())

                    // Ключ доверия: сохраняем, только если Premium его принял.
                    json.optString("passTrust").takeIf { it.isNotBlank() }?.let {
                        if (Premium.setTrust(it)) p.edit().putString("passTrust", it).apply()
                    }

                    json.getJSONObject("android").let { v ->
                        p.edit()
                            .putInt("code", v.getInt("versionCode"))
                            .putString("name", v.optString("versionName"))
                            .putString("min", v.optString("minVersion"))
                            .putBoolean("play", v.optBoolean("play", true))
                            .putLong("at", System.currentTimeMillis())
                            .apply()
                    }
                } finally {
                    c.disconnect()
                }
            } catch (e: Throwable) {
                // Оффлайн / ошибка сервера / упал парсинг — тихо. Колбэк
                // получит то, что уже сохранено.
            }
            Handler(Looper.getMainLooper()).post { done(known(app)) }
        }
    }

    // ---- открыть страницу скачивания ---------------------------------------

    /** Приложение вообще из Google Play? */
    @Suppress("DEPRECATION")
    private fun fromPlay(ctx: Context): Boolean = runCatching {
        val pm = ctx.packageManager
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            pm.getInstallSourceInfo(ctx.packageName).installingPackageName
        else
            pm.getInstallerPackageName(ctx.packageName)
        installer == "com.android.vending"
    }.getOrDefault(false)

    /**
     * На страницу обновления.
     *
     * Через Play — только если (а) приложение вообще из Play и (б) это
     * разрешено в version.json ("play"). Иначе — страница скачивания.
     */
    fun open(ctx: Context) {
        val links = when {
            fromPlay(ctx) && prefs(ctx).getBoolean("play", true) -> listOf(
                "market://details?id=${ctx.packageName}",
                "https://play.google.com/store/apps/details?id=${ctx.packageName}"
            )
            else -> listOf(PAGE)
        }
        for (link in links) {
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            } catch (e: ActivityNotFoundException) {
            }
        }
    }
}
