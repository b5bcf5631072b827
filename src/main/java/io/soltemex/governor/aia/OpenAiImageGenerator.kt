/*
 * Generates one image per call by POSTing a JSON request to the OpenAI image generations endpoint
 * and decoding the base64 image in the reply. It then recompresses that image with
 * ImageCompressor, using maxWidth and jpegQuality. When compression returns bytes the result is
 * JPEG; otherwise the original PNG bytes and base64 are returned. A non-200 status, a missing
 * image or any thrown exception is printed to stdout and yields null.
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
 * OpenAI 이미지 API 기반 AIA 이미지 생성 구현체
 *
 * OpenAI API 직접 호출.
 * 이미지 생성 후 압축한다.
 */
class OpenAiImageGenerator(
    private val apiKey: String,
    private val model: String = "gpt-image-2.5-flare",
    private val size: String = "1024x1024",
    private val quality: String = "low",
    private val maxWidth: Int = 800,
    private val jpegQuality: Float = 0.75f
) : AiaImageProvider {

    /**
     * Built once per instance and reused for every call. The 30-second connect timeout is separate
     * from the 120-second per-request timeout set below.
     */
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .build()

    /**
     * Only checks that the key is not blank; the key is not tested against the API.
     */
    override fun isAvailable(): Boolean = apiKey.isNotBlank()

    override suspend fun generateImage(prompt: String): AiaImage? {
        val requestBody = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("size", size)
            put("quality", quality)
            // The image comes back inline as data[0].b64_json, read below; output_format names its
            // file format.
            put("output_format", "png")
            put("n", 1)
        }.toString()

        val request = HttpRequest.newBuilder()
            .uri(URI.create("https://api.openai.com/v1/images/generations"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $apiKey")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .timeout(Duration.ofSeconds(120))
            .build()

        return try {
            // send is synchronous, so the calling thread waits for the reply or for the 120-second
            // request timeout.
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            // Any status other than exactly 200 returns null, including other 2xx codes. The log
            // shows only the first 200 characters of the body.
            if (response.statusCode() != 200) {
                println("[AIA-IMAGE] OpenAI API error: ${response.statusCode()} ${response.body().take(200)}")
                return null
            }

            val json = Json.parseToJsonElement(response.body()).jsonObject
            val dataArray = json["data"]?.jsonArray
            // Only the first data element is read, which matches n = 1. A missing data field, an
            // empty array or a null b64_json reaches the run block, and its return exits
            // generateImage with null.
            val b64Json = dataArray?.firstOrNull()
                ?.jsonObject?.get("b64_json")?.jsonPrimitive?.contentOrNull
                ?: run {
                    println("[AIA-IMAGE] No image in OpenAI response")
                    return null
                }

            // --- Compression ---
            val rawBytes = Base64.getDecoder().decode(b64Json)
            // A null from the compressor selects the PNG fallback below.
            val compressed = ImageCompressor.compress(rawBytes, maxWidth, jpegQuality)

            if (compressed != null) {
                // Sizes use integer division by 1024, so 1,500,000 bytes logs as 1464KB.
                println("[AIA-IMAGE] OpenAI compressed ${rawBytes.size / 1024}KB → ${compressed.size / 1024}KB")
                val compressedB64 = Base64.getEncoder().encodeToString(compressed)
                AiaImage(compressed, "image/jpeg", compressedB64)
            } else {
                // Fallback: no compressed result, return original
                AiaImage(rawBytes, "image/png", b64Json)
            }
        } catch (e: Exception) {
            // Network errors, timeouts, JSON parse errors and malformed base64 all end here;
            // e.message may be null.
            println("[AIA-IMAGE] OpenAI image generation failed: ${e.message}")
            null
        }
    }
}
