/*
 * Turns a text prompt into one image by posting it to the OpenAI images endpoint, reusing a single
 * HttpClient across calls. generateImage builds the JSON body from the constructor settings, sends
 * it, reads the base64 image from the first data entry and passes the decoded bytes to
 * ImageCompressor. A non-200 status, a missing image or a thrown exception is logged and yields
 * null instead of propagating.
 */
package io.soltemex.governor.aia

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * OpenAI implementation of [AiaImageProvider].
 *
 * Calls `POST /v1/images/generations` and returns the generated image,
 * compressed to JPEG when compression succeeds.
 *
 * @param apiKey OpenAI API key.
 * @param model Image generation model ID.
 * @param size Image dimensions (e.g., "1024x1024").
 * @param quality Image quality.
 * @param maxWidth Maximum output width in pixels, passed to the compressor.
 * @param jpegQuality JPEG compression quality.
 */
class OpenAiImageProvider(
    private val apiKey: String,
    private val model: String = "gpt-image-2.5-flare",
    private val size: String = "1024x1024",
    private val quality: String = "low",
    private val maxWidth: Int = 800,
    private val jpegQuality: Float = 0.75f,
) : AiaImageProvider {

    /**
     * The 30-second limit covers only connection setup; each request sets its own 120-second
     * overall timeout.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .build()

    /**
     * Checks only that a key is present, not that the server accepts it.
     */
    override fun isAvailable(): Boolean = apiKey.isNotBlank()

    override suspend fun generateImage(prompt: String): AiaImage? {
        val requestBody = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("size", size)
            put("quality", quality)
            // PNG is requested so the uncompressed fallback can be labelled image/png.
            put("output_format", "png")
            put("n", 1)
        }

        val request = HttpRequest.newBuilder()
            .uri(URI.create("https://api.openai.com/v1/images/generations"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $apiKey")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
            .timeout(Duration.ofSeconds(120))
            .build()

        return try {
            // A blocking send inside a suspend function, so it holds the calling thread for up to
            // the 120-second timeout; a timeout throws and is caught below.
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            if (response.statusCode() != 200) {
                println("[AIA-IMAGE] OpenAI API error: ${response.statusCode()} ${response.body().take(200)}")
                return null
            }

            val json = Json.parseToJsonElement(response.body()).jsonObject
            // A missing data field or an empty array gives null; an entry that is not an object
            // throws and is caught below.
            val data = json["data"]?.jsonArray?.firstOrNull()?.jsonObject
            val b64Data = data?.get("b64_json")?.jsonPrimitive?.contentOrNull

            if (b64Data == null) {
                println("[AIA-IMAGE] No image in OpenAI response")
                return null
            }

            val rawBytes = java.util.Base64.getDecoder().decode(b64Data)
            // Compress: resize + JPEG
            val compressed = ImageCompressor.compress(rawBytes, maxWidth, jpegQuality)
            if (compressed != null) {
                // Sizes use integer division, so 1,500,000 bytes logs as 1464KB.
                println("[AIA-IMAGE] OpenAI compressed ${rawBytes.size / 1024}KB → ${compressed.size / 1024}KB")
                val compressedB64 = java.util.Base64.getEncoder().encodeToString(compressed)
                // The base64 is re-encoded so it matches the compressed JPEG bytes, not the
                // original PNG.
                AiaImage(data = compressed, mimeType = "image/jpeg", base64 = compressedB64)
            } else {
                // Fallback: use raw PNG if compression fails
                AiaImage(data = rawBytes, mimeType = "image/png", base64 = b64Data)
            }
        } catch (e: Exception) {
            println("[AIA-IMAGE] OpenAI image generation failed: ${e.message}")
            null
        }
    }
}
