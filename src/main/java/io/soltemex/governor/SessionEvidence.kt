package io.soltemex.governor

import io.soltemex.execution.PathResolver
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.time.Instant

/**
 * SessionEvidence — per-session persistent log of the commands actually executed and their output,
 * stored as JSON lines in {workspace}/.soltemex-evidence.jsonl.
 *
 *  - [attach]  : installs a result-pool sink for the session that logs executions
 *  - [record]  : appends one entry (also usable directly, e.g. for the assistant shell)
 *  - [dataFiles] / [commands] / [text] : cross-turn grounding (absolute paths / commands / output text)
 */
object SessionEvidence {
    private const val FILE_NAME = ".soltemex-evidence.jsonl"
    private const val MAX_OUTPUT = 20000   // Maximum output length stored per entry

    /** Result types whose executions the session sink logs */
    private val KEEP_TYPES = setOf("COMMAND", "SSH-COMMAND", "DB_QUERY", "API_CALL", "PLUGIN", "HLW")

    fun file(session: ConversationSession): File? {
        val workspace = PathResolver.currentWorkspacePath(session.userId?.toString(), session.sessionId) ?: return null
        return File(workspace, FILE_NAME)
    }

    /** Attaches a log sink per session (once) */
    fun attach(session: ConversationSession) {
        // An existing sink is kept, so repeated calls never log an execution twice.
        if (session.context.resultPool.sink != null) return
        session.context.resultPool.sink = { entry ->
            if (entry.type in KEEP_TYPES) record(session, entry.type, entry.command, entry.output)
        }
    }

    fun record(session: ConversationSession, type: String, command: String, output: String) {
        // Blank output is never written, so it never counts as an entry.
        if (output.isBlank()) return
        runCatching {
            // This return leaves record, so nothing is written when there is no workspace.
            val f = file(session) ?: return
            f.parentFile?.mkdirs()
            val line = buildJsonObject {
                put("ts", Instant.now().toString())
                put("type", type)
                put("command", command.take(3000))
                put("output", output.take(MAX_OUTPUT))
            }.toString()
            // Appends are serialized across all sessions in this process.
            synchronized(this) { f.appendText(line + "\n") }
        }.onFailure { println("[EVIDENCE] record failed: ${it.message}") }
    }

    /** All absolute paths of data files touched this session (grep from command strings) */
    fun dataFiles(session: ConversationSession, max: Int = 8): List<String> {
        val f = file(session)?.takeIf { it.exists() } ?: return emptyList()
        // Whitespace, quotes, parentheses and commas end a path.
        val re = Regex("""/[^\s'"(),]+\.(?:csv|xlsx|xls|json|txt|tsv|parquet)""", RegexOption.IGNORE_CASE)
        return runCatching {
            f.readLines().mapNotNull { runCatching { Json.parseToJsonElement(it).jsonObject["command"]?.jsonPrimitive?.content }.getOrNull() }
                .flatMap { c -> re.findAll(c).map { it.value } }
                .distinct().take(max)
        }.getOrDefault(emptyList())
    }

    /** All command strings logged this session */
    fun commands(session: ConversationSession): List<String> {
        val f = file(session)?.takeIf { it.exists() } ?: return emptyList()
        return runCatching {
            f.readLines().mapNotNull { runCatching { Json.parseToJsonElement(it).jsonObject["command"]?.jsonPrimitive?.content }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    /** Number of log entries (for delta tracking) */
    fun count(session: ConversationSession): Int = runCatching {
        file(session)?.takeIf { it.exists() }?.readLines()?.count { it.isNotBlank() } ?: 0
    }.getOrDefault(0)

    /** Output blocks from [from] onward (head+tail sampled). Numbering keeps each entry's position in the whole log. */
    fun since(session: ConversationSession, from: Int, perEntry: Int = 6000): String {
        val f = file(session)?.takeIf { it.exists() } ?: return ""
        return runCatching {
            // Blank lines are dropped before indexing so positions match count(), and a from taken
            // from count() yields only newer entries.
            f.readLines().filter { it.isNotBlank() }.withIndex().drop(from).mapNotNull { (i, l) ->
                runCatching { Json.parseToJsonElement(l).jsonObject }.getOrNull()?.let { o ->
                    val out = o["output"]?.jsonPrimitive?.content ?: ""
                    // With perEntry 6000, this keeps 4000 head and 2000 tail characters.
                    val body = if (out.length <= perEntry) out
                               else out.take(perEntry * 2 / 3) + "\n…(cut)…\n" + out.takeLast(perEntry / 3)
                    "### Output ${i + 1}\n$body"
                }
            }.joinToString("\n\n")
        }.getOrDefault("")
    }

    /** Natural-order output text grounding for this session. Oldest first; drops the oldest entries on budget overflow. */
    /**
     * @param shownElsewhere when short output appears in already-displayed blocks (execution results), replace with a one-line reference to prevent duplicate output
     */
    fun text(session: ConversationSession, budget: Int = 60000, perEntry: Int = 2500, shownElsewhere: String? = null): String {
        val f = file(session)?.takeIf { it.exists() } ?: return ""
        val entries = runCatching {
            f.readLines().mapNotNull { l -> runCatching { Json.parseToJsonElement(l).jsonObject }.getOrNull()?.let {
                Triple(it["ts"]?.jsonPrimitive?.content ?: "",
                       it["command"]?.jsonPrimitive?.content ?: "",
                       it["output"]?.jsonPrimitive?.content ?: "")
            } }
        }.getOrDefault(emptyList())
        if (entries.isEmpty()) return ""
        val picked = ArrayList<String>(); var used = 0
        // Walk newest first so the budget keeps the most recent entries, while i still numbers
        // each entry by its position in the log.
        for ((i, e) in entries.withIndex().reversed()) {
            val (ts, cmd, out) = e
            // Head+tail sample: with perEntry 2500, the first 1666 and the last 833 characters are
            // kept.
            val body = if (out.length <= perEntry) out else out.take(perEntry * 2 / 3) + "\n…(cut)…\n" + out.takeLast(perEntry / 3)
            // Label the block with the first non-blank line that is not an import, capped at 160
            // characters.
            val head = cmd.lines().firstOrNull { it.isNotBlank() && !it.trimStart().startsWith("import ") }?.take(160) ?: ""
            // Only untruncated, non-blank output that appears verbatim (trimmed) in shownElsewhere
            // is replaced by a reference.
            val dup = out.length <= perEntry && out.isNotBlank() && shownElsewhere?.contains(out.trim()) == true
            // take(16) keeps the ISO-8601 instant up to minutes, dropping seconds and zone.
            val block = if (dup) "### Output ${i + 1} (${ts.take(16)}) — $head\n(same output as in Execution Results above)\n"
                        else "### Output ${i + 1} (${ts.take(16)}) — $head\n$body\n"
            // Stop at the first block that overflows, so every older entry is dropped even if a
            // smaller one would still fit.
            if (used + block.length > budget) break
            picked.add(block); used += block.length
        }
        // Restore oldest-first order after the newest-first walk.
        return picked.reversed().joinToString("\n")
    }
}
