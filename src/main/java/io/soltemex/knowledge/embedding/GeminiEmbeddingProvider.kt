/*
 * Turns text into float vectors by posting JSON to the Gemini REST API, with the API key passed as
 * a query parameter. Both embed and isAvailable go through embedBatch, which sends a one-element
 * list to embedSingle (the embedContent endpoint) and any other size to batchEmbedContents. Both
 * paths reject any status other than 200, parse the body as a loose JSON tree, and turn each
 * "values" array into a FloatArray. Each result is wrapped in an Embedding with a fresh random
 * UUID and metadata naming the model and provider. One HTTP client is shared by all calls on an
 * instance until close is called.
 */
package io.soltemex.knowledge.embedding

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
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
 * Gemini Embedding Provider
 *
 * Google Gemini API를 사용하여 텍스트 임베딩을 생성합니다.
 * 모델: gemini-embedding-001 (기본값)
 */
class GeminiEmbeddingProvider(
    private val apiKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = "gemini-embedding-001"
) : EmbeddingProvider {

    companion object {
        const val DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com"

        /**
         * 설정값으로 인스턴스 생성
         */
        fun fromConfig(apiKey: String, model: String = "gemini-embedding-001"): GeminiEmbeddingProvider {
            // A blank key fails here with IllegalStateException, but the constructor has no such
            // check, and this factory always uses DEFAULT_BASE_URL.
            check(apiKey.isNotBlank()) { "Gemini Embedding apiKey 부재" }
            return GeminiEmbeddingProvider(
                apiKey = apiKey,
                defaultModel = model
            )
        }
    }

    /**
     * This parser is used to read response bodies by hand. The client's ContentNegotiation below
     * holds its own separate Json instance.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The client is created once per provider and kept open until close(), so callers that create
     * many providers should close each one.
     */
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
        install(HttpTimeout) {
            // A whole request may take up to 60 s, but connecting must finish within 15 s.
            requestTimeoutMillis = 60000
            connectTimeoutMillis = 15000
            socketTimeoutMillis = 60000
        }
    }

    override val providerName: String = "gemini"

    override val supportedModels: List<String> = listOf(
        "gemini-embedding-001"
    )

    /**
     * The model is looked up first, then the default model, then the fixed fallback. For example,
     * an unknown "foo" with no entry for the default model returns 3072.
     */
    override fun getDimension(model: String?): Int {
        val m = model ?: defaultModel
        return GeminiEmbeddingModels.DIMENSIONS[m]
            ?: GeminiEmbeddingModels.DIMENSIONS[defaultModel]
            ?: 3072
    }

    override suspend fun embed(text: String, model: String?): Embedding {
        val response = embedBatch(listOf(text), model)
        // first() throws NoSuchElementException on an empty list. The single-text path always
        // returns exactly one embedding.
        return response.embeddings.first()
    }

    override suspend fun embedBatch(texts: List<String>, model: String?): EmbeddingResponse {
        val modelName = model ?: defaultModel
        val modelPath = "models/$modelName"

        // Only a size of exactly one takes the single path. An empty list goes to the batch branch
        // and sends an empty "requests" array.
        return if (texts.size == 1) {
            // 단일 텍스트: embedContent 사용
            embedSingle(texts[0], modelName, modelPath)
        } else {
            // 배치: batchEmbedContents 사용
            val requestBody = buildJsonObject {
                putJsonArray("requests") {
                    texts.forEach { text ->
                        add(buildJsonObject {
                            // The model path appears both in the URL and in every entry's "model"
                            // field, so each entry names the same model.
                            put("model", modelPath)
                            putJsonObject("content") {
                                putJsonArray("parts") {
                                    add(buildJsonObject {
                                        put("text", text)
                                    })
                                }
                            }
                        })
                    }
                }
            }

            val response = client.post("$baseUrl/v1beta/$modelPath:batchEmbedContents") {
                contentType(ContentType.Application.Json)
                parameter("key", apiKey)
                setBody(requestBody.toString())
            }

            // Any status other than 200, including other 2xx codes, throws, with the response body
            // included for diagnosis.
            if (response.status != HttpStatusCode.OK) {
                val errorBody = response.bodyAsText()
                throw GeminiEmbeddingException("Gemini batch embedding error: ${response.status} - $errorBody")
            }

            val responseJson = json.parseToJsonElement(response.bodyAsText()).jsonObject
            val embeddingsArray = responseJson["embeddings"]?.jsonArray
                ?: throw GeminiEmbeddingException("Invalid response: missing 'embeddings' field")

            // Embeddings are matched to inputs by position. If the server returns more entries
            // than there were texts, getOrNull leaves content null instead of throwing.
            val embeddings = embeddingsArray.mapIndexed { index, embeddingElement ->
                val embeddingObj = embeddingElement.jsonObject
                val valuesArray = embeddingObj["values"]?.jsonArray
                    ?: throw GeminiEmbeddingException("Invalid response: missing 'values' field in embedding $index")

                // Each element must be a numeric primitive. The float conversion throws if one is
                // not.
                val vector = FloatArray(valuesArray.size) { i ->
                    valuesArray[i].jsonPrimitive.float
                }

                Embedding(
                    id = UUID.randomUUID().toString(),
                    vector = vector,
                    content = texts.getOrNull(index),
                    metadata = mapOf("model" to modelName, "provider" to "gemini")
                )
            }

            // usage stays null because no token counts are read from the response.
            EmbeddingResponse(
                embeddings = embeddings,
                model = modelName,
                usage = null
            )
        }
    }

    /**
     * 단일 텍스트 embedContent API 호출
     */
    private suspend fun embedSingle(
        text: String,
        modelName: String,
        modelPath: String
    ): EmbeddingResponse {
        // This body has the same shape as one entry of the batch "requests" array.
        val requestBody = buildJsonObject {
            put("model", modelPath)
            putJsonObject("content") {
                putJsonArray("parts") {
                    add(buildJsonObject {
                        put("text", text)
                    })
                }
            }
        }

        val response = client.post("$baseUrl/v1beta/$modelPath:embedContent") {
            contentType(ContentType.Application.Json)
            parameter("key", apiKey)
            setBody(requestBody.toString())
        }

        if (response.status != HttpStatusCode.OK) {
            val errorBody = response.bodyAsText()
            throw GeminiEmbeddingException("Gemini embedding error: ${response.status} - $errorBody")
        }

        val responseJson = json.parseToJsonElement(response.bodyAsText()).jsonObject
        val embeddingObj = responseJson["embedding"]?.jsonObject
            ?: throw GeminiEmbeddingException("Invalid response: missing 'embedding' field")

        val valuesArray = embeddingObj["values"]?.jsonArray
            ?: throw GeminiEmbeddingException("Invalid response: missing 'values' field")

        val vector = FloatArray(valuesArray.size) { i ->
            valuesArray[i].jsonPrimitive.float
        }

        val embedding = Embedding(
            id = UUID.randomUUID().toString(),
            vector = vector,
            content = text,
            metadata = mapOf("model" to modelName, "provider" to "gemini")
        )

        return EmbeddingResponse(
            embeddings = listOf(embedding),
            model = modelName,
            usage = null
        )
    }

    override suspend fun isAvailable(): Boolean {
        return try {
            // Each check sends a real embedding request for the text "test". Any Exception,
            // including HTTP errors and timeouts, results in false.
            embed("test")
            true
        } catch (e: Exception) {
            false
        }
    }

    fun close() {
        // Once closed, the shared client cannot send further requests for this provider.
        client.close()
    }
}
