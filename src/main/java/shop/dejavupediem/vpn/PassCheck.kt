package shop.dejavupediem.vpn

import org.json.JSONObject

/** Результат проверки Premium Pass. */
data class PassCheck(val valid: Boolean, val reason: String?, val graceHostsOnly: Boolean, val features: JSONObject?, val pass: PremiumPass?)
