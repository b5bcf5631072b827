/*
 * Flags shell_run commands that could cut network or remote access. Only the command param is
 * read, and it is lowercased first, so every pattern sees lowercase text. Three groups of regexes
 * are tried in a fixed order: SSH config paths, then Linux network commands, then Windows cmdlets.
 * The first match decides the result. A command with no match, a missing command or any other tool
 * comes back SAFE.
 */
package io.soltemex.hazard

/**
 * NetworkHazardGuard - Network/Connectivity Risk Classification
 *
 * Classifies network changes that could cause connectivity loss.
 * Covers Linux network commands and Windows network-related cmdlets.
 */
object NetworkHazardGuard : HazardGuard {

    override val name: String = "NetworkHazardGuard"

    /**
     * Only changing forms match: "ip route show" or a bare "ifconfig eth0" has no add, del, up or
     * down and stays SAFE.
     */
    private val HAZARDOUS_PATTERNS = listOf(
        Regex("""\biptables\b"""),
        Regex("""\bufw\b"""),
        Regex("""\bfirewall-cmd\b"""),
        Regex("""\broute\s+(add|del)\b"""),
        Regex("""\bip\s+route\s+(add|del)\b"""),
        Regex("""\bifconfig\s+\S+\s+(up|down)\b"""),
        Regex("""\bip\s+link\s+set\s+(dev\s+)?\S+\s+(up|down)\b"""),
        Regex("""\bnmcli\b.*\b(mod|modify|down)\b"""),
        Regex("""\bsystemctl\s+(start|stop|restart|disable)\s+.*\b(ssh|sshd|network|firewall)\b"""),
    )

    /**
     * This group is checked before all others. A command naming one of these files is therefore
     * rated only CRITICAL or CAUTION, even if it also runs iptables.
     */
    private val SSHD_CONFIG_PATTERNS = listOf(
        Regex("""/etc/ssh/sshd_config"""),
        Regex("""/etc/ssh/ssh_config"""),
    )

    /** Windows network cmdlets that can cause network loss. */
    private val WINDOWS_NETWORK_PATTERNS = listOf(
        Regex("""\bset-dnsclientserveraddress\b""", RegexOption.IGNORE_CASE),
        Regex("""\bset-netipaddress\b""", RegexOption.IGNORE_CASE),
        Regex("""\bnew-netipaddress\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-netipaddress\b""", RegexOption.IGNORE_CASE),
        Regex("""\bset-netfirewallrule\b""", RegexOption.IGNORE_CASE),
        Regex("""\bnew-netfirewallrule\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-netfirewallrule\b""", RegexOption.IGNORE_CASE),
        Regex("""\bdisable-netfirewallrule\b""", RegexOption.IGNORE_CASE),
        Regex("""\benable-netfirewallrule\b""", RegexOption.IGNORE_CASE),
        Regex("""\bdisable-netadapter\b""", RegexOption.IGNORE_CASE),
        Regex("""\breset-netadapterconfiguration\b""", RegexOption.IGNORE_CASE),
        Regex("""\bnetsh\b.*\b(interface|firewall|advfirewall|wlan)\b""", RegexOption.IGNORE_CASE),
        Regex("""\bset-vpnconnection\b""", RegexOption.IGNORE_CASE),
        Regex("""\badd-vpnconnection\b""", RegexOption.IGNORE_CASE),
    )

    override fun classify(toolName: String, action: String, params: Map<String, String>): HazardClassification {
        if (toolName != "shell_run") return HazardClassification(HazardLevel.SAFE, name, "")

        val cmd = params["command"]?.lowercase() ?: return HazardClassification(HazardLevel.SAFE, name, "")

        // SSH config
        for (pattern in SSHD_CONFIG_PATTERNS) {
            if (pattern.containsMatchIn(cmd)) {
                // Write detection is coarse text matching: "sed -i", "tee" or a redirect anywhere
                // in the command gives CRITICAL, while "cat /etc/ssh/sshd_config" gives CAUTION.
                // The cp regex counts the config path only when it is the last argument. So "cp x
                // /etc/ssh/sshd_config" is a write, but "cp /etc/ssh/sshd_config /tmp/x" is not.
                val isWrite = cmd.contains(">") || cmd.contains("tee") ||
                        cmd.contains("sed -i") || cmd.contains("echo") ||
                        Regex("""\b(rm|mv)\s""").containsMatchIn(cmd) ||
                        Regex("""\bcp\s[^;&|]*\s\S*/etc/ssh/sshd?_config['"]?\s*($|[;&|])""").containsMatchIn(cmd)
                return if (isWrite) HazardClassification(HazardLevel.CRITICAL, name, "SSH 설정 변경")
                else HazardClassification(HazardLevel.CAUTION, name, "SSH 설정 읽기")
            }
        }

        // Linux network patterns
        for (pattern in HAZARDOUS_PATTERNS) {
            if (pattern.containsMatchIn(cmd)) {
                // The reason text carries the regex source of the matched pattern, not the command
                // itself.
                return HazardClassification(HazardLevel.HAZARDOUS, name, "네트워크 설정 변경: ${pattern.pattern}")
            }
        }

        // Windows network cmdlets
        for (pattern in WINDOWS_NETWORK_PATTERNS) {
            if (pattern.containsMatchIn(cmd)) {
                return HazardClassification(HazardLevel.HAZARDOUS, name, "Windows 네트워크 설정 변경: ${pattern.pattern}")
            }
        }

        return HazardClassification(HazardLevel.SAFE, name, "")
    }
}
