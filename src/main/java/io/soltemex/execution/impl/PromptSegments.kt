package io.soltemex.execution.impl

import java.util.Collections
import java.util.WeakHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * 프롬프트 문자열과 그 구조화 세그먼트(parts/users/tail)를 함께 남기는 사이드채널.
 *
 * [join]으로 조립한 프롬프트를 핸들로 세그먼트를 기록해 두고, [of]로 되찾아
 * 역파싱 없이 메시지 배열을 만든다.
 */
class PromptSegments(
    val parts: List<String>,
    val users: List<Boolean>,
    val tail: Int,
) {
    companion object {
        /**
         * Keys are held weakly, so an entry disappears once its prompt string is no longer
         * strongly referenced. The synchronized wrapper allows concurrent join and of calls.
         */
        private val byPrompt = Collections.synchronizedMap(WeakHashMap<String, PromptSegments>())

        /** 캐시 가능부 문자열별 안정부 길이(문자 수). */
        private val cacheableStable = Collections.synchronizedMap(WeakHashMap<String, Int>())

        fun join(parts: List<String>, users: List<Boolean>, tail: Int): String {
            val s = parts.joinToString("")
            byPrompt[s] = PromptSegments(parts, users, tail)
            return s
        }

        /**
         * Returns null unless the recorded parts still join to exactly this prompt, so a stale or
         * mismatched entry is never handed back.
         */
        fun of(prompt: String): PromptSegments? = byPrompt[prompt]?.takeIf {
            it.parts.joinToString("") == prompt
        }

        /** 안정부 길이를 기록 — 1 이상, 문자열 길이 미만일 때만. */
        fun markCacheableStable(cacheable: String, stableLength: Int) {
            // Out-of-range lengths are silently dropped. For example, "abcde" with 5 or 0 records
            // nothing, but 3 is kept.
            if (stableLength in 1 until cacheable.length) cacheableStable[cacheable] = stableLength
        }

        fun cacheableStable(cacheable: String): Int? =
            cacheableStable[cacheable]?.takeIf { it in 1 until cacheable.length }

        /** `NAME:` 또는 `NAME: 본문` 형태의 마커 줄. */
        private val markerLine = Regex("""^([A-Z_]+):(?:\s(.*))?$""")

        /**
         * 모델 턴 텍스트를 (첫 마커 이전의 메시지, 도구 호출 목록)으로 해석.
         * 첫 마커 줄 이후는 모두 마커 구간이어야 하며, 지원되지 않는 마커나
         * 형식 오류가 있으면 null. RUN 본문의 반복된 `RUN:` 접두는 제거한다.
         */
        fun toolCalls(text: String): Pair<String, List<Pair<String, JsonObject>>>? {
            val lines = text.trimEnd().lines()
            fun markerOf(line: String): String? {
                val m = markerLine.find(line.trimEnd()) ?: return null
                val name = m.groupValues[1]
                return name.takeIf { it in allMarkers }
            }
            // Text before the first marker becomes the message. With no marker at all, there are
            // no tool calls.
            val first = lines.indexOfFirst { markerOf(it) != null }
            if (first < 0) return null
            val message = lines.take(first).joinToString("\n").trim()
            val calls = mutableListOf<Pair<String, JsonObject>>()
            var i = first
            while (i < lines.size) {
                val marker = markerOf(lines[i]) ?: return null
                val head = lines[i].substringAfter(':').removePrefix(" ")
                if (marker == "WRITE") {
                    // The line after WRITE must be exactly CONTENT:, and a later END_CONTENT must
                    // close it. The lines between are kept verbatim, and marker lines inside them
                    // are not parsed.
                    if (lines.getOrNull(i + 1)?.trim() != "CONTENT:") return null
                    val end = (i + 2 until lines.size).firstOrNull { lines[it].trim() == "END_CONTENT" }
                        ?: return null
                    calls += "write_file" to obj("path" to head.trim(),
                        "content" to lines.subList(i + 2, end).joinToString("\n"))
                    i = end + 1
                    // Blank lines after END_CONTENT are skipped. The next non-blank line must be a
                    // marker, or the whole result is null.
                    while (i < lines.size && lines[i].isBlank()) i++
                    continue
                }
                var j = i + 1
                while (j < lines.size && markerOf(lines[j]) == null) j++
                var head2 = head
                // A repeated prefix is stripped, so "RUN: RUN: ls" becomes "ls".
                while (marker == "RUN" && head2.startsWith("RUN:")) head2 = head2.removePrefix("RUN:").trimStart()
                val body = (listOf(head2) + lines.subList(i + 1, j)).joinToString("\n").trim()
                calls += when (marker) {
                    "RUN" -> { if (body.isEmpty()) return null; "run_shell" to obj("cmd" to body) }
                    "DONE" -> "done" to obj("summary" to body)
                    "FAIL" -> "fail" to obj("reason" to body)
                    "READ" -> "read_file" to obj("path" to body)
                    "WEB_SEARCH" -> "web_search" to obj("query" to body)
                    // PLUGIN: <plugin_id> <action> <params JSON>
                    "PLUGIN" -> {
                        // The body must be id, action and a JSON object, for example "p1 send
                        // {"a":1}". Non-object JSON yields null.
                        val pm = Regex("""^(\S+)\s+(\S+)\s*(\{[\s\S]*})\s*$""").find(body) ?: return null
                        val params = runCatching { Json.parseToJsonElement(pm.groupValues[3]).jsonObject }.getOrNull()
                            ?: return null
                        "plugin_call" to JsonObject(mapOf("plugin_id" to JsonPrimitive(pm.groupValues[1]),
                            "action" to JsonPrimitive(pm.groupValues[2]), "params" to params))
                    }
                    else -> return null
                }
                i = j
            }
            return message to calls
        }

        /**
         * Every name here starts a section, but only names handled in the when yield calls. Any
         * other name, such as EDIT, makes the result null.
         */
        private val allMarkers = setOf("RUN", "READ", "WRITE", "EDIT", "GREP", "LIST", "BUILD",
            "TEST", "GIT", "KNOWLEDGE", "SLACK", "DISCORD", "TELEGRAM", "TEAMS", "KAKAOWORK", "KAKAOTALK", "LINEWORKS", "LINE", "MAIL",
            "PLUGIN", "MULTI_EDIT", "PARALLEL_RUN", "WEB_SEARCH", "WORKFLOW", "HLW_GEN", "HLW_PATCH", "CRYSTALLIZE", "DONE", "FAIL")

        private fun obj(vararg kv: Pair<String, String>) =
            JsonObject(kv.associate { (k, v) -> k to JsonPrimitive(v) })
    }

    data class Msg(
        val role: String,
        val text: String,
        val tail: Boolean,
        val calls: List<Triple<String, String, JsonObject>> = emptyList(),
        val callId: String? = null,
    )

    /** 세그먼트 → (사용자 여부, 본문, tail 여부). */
    fun messages(): List<Triple<Boolean, String, Boolean>> =
        messages(false).map { Triple(it.role == "user", it.text, it.tail) }

    /**
     * 메시지 배열로 변환 — 연속된 동일 역할은 병합한다. [withTools]=true면
     * tail이 아닌 assistant 턴의 마커를 tool_calls 메시지와 tool 결과 메시지로 바꾼다.
     */
    fun messages(withTools: Boolean): List<Msg> {
        val out = mutableListOf<Msg>()
        // 결과를 기다리는 tool_call id들. 다음 사용자 턴이 첫 결과가 되고
        // 나머지 호출에는 자리표시 결과가 붙는다.
        var pending: List<String>? = null
        fun closePending(firstText: String?) {
            pending?.let { ids ->
                ids.forEachIndexed { i, id ->
                    out += Msg("tool", when {
                        i == 0 && firstText != null -> firstText
                        firstText != null -> "(The result for this call is in the first tool result above.)"
                        else -> "(no result)"
                    }, false, callId = id)
                }
                pending = null
            }
        }
        parts.forEachIndexed { i, text ->
            val tail = i >= parts.size - this.tail
            val calls = if (withTools && !users[i] && !tail) toolCalls(text) else null
            if (calls != null) {
                // A new call set arrives while calls are still unanswered, so those earlier calls
                // get "(no result)".
                closePending(null)
                // Ids embed the part index, so calls from different turns never collide.
                val ids = calls.second.mapIndexed { j, _ -> "call_${i}_$j" }
                out += Msg("assistant", calls.first, false,
                    ids.zip(calls.second).map { (id, c) -> Triple(id, c.first, c.second) })
                pending = ids
                return@forEachIndexed
            }
            // 보류 중인 호출이 있으면 사용자 턴은 그 tool 결과가 된다.
            if (users[i] && !tail && pending != null) {
                closePending(text)
                return@forEachIndexed
            }
            closePending(null)
            val last = out.lastOrNull()
            val role = if (users[i]) "user" else "assistant"
            // 병합: 같은 역할이 이어지거나, tool 결과 뒤에 tail이 아닌 사용자 턴이 올 때.
            if (last != null && last.calls.isEmpty() && last.tail == tail &&
                (last.role == role || (last.role == "tool" && role == "user" && !tail))) {
                out[out.lastIndex] = last.copy(text = last.text + text)
            } else out += Msg(role, text, tail)
        }
        // Calls still open at the end are closed with "(no result)".
        closePending(null)
        return out
    }
}
