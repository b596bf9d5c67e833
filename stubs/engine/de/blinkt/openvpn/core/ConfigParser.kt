/*
 * Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), which is not part of this project:
 * parses an OpenVPN client profile and refuses, with a message, what it cannot use.
 */
package de.blinkt.openvpn.core

import java.io.Reader

class ConfigParser {
    class ConfigParseError(message: String) : Exception(message)

    private val options = LinkedHashMap<String, MutableList<List<String>>>()
    private val blocks = HashMap<String, String>()

    fun parseConfig(reader: Reader) {
        val lines = reader.readLines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i++].trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
            val open = Regex("^<([a-z-]+)>$").find(line)?.groupValues?.get(1)
            if (open != null) {
                if (open !in BLOCKS) throw ConfigParseError("Unsupported inline block <$open>")
                val end = (i until lines.size).firstOrNull { lines[it].trim() == "</$open>" }
                    ?: throw ConfigParseError("Inline block <$open> is not closed")
                blocks[open] = lines.subList(i, end).joinToString("\n")
                i = end + 1
                continue
            }
            val args = Regex("\"[^\"]*\"|\\S+").findAll(line).map { it.value.trim('"') }.toList()
            // An option not in OPTIONS throws in this stub, unlike the engine's parser, which
            // refuses only a fixed list of options and carries other unknown ones into the
            // profile's custom options.
            val arity = OPTIONS[args[0]] ?: throw ConfigParseError("Unsupported option: ${args[0]}")
            if (args.size - 1 !in arity) throw ConfigParseError("Malformed option: $line")
            options.getOrPut(args[0]) { mutableListOf() }.add(args.drop(1))
        }
    }

    /**
     * This stub fills only the connections, the inline auth-user-pass credentials and persist-tun;
     * the engine's convertProfile also carries certificates, keys, auth type, ciphers and routes
     * into the profile.
     */
    fun convertProfile(): VpnProfile {
        val proto = options["proto"]?.last()?.get(0) ?: "udp"
        if (proto !in PROTOS) throw ConfigParseError("Unsupported protocol: $proto")
        val port = options["port"]?.last()?.get(0)?.let { port(it) } ?: 1194
        val remotes = options["remote"] ?: throw ConfigParseError("No remote in the profile")
        val p = VpnProfile("")
        p.mConnections = remotes.map { r ->
            val rProto = r.getOrNull(2) ?: proto
            if (rProto !in PROTOS) throw ConfigParseError("Unsupported protocol: $rProto")
            VpnProfile.Connection(r[0], r.getOrNull(1)?.let { port(it) } ?: port, rProto)
        }
        for (name in listOf("ca", "cert", "key", "tls-auth", "tls-crypt")) {
            if (options[name]?.any { it[0] != "[inline]" } == true) throw ConfigParseError("File $name is not inline")
        }
        blocks["auth-user-pass"]?.lines()?.let { p.mUsername = it.getOrElse(0) { "" }; p.mPassword = it.getOrElse(1) { "" } }
        p.mPersistTun = "persist-tun" in options
        return p
    }

    private fun port(v: String) = v.toIntOrNull()?.takeIf { it in 1..65535 } ?: throw ConfigParseError("Bad port: $v")

    companion object {
        private val PROTOS = setOf("udp", "tcp", "tcp-client", "udp4", "udp6", "tcp4", "tcp6", "tcp4-client", "tcp6-client")
        private val BLOCKS = setOf("ca", "cert", "key", "tls-auth", "tls-crypt", "auth-user-pass")
        private val NONE = 0..0
        private val ONE = 1..1
        private val OPTIONS = mapOf(
            "client" to NONE, "nobind" to NONE, "persist-key" to NONE, "persist-tun" to NONE, "float" to NONE,
            "auth-nocache" to NONE, "pull" to NONE, "tls-client" to NONE, "remote-random" to NONE,
            "block-outside-dns" to NONE, "route-nopull" to NONE, "fast-io" to NONE,
            "dev" to ONE, "dev-type" to ONE, "proto" to ONE, "port" to ONE, "resolv-retry" to ONE,
            "remote-cert-tls" to ONE, "cipher" to ONE, "data-ciphers" to ONE, "data-ciphers-fallback" to ONE,
            "ncp-ciphers" to ONE, "auth" to ONE, "verb" to ONE, "mute" to ONE, "key-direction" to ONE,
            "allow-compression" to ONE, "reneg-sec" to ONE, "tun-mtu" to ONE, "sndbuf" to ONE, "rcvbuf" to ONE,
            "connect-retry-max" to ONE, "server-poll-timeout" to ONE, "ping" to ONE, "ping-restart" to ONE,
            "ns-cert-type" to ONE, "topology" to ONE, "script-security" to ONE, "mssfix" to 0..1,
            "remote" to 1..3, "auth-user-pass" to 0..1, "comp-lzo" to 0..1, "compress" to 0..1,
            "explicit-exit-notify" to 0..1, "ca" to ONE, "cert" to ONE, "key" to ONE, "tls-auth" to 1..2,
            "tls-crypt" to ONE, "setenv" to 2..3, "redirect-gateway" to 0..4, "dhcp-option" to 2..2,
            "connect-retry" to 1..2, "route" to 1..4, "tls-version-min" to 1..2, "keepalive" to 2..2,
            "verify-x509-name" to 1..2, "route-delay" to 0..2, "pull-filter" to 2..3,
        )
    }
}
