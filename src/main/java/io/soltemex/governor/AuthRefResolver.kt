package io.soltemex.governor

import io.soltemex.util.SecretMask

import kotlin.text.MatchResult

// Replaces an auth_ref match with the registered credentials of the matching service profile,
// written as a JSON object escaped to the nesting level given by the match's quote prefix.
internal class AuthRefResolver(private val session: ChatSession, private val governor: ConversationalGovernor) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val q = m.groupValues[1]
        val ref = m.groupValues[2]
        val profiles = session.context.serviceProfiles
        // Lookup order: exact key first, then a case-insensitive domain match, then a
        // case-insensitive key match.
        val profile = profiles[ref]
            ?: profiles.values.firstOrNull { it.domain.equals(ref, true) }
            ?: profiles.entries.firstOrNull { it.key.equals(ref, true) }?.value
        val cred = profile?.credentials
        // No profile or no credentials: the auth_ref text is left as it was.
        if (cred == null) {
            println("[AGENT-VAULT] auth_ref=\"$ref\" — no registered credentials (profiles=${profiles.keys})")
            return m.value
        }
        // Passwords shorter than 3 chars are not added to governor.secrets, but SecretMask always
        // gets the password.
        if (cred.password.length >= 3) governor.secrets.add(cred.password)
        SecretMask.add(cred.password)
        println("[AGENT-VAULT] auth_ref=\"$ref\" → registered credentials filled in")
        // Smallest level whose capacity (2^level - 1) covers the quote prefix length.
        val level = generateSequence(0) { it + 1 }
            .first { (1 shl it) - 1 >= q.length }
        // Each value is escaped once here, then lvl more times in escapeToLevel; a prefix of length 3
        // gives level 2.
        return "{$q\"username$q\":$q\"${cred.username.escapeQuotes().escapeToLevel(q, level)}$q\"," +
            "$q\"password$q\":$q\"${cred.password.escapeQuotes().escapeToLevel(q, level)}$q\"}"
    }

    private fun String.escapeToLevel(q: String, lvl: Int): String {
        // No quote prefix: escape single quotes for a shell single-quoted context.
        if (q.isEmpty()) return replace("'", "'\\''")
        var p = this
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again in the same round.
        repeat(lvl) { p = p.replace("\\", "\\\\").replace("\"", "\\\"") }
        return p
    }

    private fun String.escapeQuotes() = replace("\\", "\\\\").replace("\"", "\\\"")
}
