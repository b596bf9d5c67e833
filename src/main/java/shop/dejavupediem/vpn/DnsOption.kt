package shop.dejavupediem.vpn

import android.content.Context

/** Пресет DNS: идентификатор, имя (или строковый ресурс) и список серверов. */
data class DnsOption(
    val id: String,
    private val name: String,
    val servers: List<String>,
    private val nameRes: Int = 0,
) {
    /**
     * A nonzero nameRes takes priority; zero means no resource, so name is used.
     */
    fun label(ctx: Context): String = if (nameRes != 0) ctx.getString(nameRes) else name
}
