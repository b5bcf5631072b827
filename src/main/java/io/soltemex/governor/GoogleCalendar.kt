/*
 * Wraps the Google Calendar v3 REST endpoints for listing, creating, patching, deleting and
 * fetching events, and reports results as short "OK:" or "FAIL:" text instead of objects. Every
 * request goes through call, which adds the bearer token, picks the HTTP verb and turns any
 * non-2xx reply into a CalendarException carrying the status and Google's error message. create
 * and update build their request resource from tool arguments with eventBody, and list, create and
 * update render returned events with eventLine. describe and get support short human summaries,
 * and get turns any failure into null. The only shared state is one HttpClient and one Json
 * instance.
 */
package io.soltemex.governor

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.OffsetDateTime
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Google Calendar (v3) client.
 *
 * Results are returned as compact text, one line per event.
 */
object GoogleCalendar {

    private const val BASE = "https://www.googleapis.com/calendar/v3"
    /**
     * One client is reused by all calls; its 15 s connect timeout is separate from the 30 s
     * per-request timeout set in call.
     */
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }

    /**
     * status is the HTTP code of the failed reply; message is Google's error.message or, failing
     * that, up to 300 characters of the raw body.
     */
    class CalendarException(val status: Int, message: String) : Exception(message)

    /**
     * Applied to every path segment and query value, so a time offset such as "+02:00" is sent as
     * "%2B02%3A00".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

    /** JSON call to the Google API (POST=create, PATCH=patch, DELETE=delete, GET=get). */
    private fun call(token: String, method: String, path: String, body: JsonObject? = null): JsonObject? {
        val b = HttpRequest.newBuilder().uri(URI.create(BASE + path)).timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $token")
        /**
         * GET and DELETE send no body; any other verb sends the JSON body, or "{}" when body is
         * null.
         */
        val req = when (method) {
            "GET" -> b.GET()
            "DELETE" -> b.DELETE()
            else -> b.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body?.toString() ?: "{}"))
        }.build()
        /**
         * Blocks the calling thread; I/O and interrupt exceptions reach the caller unchanged.
         */
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        if (res.statusCode() !in 200..299) {
            // Google's error replies have the shape {"error":{"message":...}}; a non-JSON body or
            // a missing message falls back to the raw text.
            val msg = runCatching {
                json.parseToJsonElement(res.body()).jsonObject["error"]?.jsonObject
                    ?.get("message")?.jsonPrimitive?.content
            }.getOrNull() ?: res.body().take(300)
            throw CalendarException(res.statusCode(), msg)
        }
        val text = res.body()
        /**
         * A blank body, as a DELETE can return, gives null so each caller decides what an empty
         * reply means.
         */
        return if (text.isBlank()) null else json.parseToJsonElement(text).jsonObject
    }

    // ── reading ──

    private fun str(obj: JsonObject, k: String): String? = (obj[k] as? JsonPrimitive)?.contentOrNull

    /** Render `start` (or `end`) whether dateTime or date. */
    private fun timeOf(o: JsonObject?): String =
        o?.let { str(it, "dateTime") }
            ?: o?.let { str(it, "date") }?.let { "$it (all day)" }
            ?: "?"

    /** `list`: events in the [timeMin, timeMax) range → compact text, one line per event. */
    fun list(token: String, calendarId: String, timeMin: String?, timeMax: String?, q: String?, timeZone: String?, max: Int = 50): String {
        // Google accepts orderBy=startTime only together with singleEvents=true, which also
        // expands recurring events into single instances.
        val params = mutableListOf("singleEvents=true", "orderBy=startTime", "maxResults=$max")
        timeMin?.let { params += "timeMin=${enc(it)}" }
        timeMax?.let { params += "timeMax=${enc(it)}" }
        // A blank query is left out rather than sent as an empty search.
        q?.takeIf { it.isNotBlank() }?.let { params += "q=${enc(it)}" }
        timeZone?.let { params += "timeZone=${enc(it)}" }
        val resp = call(token, "GET", "/calendars/${enc(calendarId)}/events?${params.joinToString("&")}")
            ?: return "OK: 0 events"
        val items = ((resp["items"] as? JsonArray) ?: emptyList()).mapNotNull { it as? JsonObject }
        if (items.isEmpty()) return "OK: no events in that range"
        // The zone comes from the response itself, so the header reports the calendar's own zone
        // and not the requested one.
        val tz = str(resp, "timeZone") ?: "?"
        return "OK: ${items.size} events (calendar time zone $tz)\n" + items.joinToString("\n") { eventLine(it) }
    }

    // ── writing ──

    /** Tool arguments → event resource for Google. A `partial` body (PATCH) gets no default title. */
    private fun eventBody(event: JsonObject, timeZone: String?, partial: Boolean): JsonObject = buildJsonObject {
        str(event, "summary")?.let { put("summary", it) }
        str(event, "description")?.let { put("description", it) }
        str(event, "location")?.let { put("location", it) }
        for (k in listOf("start", "end")) {
            // Missing or non-string start/end values are skipped, so a PATCH leaves those times
            // unchanged.
            val raw = str(event, k) ?: continue
            // A plain date (YYYY-MM-DD) → all-day `date`; otherwise `dateTime`, with `timeZone` when one is given.
            putJsonObject(k) {
                // "YYYY-MM-DD" becomes {"date":...}; anything longer, such as
                // "YYYY-MM-DDT09:00:00+02:00", becomes {"dateTime":...}.
                if (raw.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) {
                    put("date", raw)
                } else {
                    put("dateTime", raw)
                    // timeZone is attached only to dateTime values, never to all-day dates.
                    timeZone?.let { put("timeZone", it) }
                }
            }
        }
        (event["attendees"] as? JsonArray)?.let { arr ->
            putJsonArray("attendees") { arr.forEach { add(it) } }
        }
        // The original arguments are checked: a create without a summary gets "(no title)", while
        // a patch omits summary so the stored title stays.
        if (!partial && str(event, "summary") == null) put("summary", "(no title)")
    }

    fun create(token: String, calendarId: String, a: JsonObject, timeZone: String?): String {
        // Checked before any network call, so a missing time costs no request.
        if (str(a, "start") == null || str(a, "end") == null)
            return "FAIL: create needs start and end (RFC3339 date-time, or YYYY-MM-DD for an all-day event)"
        val body = eventBody(a, timeZone, partial = false)
        val res = call(token, "POST", "/calendars/${enc(calendarId)}/events", body) ?: return "FAIL: empty response"
        val link = str(res, "htmlLink")
        return "OK: created\n" + eventLine(res) + (link?.let { "\nlink: $it" } ?: "")
    }

    fun update(token: String, calendarId: String, a: JsonObject, timeZone: String?): String {
        // eventId selects the event; only the other fields that eventBody copies are sent as the
        // patch.
        val id = str(a, "eventId") ?: return "FAIL: update needs eventId (from list)"
        val body = eventBody(a, timeZone, partial = true)
        val res = call(token, "PATCH", "/calendars/${enc(calendarId)}/events/${enc(id)}", body)
            ?: return "FAIL: empty response"
        return "OK: updated\n" + eventLine(res)
    }

    fun delete(token: String, calendarId: String, a: JsonObject): String {
        val id = str(a, "eventId") ?: return "FAIL: delete needs eventId (from list)"
        // The reply is ignored; a failure throws from call, so "OK" is returned only after a 2xx
        // status.
        call(token, "DELETE", "/calendars/${enc(calendarId)}/events/${enc(id)}")
        return "OK: deleted event $id"
    }

    // ── lookup and summary ──

    /** Fetch an event. null on failure. */
    fun get(token: String, calendarId: String, eventId: String): JsonObject? =
        runCatching { call(token, "GET", "/calendars/${enc(calendarId)}/events/${enc(eventId)}") }.getOrNull()

    private fun pretty(t: String?): String? {
        if (t == null) return null
        return runCatching {
            // Needs an offset: "…T09:05:00+02:00" gives "<date> 09:05" in that offset's local
            // time, while a plain date fails to parse and is returned unchanged.
            val od = OffsetDateTime.parse(t)
            "%s %02d:%02d".format(od.toLocalDate(), od.hour, od.minute)
        }.getOrElse { t }
    }

    /** Short summary (title · start → end). `a` = the requested fields; `existing` = the fetched event, used where `a` lacks a field. */
    fun describe(action: String, a: JsonObject, existing: JsonObject? = null): String {
        fun s(k: String) = str(a, k)
        // For fields absent from a, the existing event's dateTime is used, or its date when the
        // event is all-day.
        fun ex(k: String) = (existing?.get(k) as? JsonObject)?.let { str(it, "dateTime") ?: str(it, "date") }
        // Falls back from the requested summary to the stored one, then to the eventId, then to an
        // empty string.
        val title = s("summary") ?: existing?.let { str(it, "summary") } ?: s("eventId") ?: ""
        val start = s("start") ?: ex("start")
        val end = s("end") ?: ex("end")
        // A missing end is dropped, so a lone start shows with no arrow.
        val whenPart = listOf(pretty(start), pretty(end)).filterNotNull().joinToString(" → ")
        // Blank parts are removed so the result never begins or ends with " · ".
        return listOf(title, whenPart).filter { it.isNotBlank() }.joinToString(" · ")
    }

    private fun eventLine(e: JsonObject): String {
        val sb = StringBuilder()
        sb.append("- ").append(str(e, "summary") ?: "(no title)")
        sb.append(" | ").append(timeOf(e["start"] as? JsonObject)).append(" → ").append(timeOf(e["end"] as? JsonObject))
        str(e, "location")?.takeIf { it.isNotBlank() }?.let { sb.append(" | at ").append(it) }
        // The id lets callers pass it back as eventId to update or delete.
        sb.append(" | id=").append(str(e, "id"))
        return sb.toString()
    }
}
