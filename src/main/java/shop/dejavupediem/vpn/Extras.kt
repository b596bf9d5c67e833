package shop.dejavupediem.vpn

/** Дополнительные параметры: ссылка поддержки, объявление, период обновления,
 *  закрепление уведомления и список DNS. */
data class Extras(
    val supportUrl: String = "",
    val announce: String = "",
    val updateHours: Int = 0,
    val pin: Boolean = false,
    val dns: List<String> = emptyList(),
)
