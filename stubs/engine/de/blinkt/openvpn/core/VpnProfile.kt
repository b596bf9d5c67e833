/*
 * Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), which is not part of this project:
 * a parsed profile with the options that the app reads or sets.
 */
package de.blinkt.openvpn.core

class VpnProfile(var mName: String) {
    class Connection(val host: String, val port: Int, val proto: String)

    var mConnections: List<Connection> = emptyList()
    var mUsername = ""
    var mPassword = ""
    var mPersistTun = false
    var mOverrideDNS = false
    var mDNS1 = ""
    var mDNS2 = ""
    var mAllowLocalLAN = false
    var mAllowedAppsVpn = HashSet<String>()
    var mAllowedAppsVpnAreDisallowed = true
}
