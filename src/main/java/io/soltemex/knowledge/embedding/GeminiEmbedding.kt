/*
 * Turns text into float vectors by calling the Gemini embedding REST API through one Ktor CIO
 * client held for the instance's lifetime. embedBatch is the central path: exactly one text goes
 * to requestEmbedding, and any other count goes to the batchEmbedContents endpoint. embed and
 * isAvailable both wrap a one-element batch. Both request paths build the JSON body by hand, send
 * the API key as a query parameter, throw EmbeddingException on a non-200 status or a missing
 * field, and wrap each vector in an Embedding with a fresh UUID and model/provider metadata. Call
 * close once the instance is no longer needed.
 */
package io.soltemex.knowledge.embedding

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.UUID

/**
 * Google Gemini Embedding client.
 *
 * Supports gemini-embedding-001 model (up to 3072 dimensions).
 */
class GeminiEmbedding(
    private val apiKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = "gemini-embedding-001"
) : EmbeddingProvider2 {

    companion object {
        const val DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com"

        /**
         * Only this factory rejects a blank key, with IllegalStateException; the constructor
         * accepts any string.
         */
        fun create(apiKey: String, defaultModel: String = "gemini-embedding-001"): GeminiEmbedding {
            if (apiKey.isBlank()) {
                throw IllegalStateException("Gemini Embedding apiKey \ubd80\uc7ac")
            }

            return GeminiEmbedding(
                apiKey = apiKey,
                defaultModel = defaultModel
            )
        }
    }

    override val providerName = "gemini"
    /**
     * Captures defaultModel at construction. Methods whose modelName parameter shadows this field
     * fall back to it as this.modelName.
     */
    val modelName = defaultModel

    override val supportedModels = listOf("gemini-embedding-001")

    /**
     * Falls back in order: the requested model, then the instance model, then 3072. For example,
     * "unknown-model" with no table entry returns the instance model's dimension if that model is
     * listed.
     */
    override fun getDimension(modelName: String?): Int {
        val model = modelName ?: this.modelName
        return GeminiEmbeddingModels.DIMENSIONS[model]
            ?: GeminiEmbeddingModels.DIMENSIONS[this.modelName]
            ?: 3072
    }

    /**
     * Allows 10 s to connect and 60 s for the whole request, including reading the response.
     */
    private val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(kotlinx.serialization.json.Json {
                ignoreUnknownKeys = true
            })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 60000
            connectTimeoutMillis = 10000
        }
    }

    /**
     * Parses response bodies. Unknown keys are skipped, so extra fields in the API reply do not
     * fail parsing.
     */
    private val json = kotlinx.serialization.json.Json {
        ignoreUnknownKeys = true
    }

    /**
     * The one-element list always takes the single-text path, which returns exactly one embedding,
     * so first() finds an element.
     */
    override suspend fun embed(text: String, modelName: String?): Embedding {
        return embedBatch(listOf(text), modelName).embeddings.first()
    }

    /**
     * A null modelName means the instance model. An empty list is not special-cased and goes down
     * the batch path with an empty "requests" array.
     */
    override suspend fun embedBatch(texts: List<String>, modelName: String?): EmbeddingResponse {
        val model = modelName ?: this.modelName
        val modelPath = "models/$model"

        // A single text goes through the plain embedContent endpoint
        if (texts.size == 1) {
            return requestEmbedding(texts[0], model, modelPath)
        }

        val requestBody = buildJsonObject {
            putJsonArray("requests") {
                // Each text becomes its own request entry, and every entry repeats the same model
                // path.
                texts.forEach { text ->
                    addJsonObject {
                        put("model", modelPath)
                        putJsonObject("content") {
                            putJsonArray("parts") {
                                addJsonObject {
                                    put("text", text)
                                }
                            }
                        }
                    }
                }
            }
        }

        val response: HttpResponse = httpClient.request {
            method = HttpMethod.Post
            url("$baseUrl/v1beta/$modelPath:batchEmbedContents")
            contentType(ContentType.Application.Json)
            // The key travels as the "key" query parameter, not a header.
            parameter("key", apiKey)
            setBody(requestBody.toString())
        }

        val body = response.bodyAsText()

        // Any status other than exactly 200 is treated as failure, including other 2xx codes. The
        // raw body is kept in the message.
        if (response.status != HttpStatusCode.OK) {
            throw EmbeddingException("Gemini batch embedding error: ${response.status} - $body")
        }

        // Parse response
        val embeddingsArray = json.parseToJsonElement(body).jsonObject["embeddings"]?.jsonArray
            ?: throw EmbeddingException("Invalid response: missing 'embeddings' field")

        // Pairs each vector with the text at the same index. getOrNull leaves content null if the
        // reply has more embeddings than texts were sent.
        val embeddings = embeddingsArray.mapIndexed { index, elem ->
            val values = elem.jsonObject["values"]?.jsonArray
                ?: throw EmbeddingException("Invalid response: missing 'values' field in embedding $index")

            // jsonPrimitive.float throws if an element is not a number, which aborts the whole
            // batch.
            val vector = FloatArray(values.size) { i ->
                values[i].jsonPrimitive.float
            }

            // A random UUID per embedding means the same text embedded twice gets different ids.
            Embedding(
                id = UUID.randomUUID().toString(),
                vector = vector,
                content = texts.getOrNull(index),
                metadata = mapOf("model" to model, "provider" to "gemini")
            )
        }

        return EmbeddingResponse(
            embeddings = embeddings,
            model = model,
            null
        )
    }

    /**
     * Single-text counterpart of the batch path. The reply carries one "embedding" object rather
     * than an "embeddings" array.
     */
    private suspend fun requestEmbedding(text: String, model: String, modelPath: String): EmbeddingResponse {
        val requestBody = buildJsonObject {
            put("model", modelPath)
            putJsonObject("content") {
                putJsonArray("parts") {
                    addJsonObject {
                        put("text", text)
                    }
                }
            }
        }

        val response: HttpResponse = httpClient.request {
            method = HttpMethod.Post
            url("$baseUrl/v1beta/$modelPath:embedContent")
            contentType(ContentType.Application.Json)
            parameter("key", apiKey)
            setBody(requestBody.toString())
        }

        val body = response.bodyAsText()

        if (response.status != HttpStatusCode.OK) {
            throw EmbeddingException("Gemini embedding error: ${response.status} - $body")
        }

        // Parse response
        val embeddingObj = json.parseToJsonElement(body).jsonObject["embedding"]?.jsonObject
            ?: throw EmbeddingException("Invalid response: missing 'embedding' field")

        // Both the "embedding" object and its "values" array must be present, or the call fails
        // with a distinct message.
        val values = embeddingObj["values"]?.jsonArray
            ?: throw EmbeddingException("Invalid response: missing 'values' field")

        val vector = FloatArray(values.size) { i ->
            values[i].jsonPrimitive.float
        }

        val embedding = Embedding(
            id = UUID.randomUUID().toString(),
            vector = vector,
            content = text,
            metadata = mapOf("model" to model, "provider" to "gemini")
        )

        return EmbeddingResponse(
            embeddings = listOf(embedding),
            model = model,
            null
        )
    }

    /**
     * Probes with a real embedding request for "test", so each check costs one API call. Any
     * Exception, including HTTP errors, timeouts and parse failures, yields false.
     */
    override suspend fun isAvailable(): Boolean = try {
        embed("test")
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Releases the shared HTTP client's resources. Do not make further embedding calls on this
     * instance after close.
     */
    fun close() {
        httpClient.close()
    }
}
