package shop.dejavupediem.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import de.blinkt.openvpn.R

/**
 * Expiry and data reminders that a verified pass asks for (`notify.expiryDays`,
 * `notify.dataPercent`); each one is posted once per subscription term.
 */
object Reminders {
    private const val CHANNEL = "reminders"
    private const val DAY_MS = 86_400_000L

    fun check(ctx: Context, sub: Subscription) {
        val nowMillis = System.currentTimeMillis()
        val pass = sub.premium ?: return
        val usage = sub.usage ?: return
        val title = sub.title(ctx)
        if (usage.expire > nowMillis) {
            // Days left, rounded up: the smallest reminder day that has been reached.
            val left = ((usage.expire - nowMillis + DAY_MS - 1) / DAY_MS).toInt()
            pass.expiryDays?.filter { left <= it }?.minOrNull()?.let { day ->
                once(ctx, "${sub.id}/expiry/${usage.expire}/$day",
                    ctx.getString(R.string.deja_remind_expiry, title, left))
            }
        }
        if (usage.limit > 0) {
            val percent = (usage.used * 100 / usage.limit).toInt()
            pass.dataPercent?.filter { percent >= it }?.maxOrNull()?.let { step ->
                once(ctx, "${sub.id}/data/${usage.limit}/$step",
                    ctx.getString(R.string.deja_remind_data, title, percent))
            }
        }
    }

    private fun once(ctx: Context, key: String, text: String) {
        val done = ctx.getSharedPreferences("deja_reminders", Context.MODE_PRIVATE)
        if (done.getBoolean(key, false)) return
        done.edit().putBoolean(key, true).apply()
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.deja_reminders), NotificationManager.IMPORTANCE_DEFAULT))
        }
        nm.notify(key.hashCode(), NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_info)
            .setContentTitle(ctx.getString(R.string.app))
            .setContentText(text)
            .setAutoCancel(true)
            .build())
    }
}
