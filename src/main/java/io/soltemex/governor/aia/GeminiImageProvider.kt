/*
 * Generates an image from a text prompt by posting it to the Gemini generateContent REST endpoint,
 * asking only for image output, and then taking the first inline image part from the JSON reply.
 * The decoded bytes go to ImageCompressor with the configured width and JPEG quality. A non-null
 * result is returned as JPEG; otherwise the original bytes and MIME type are returned unchanged. A
 * non-200 status, a reply with no image part, or any exception inside the request block is logged
 * and yields null instead of being thrown.
 */
package io.soltemex.governor.aia

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * ============================================================
 * GeminiImageProvider — Gemini 기반 이미지 생성
 * ============================================================
 *
 * Gemini 이미지 모델을 REST API로 호출하여 이미지를 생성한다.
 * 결과 이미지는 ImageCompressor로 압축하며, 압축에 실패하면 원본을 반환한다.
 *
 * Response: inline image bytes (base64)
 */
class GeminiImageProvider(
    private val apiKey: String,
    private val model: String = "gemini-3.1-flash-image",
    private val maxWidth: Int = 800,
    private val jpegQuality: Float = 0.75f
) : AiaImageProvider {

    /**
     * One client is shared by all calls, and its 30-second connect timeout is separate from the
     * 120-second per-request timeout set below.
     */
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .build()

    /**
     * Only checks that a key string is present and does not contact the service.
     */
    override fun isAvailable(): Boolean = apiKey.isNotBlank()

    override suspend fun generateImage(prompt: String): AiaImage? {
        val url = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$apiKey"

        val requestBody = buildJsonObject {
            putJsonArray("contents") {
                add(buildJsonObject {
                    putJsonArray("parts") {
                        add(buildJsonObject { put("text", prompt) })
                    }
                })
            }
            // Requesting only the IMAGE modality means the reply is expected to carry inline image
            // data rather than text.
            putJsonObject("generationConfig") {
                putJsonArray("responseModalities") {
                    add(JsonPrimitive("IMAGE"))
                }
            }
        }

        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
            .timeout(Duration.ofSeconds(120))
            .build()

        return try {
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            // Any status other than 200 counts as failure, and only the first 200 characters of
            // the body are logged.
            if (response.statusCode() != 200) {
                println("[AIA-IMAGE] Gemini API error: ${response.statusCode()} ${response.body().take(200)}")
                return null
            }

            val json = Json.parseToJsonElement(response.body()).jsonObject

            // Extract image from candidates[0].content.parts[*]
            val candidates = json["candidates"]?.jsonArray
            val parts = candidates?.firstOrNull()
                ?.jsonObject?.get("content")
                ?.jsonObject?.get("parts")?.jsonArray

            // Parts are scanned in order, and the first one whose inlineData.mimeType starts with
            // "image/" is taken, so any earlier text parts are skipped.
            val imagePart = parts?.firstOrNull {
                val inlineData = it.jsonObject["inlineData"]?.jsonObject
                inlineData?.get("mimeType")?.jsonPrimitive?.contentOrNull?.startsWith("image/") == true
            }

            if (imagePart == null) {
                println("[AIA-IMAGE] No image in Gemini response")
                return null
            }

            // If the data field is missing, this throws, and the catch below turns it into a null
            // result.
            val inlineData = imagePart.jsonObject["inlineData"]!!.jsonObject
            val b64Data = inlineData["data"]!!.jsonPrimitive.content

            val rawBytes = java.util.Base64.getDecoder().decode(b64Data)

            val rawSize = rawBytes.size

            val compressedBytes = ImageCompressor.compress(rawBytes, maxWidth, jpegQuality)

            // A non-null result means compression succeeded, and the output is always labelled
            // image/jpeg. The log uses integer kilobytes, so 1,536,000 bytes shows as 1500KB.
            if (compressedBytes != null) {
                println("[AIA-IMAGE] Gemini compressed ${rawSize / 1024}KB → ${compressedBytes.size / 1024}KB")
                val compressedB64 = java.util.Base64.getEncoder().encodeToString(compressedBytes)
                AiaImage(data = compressedBytes, mimeType = "image/jpeg", base64 = compressedB64)
            } else {
                // The fallback reuses the original base64 string and the MIME type Gemini
                // reported, so no re-encoding is needed.
                val mimeType = inlineData["mimeType"]!!.jsonPrimitive.content
                AiaImage(data = rawBytes, mimeType = mimeType, base64 = b64Data)
            }

        } catch (e: Exception) {
            // JSON, base64 and I/O errors are all caught here and turned into a null result.
            println("[AIA-IMAGE] Gemini image generation failed: ${e.message}")
            null
        }
    }
}
