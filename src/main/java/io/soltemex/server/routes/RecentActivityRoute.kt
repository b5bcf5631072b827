/*
 * Builds a JSON snapshot of backend activity for loopback callers only. It adds one item for each
 * active chat-resume job, each running job and each running scheduled workflow, and each item
 * carries kind, label and since. A busy flag is set whenever at least one item exists. Other peers
 * get 403 before any source is read.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.governor.TaskType
import io.soltemex.jobs.JobManager
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.schedule.WorkflowScheduler2
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * backend の直近作業一覧を JSON で返す。
 *
 * - busy: items.isNotEmpty()
 * - items: チャット / 文書作成 / job / schedule の各項目（kind, label, since）
 *
 * localhost からのみ応答する（Shutdown と同じ localhost 門）。
 */
internal object RecentActivityRoute {
    suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>) {
        val call = ctx.call
        val remote = call.request.local.remoteAddress
        if (remote != "127.0.0.1" && remote != "0:0:0:0:0:0:0:1" && remote != "::1") {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("localhost only")
            return
        }
        // Matches a whole trimmed line of the form "- name (123 chars)", where the count unit may
        // be any of the three spellings in the pattern; such lines are treated as attachment
        // headers, not message text.
        val prefixRegexp = Regex("^- .+ \\(\\d+(자|文字| chars)\\)$")
        val items = buildJsonArray {
            ChatResumeJobs.activeJobStarts().forEach { (sid, since) ->
                val session = ServiceRegistry.instance.sessions().findSession(sid)
                val spec = session?.draftSpec
                // If the session is not found, spec is null and isDocument is false. core then
                // falls back to an empty string, giving a chat item with an empty label.
                val isDocument = spec?.taskType == TaskType.DOCUMENT_AUTHOR
                val core = (if (isDocument) spec?.intent else session?.lastUserMessage) ?: ""
                // 先頭の「📎」行・文字数行・空行を除いてから本文を出す。
                val body = core.lines()
                    .dropWhile { it.startsWith("📎") || prefixRegexp.matches(it.trim()) || it.isBlank() }
                    .joinToString(" ")
                // If every line was dropped, for example a message holding only a "📎" line, the
                // whole text with newlines turned into spaces is used instead. Either way the
                // label is cut to 60 characters.
                val description = body.ifBlank { core.replace("\n", " ") }.take(60)
                add(buildJsonObject {
                    put("kind", if (isDocument) "document" else "chat")
                    put("label", description)
                    put("since", since)
                })
            }
            JobManager.runningJobs.forEach { job ->
                add(buildJsonObject {
                    put("kind", "job")
                    put("label", job.name.take(60))
                    put("since", job.startedAt)
                })
            }
            // Each map value is destructured into a workflow name and its start time; the map keys
            // are not used.
            WorkflowScheduler2.runningWorkflows.values.forEach { (name, since) ->
                add(buildJsonObject {
                    put("kind", "schedule")
                    put("label", name.take(60))
                    put("since", since)
                })
            }
        }
        // busy is true as soon as any of the three sources contributed an item.
        val busy = !items.isEmpty()
        val body = buildJsonObject {
            put("busy", busy)
            put("items", items)
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }
}
