package shop.dejavupediem.vpn

/** Geolocation of an IP address: country code, country, city and the IP itself. */
data class GeoInfo(
    val countryCode: String,
    val country: String,
    val city: String,
    val ip: String,
) {
    /** "City, Country", or whichever part is not blank. */
    val place: String
        get() = listOf(city, country).filter { it.isNotBlank() }.joinToString(", ")
}
