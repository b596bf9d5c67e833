package shop.dejavupediem.vpn

/** One button of an alert or action sheet; [handler] runs when it is tapped. */
class IosAction(
    val text: String,
    val style: Style = Style.DEFAULT,
    val icon: Int = 0,
    val handler: (() -> Unit)? = null,
) {
    enum class Style { DEFAULT, CANCEL, DESTRUCTIVE, PREFERRED }
}
