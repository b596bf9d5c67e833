package shop.dejavupediem.vpn

/**
 * App-update manifest:
 *
 *   { "versionCode": 2, "versionName": "1.0.1" }
 */
data class AppUpdate(val versionCode: Int, val versionName: String)
