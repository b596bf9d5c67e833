/*
 * Holds one form field's settings (label, starting text, hint, display flags, icon id and optional
 * String callback) with no logic of its own.
 */
package shop.dejavupediem.vpn

class IosField(
    val label: String,
    val initial: String,
    val hint: String = "",
    val uri: Boolean = false,
    val actionIcon: Int = 0,
    val password: Boolean = false,
    val plain: Boolean = false,
    val action: ((String) -> Unit)? = null,
)
