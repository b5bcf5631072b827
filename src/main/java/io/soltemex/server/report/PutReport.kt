/*
 * Condenses a report JSON object into summary objects for the conversation, engine log, credit
 * usage and files. Each summary is added only when its source key is present, and counts and sizes
 * take the place of most raw content. The conversation sample holds at most the first six
 * messages, with content cut to 300 characters. A present value of the wrong JSON type makes the
 * kotlinx accessors such as jsonArray throw.
 */
package io.soltemex.server.report

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 보고서 본문 → 대화·엔진 로그·크레딧·파일 요약 필드 (대화는 앞 6개, 내용 300자까지). */
class PutReport(private val report: JsonObject) : ((JsonObjectBuilder) -> Unit) {
    override fun invoke(b: JsonObjectBuilder): Unit = with(b) {
        report["messages"]?.jsonArray?.let { msgs ->
                    putJsonObject("conversation") {
                        put("messages", msgs.size)
                        // The byte count is the UTF-8 length of the whole messages array
                        // serialized back to JSON text, not only of the content strings.
                        put("bytes", msgs.toString().toByteArray(Charsets.UTF_8).size)
                        // Sums the size of each message's steps array, and a message without one
                        // adds 0; for example, arrays of 2 and 3 plus one missing array give 5.
                        put("steps", msgs.sumOf { it.jsonObject["steps"]?.jsonArray?.size ?: 0 })
                        putJsonArray("sample") {
                            msgs.take(6).forEach { m ->
                                val o = m.jsonObject
                                // Missing content becomes an empty string, so every sampled entry
                                // still gets a content field.
                                val txt = o["content"]?.jsonPrimitive?.content ?: ""
                                addJsonObject {
                                    // A missing role is written as explicit JSON null, while a
                                    // missing turn leaves its key out.
                                    put("role", o["role"] ?: JsonNull)
                                    o["turn"]?.let { put("turn", it) }
                                    // Text longer than 300 characters keeps its first 300
                                    // characters plus an ellipsis; for example, 450 characters
                                    // become 301.
                                    put("content", if (txt.length > 300) txt.take(300) + "…" else txt)
                                }
                            }
                        }
                    }
                }
        report["engineLog"]?.jsonObject?.let { l ->
            putJsonObject("engineLog") {
                // Absent engine log values default to 0, 0 and false, so all three keys always
                // appear.
                put("lines", l["lines"] ?: JsonPrimitive(0))
                put("bytes", l["bytes"] ?: JsonPrimitive(0))
                put("truncated", l["truncated"] ?: JsonPrimitive(false))
            }
        }
        report["creditUsage"]?.jsonObject?.let { c ->
                    putJsonObject("creditUsage") {
                        c["sessionCredits"]?.let { put("sessionCredits", it) }
                        // Only the number of usage lines is kept, and it is 0 when the array is
                        // absent.
                        put("usageLines", c["usageLines"]?.jsonArray?.size ?: 0)
                    }
                }
        report["files"]?.jsonArray?.let { fl ->
                    putJsonObject("files") {
                        put("count", fl.size)
                        // A size that is missing or cannot be read as a Long counts as 0 in the
                        // byte total.
                        put("bytes", fl.sumOf { it.jsonObject["size"]?.jsonPrimitive?.longOrNull ?: 0L })
                        put("note", "목록만 보냅니다 (파일 내용은 보내지 않음)")
                    }
                }
    }
}
