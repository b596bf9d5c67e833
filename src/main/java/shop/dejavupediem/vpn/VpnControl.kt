package shop.dejavupediem.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import java.io.StringReader

/**
 * Отключение через OpenVPNService напрямую: привязываемся к сервису и
 * вызываем stopVPN, Activity для этого не нужна.
 *
 * Перед стопом профиль ещё и помечается отключённым через [ProfileManager].
 */
object VpnControl {

    private val main = Handler(Looper.getMainLooper())

    // Каждый стоп поднимает поколение; старый стоп, увидев новое, перестаёт
    // ретраить. Ошибка стопа не роняет — ретраим до [GIVE_UP_MS].
    private var generation = 0

    /**
     * Connects to [server]: its profile from [ConfigParser] with the server's login and the
     * settings applied, handed to [ProfileManager], and the engine's service started. Throws what
     * the parser refuses, before anything is changed.
     */
    fun connect(ctx: Context, server: Server) {
        val profile = ConfigParser().run { parseConfig(StringReader(server.ovpn)); convertProfile() }
        SubscriptionStore.setActiveKey(ctx, server.key)
        profile.mName = server.name
        if (server.username.isNotEmpty()) {
            profile.mUsername = server.username
            profile.mPassword = server.password
        }
        DejaSettings.applyTo(ctx, profile)
        cancelPendingDisconnect()
        ProfileManager.setConnectedVpnProfile(ctx, profile)
        ctx.startService(Intent(ctx, OpenVPNService::class.java))
    }

    /**
     * Помечает профиль отключённым, привязывается к сервису и останавливает
     * VPN; при неудаче повторяет каждые [RETRY_MS], но не дольше [GIVE_UP_MS].
     */
    fun disconnect(ctx: Context) {
        val app = ctx.applicationContext
        val gen = ++generation
        ProfileManager.setConnectedVpnProfileDisconnected(app)
        val started = System.currentTimeMillis()

        val conn = object : ServiceConnection {
            var service: IOpenVPNServiceInternal? = null
            var bound = true

            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                service = IOpenVPNServiceInternal.Stub.asInterface(binder)
                attempt()
            }

            override fun onServiceDisconnected(name: ComponentName) {
                service = null
                release()
            }

            fun attempt() {
                val s = service ?: return
                // Если стоп перехватил кто-то новее — не ретраим, просто отпускаем.
                if (gen == generation) {
                    val r = runCatching { s.stopVPN(false) }
                    r.exceptionOrNull()?.let {
                        VpnStatus.logException(it as Exception)
                    }

                    val ok = r.getOrDefault(false)
                    if (!ok && System.currentTimeMillis() - started <= GIVE_UP_MS) {
                        main.postDelayed({ attempt() }, RETRY_MS)
                        return
                    }
                }
                release()
            }

            fun release() {
                if (!bound) return
                bound = false
                runCatching { app.unbindService(this) }
            }
        }

        val intent = Intent(app, OpenVPNService::class.java)
            .setAction("de.blinkt.openvpn.START_SERVICE")
        app.bindService(intent, conn, Context.BIND_AUTO_CREATE)
    }

    /**
     * Отменить ВСЕ висящие ретраи стопа.
     *
     * Бампаем generation: старые посты в main handler перестанут ретраиться.
     */
    fun cancelPendingDisconnect() {
        generation++
    }

    /** Сколько пытаться остановить, мс. */
    private const val GIVE_UP_MS = 15_000L

    /** Пауза между попытками, мс. */
    private const val RETRY_MS = 300L
}
