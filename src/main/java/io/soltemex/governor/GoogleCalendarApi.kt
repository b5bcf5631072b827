/*
 * Wraps Google Calendar v3 REST calls to list, create, patch, delete and fetch events. The list
 * and write methods return short text that starts with OK or FAIL, while getEvent returns raw
 * JSON. All traffic goes through sendRequest, which attaches a bearer token, sends a JSON body for
 * methods other than GET and DELETE, and turns any non-2xx status into CalendarApiException.
 * Caller event objects use flat string fields (summary, start, end, eventId, attendee emails),
 * which buildEventBody reshapes into Google's nested start/end objects. summarizeEvent and
 * describeEvent turn objects back into one-line text, and one shared HttpClient and Json instance
 * serve every call.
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
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object GoogleCalendarApi {

    /**
     * Only the connect timeout is set here; sendRequest adds a 30-second timeout to each request.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    private const val BASE_URL = "https://www.googleapis.com/calendar/v3"

    /**
     * status holds the HTTP code of the failed response, and message holds Google's error text or
     * the first 300 characters of the body.
     */
    class CalendarApiException(val status: Int, message: String) : Exception(message)

    /**
     * Form encoding turns spaces into "+" and "@" into "%40"; it is used for query values and for
     * calendar and event ids in the path.
     */
    private fun encodeParam(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8)

    /**
     * path must begin with "/" and carry an already-encoded query string. A 2xx response with a
     * blank body, as from a DELETE, yields null.
     */
    private fun sendRequest(
        token: String, method: String, path: String, body: JsonObject? = null
    ): JsonObject? {
        val builder = HttpRequest.newBuilder()
            .uri(URI.create("$BASE_URL$path"))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $token")

        /**
         * Any method besides GET and DELETE, here POST or PATCH, is sent as JSON, and a null body
         * goes out as "{}".
         */
        when (method) {
            "GET" -> builder.GET()
            "DELETE" -> builder.DELETE()
            else -> builder
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body?.toString() ?: "{}"))
        }

        /**
         * The call blocks, and network errors propagate to the caller unless it wraps them, as
         * getEvent does.
         */
        val response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString())

        if (response.statusCode() !in 200..299) {
            // Reads Google's error envelope {"error":{"message":...}}. If the body is not JSON or
            // lacks that field, it falls back to the first 300 raw characters.
            val msg = runCatching {
                json.parseToJsonElement(response.body())
                    .jsonObject["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content
            }.getOrNull() ?: response.body().take(300)
            throw CalendarApiException(response.statusCode(), msg)
        }

        val text = response.body()
        return if (text.isBlank()) null else json.parseToJsonElement(text).jsonObject
    }

    /**
     * Yields null for a missing key, a JSON null, or a nested object or array, so non-string
     * values count as absent.
     */
    private fun getStringField(obj: JsonObject?, key: String): String? =
        obj?.get(key)?.let { (it as? JsonPrimitive)?.contentOrNull }

    /**
     * Prefers dateTime, so an end object holding only a date prints as "YYYY-MM-DD (all day)", and
     * a missing object prints "?".
     */
    private fun formatEventTime(t: JsonObject?): String =
        getStringField(t, "dateTime") ?: (getStringField(t, "date")?.let { "$it (all day)" } ?: "?")

    /**
     * The time is printed in the value's own offset, not converted. Input that is not a full
     * offset date-time, such as a bare date, comes back unchanged.
     */
    private fun formatDateTime(iso: String?): String? {
        if (iso == null) return null
        return runCatching {
            val odt = OffsetDateTime.parse(iso)
            "%s %02d:%02d".format(odt.toLocalDate(), odt.hour, odt.minute)
        }.getOrElse { iso }
    }

    private fun summarizeEvent(event: JsonObject): String {
        val summary = getStringField(event, "summary") ?: "(no title)"
        val start = formatEventTime(event["start"] as? JsonObject)
        val end = formatEventTime(event["end"] as? JsonObject)
        val location = getStringField(event, "location")
        val id = getStringField(event, "id")
        // Produces "- title | start → end | at place | id=…", and a missing id prints as
        // "id=null".
        val parts = mutableListOf("- $summary | $start → $end")
        if (!location.isNullOrBlank()) parts.add("| at $location")
        parts.add("| id=$id")
        return parts.joinToString(" ")
    }

    /** Shape a caller-supplied event object into the Google event body. */
    private fun buildEventBody(event: JsonObject, timeZone: String?, isUpdate: Boolean): JsonObject =
        buildJsonObject {
            getStringField(event, "summary")?.let { put("summary", it) }
            getStringField(event, "description")?.let { put("description", it) }
            getStringField(event, "location")?.let { put("location", it) }

            for (key in listOf("start", "end")) {
                // start and end are read as flat strings; a value that is already a nested object
                // is skipped.
                val s = getStringField(event, key) ?: continue
                putJsonObject(key) {
                    // date-only (YYYY-MM-DD) → all-day event; otherwise a dateTime.
                    if (s.trim().matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) {
                        put("date", s.trim())
                    } else {
                        put("dateTime", s.trim())
                        // The time zone is attached only to dateTime entries, never to all-day
                        // dates.
                        timeZone?.let { put("timeZone", it) }
                    }
                }
            }

            (event["attendees"] as? JsonArray)?.let { attendees ->
                putJsonArray("attendees") {
                    // Non-string entries are dropped, so an array holding no strings still emits
                    // an empty attendees list.
                    attendees.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.forEach { email ->
                        addJsonObject { put("email", email) }
                    }
                }
            }

            // A created event always gets a title; an update leaves it out when absent.
            if (!isUpdate && getStringField(event, "summary") == null) put("summary", "(no title)")
        }

    fun listEvents(
        token: String, calendarId: String,
        timeMin: String?, timeMax: String?, query: String?, timeZone: String?,
        maxResults: Int = 50
    ): String {
        // singleEvents=true expands recurring events into instances, which Google requires for
        // orderBy=startTime.
        val params = mutableListOf("singleEvents=true", "orderBy=startTime", "maxResults=$maxResults")
        timeMin?.let { params.add("timeMin=${encodeParam(it)}") }
        timeMax?.let { params.add("timeMax=${encodeParam(it)}") }
        // Free-text filter, only sent when non-blank.
        if (!query.isNullOrBlank()) params.add("q=${encodeParam(query)}")
        timeZone?.let { params.add("timeZone=${encodeParam(it)}") }
        val qs = params.joinToString("&")

        val result = sendRequest(token, "GET", "/calendars/${encodeParam(calendarId)}/events?$qs")
            ?: return "OK: 0 events"
        // A response without an items array is treated as empty.
        val items = (result["items"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        if (items.isEmpty()) return "OK: no events in that range"

        // This is the calendar's own zone from the response, not the timeZone parameter.
        val tz = getStringField(result, "timeZone") ?: "?"
        return buildString {
            append("OK: ${items.size} events (calendar time zone $tz)")
            items.forEach { append("\n").append(summarizeEvent(it)) }
        }
    }

    /**
     * A short human description of a write. `create`/`update` carry the
     * new values in the event object; `delete` carries only the target, so missing
     * fields fall back to [fallback] (e.g. the existing event, may be null).
     */
    fun describeEvent(action: String, event: JsonObject, fallback: JsonObject? = null): String {
        // Fallback chain: the new title, then the existing event's title, then the raw eventId,
        // else an empty string.
        val summary = getStringField(event, "summary")
            ?: getStringField(fallback, "summary")
            ?: getStringField(event, "eventId").orEmpty()
        // The caller's start is a flat string, while the fallback uses Google's nested shape,
        // hence the dateTime-then-date lookup.
        val start = getStringField(event, "start")
            ?: getStringField(fallback?.get("start") as? JsonObject, "dateTime")
            ?: getStringField(fallback?.get("start") as? JsonObject, "date")
        val end = getStringField(event, "end")
            ?: getStringField(fallback?.get("end") as? JsonObject, "dateTime")
            ?: getStringField(fallback?.get("end") as? JsonObject, "date")
        val range = listOfNotNull(formatDateTime(start), formatDateTime(end)).joinToString(" → ")
        // Blank parts are dropped, so an event titled "Standup" with no times gives just
        // "Standup", and nothing at all gives "".
        return listOf(summary, range).filter { it.isNotBlank() }.joinToString(" · ")
    }

    fun createEvent(
        token: String, calendarId: String, event: JsonObject, timeZone: String?
    ): String {
        // Checked before any network call, so a malformed create never reaches Google.
        if (getStringField(event, "start") == null || getStringField(event, "end") == null) {
            return "FAIL: create needs start and end (RFC3339 date-time, or YYYY-MM-DD for an all-day event)"
        }
        val body = buildEventBody(event, timeZone, isUpdate = false)
        val created = sendRequest(token, "POST", "/calendars/${encodeParam(calendarId)}/events", body)
            ?: return "FAIL: empty response"
        val link = getStringField(created, "htmlLink")?.let { "\nlink: $it" } ?: ""
        return "OK: created\n${summarizeEvent(created)}$link"
    }

    fun updateEvent(
        token: String, calendarId: String, event: JsonObject, timeZone: String?
    ): String {
        // PATCH sends only the fields the caller supplied, leaving the rest of the event as it
        // was.
        val eventId = getStringField(event, "eventId") ?: return "FAIL: update needs eventId (from list)"
        val body = buildEventBody(event, timeZone, isUpdate = true)
        val updated = sendRequest(
            token, "PATCH", "/calendars/${encodeParam(calendarId)}/events/${encodeParam(eventId)}", body
        ) ?: return "FAIL: empty response"
        return "OK: updated\n${summarizeEvent(updated)}"
    }

    fun deleteEvent(token: String, calendarId: String, event: JsonObject): String {
        val eventId = getStringField(event, "eventId") ?: return "FAIL: delete needs eventId (from list)"
        // The response body is ignored; a failed delete surfaces as a CalendarApiException
        // instead.
        sendRequest(token, "DELETE", "/calendars/${encodeParam(calendarId)}/events/${encodeParam(eventId)}")
        return "OK: deleted event $eventId"
    }

    /** Best-effort fetch of an existing event. Null on any error. */
    fun getEvent(token: String, calendarId: String, eventId: String): JsonObject? =
        runCatching {
            // runCatching swallows CalendarApiException and network errors alike, and a blank body
            // also gives null.
            sendRequest(token, "GET", "/calendars/${encodeParam(calendarId)}/events/${encodeParam(eventId)}")
        }.getOrNull()
}
