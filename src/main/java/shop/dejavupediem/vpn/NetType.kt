package shop.dejavupediem.vpn

/** Тип активной сети. */
enum class NetType { WIFI, MOBILE, ETHERNET, NONE }
