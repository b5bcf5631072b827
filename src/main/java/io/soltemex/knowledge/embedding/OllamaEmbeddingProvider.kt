/*
 * Turns text into embedding vectors by posting it to an Ollama server over HTTP and wrapping each
 * returned vector in an Embedding tagged with model and provider. embed sends a one-item list
 * through embedBatch, which builds the JSON request, checks the status, parses the "embeddings"
 * array and pairs each vector with its input text by position. One Ktor client is held for the
 * provider's lifetime and serves both embedding and the availability probe, so close belongs after
 * the last request.
 */
package io.soltemex.knowledge.embedding

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import java.util.UUID

/**
 * OllamaEmbeddingProvider - Ollama 로컬 임베딩 프로바이더
 *
 * Ollama HTTP API를 호출하여 로컬 모델로 임베딩을 생성합니다.
 * EmbeddingProvider2 인터페이스를 구현합니다.
 *
 * ## 사용 예시
 *
 * ```kotlin
 * // 환경 변수에서 생성
 * val provider = OllamaEmbeddingProvider.fromEnv()
 *
 * // 직접 생성
 * val provider = OllamaEmbeddingProvider(
 *     baseUrl = "http://localhost:11434",
 *     defaultModel = "nomic-embed-text"
 * )
 *
 * // 임베딩 생성
 * val embedding = provider.embed("Hello, World!")
 * ```
 *
 * @property baseUrl Ollama 서버 URL
 * @property defaultModel 기본 모델명
 */
class OllamaEmbeddingProvider(
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = "nomic-embed-text",
) : EmbeddingProvider2 {

    companion object {
        const val DEFAULT_BASE_URL = "http://localhost:11434"

        /**
         * 환경 변수에서 프로바이더 생성
         *
         * @param envName 환경 변수명 (기본: SOLTEMEX_OLLAMA_URL)
         * @param defaultModel 기본 모델
         */
        fun fromEnv(
            envName: String = "SOLTEMEX_OLLAMA_URL",
            defaultModel: String = "nomic-embed-text",
        ): OllamaEmbeddingProvider {
            // When the variable is unset, getenv returns null and the local default URL is used.
            val baseUrl = System.getenv(envName) ?: DEFAULT_BASE_URL
            return OllamaEmbeddingProvider(baseUrl, defaultModel)
        }
    }

    override val providerName: String = "ollama"

    override val supportedModels: List<String> = listOf(
        "nomic-embed-text",
        "mxbai-embed-large",
        "all-minilm",
    )

    /**
     * Lookup order is the requested model, then defaultModel, then 768: getDimension("unknown")
     * returns the default model's catalog dimension when that model is listed, and reaches 768
     * only when neither name is in the catalog.
     */
    override fun getDimension(model: String?): Int {
        val modelName = model ?: defaultModel
        return EmbeddingModelCatalog.shared.modelDimensions[modelName]
            ?: EmbeddingModelCatalog.shared.modelDimensions[defaultModel]
            ?: 768 // Default fallback for unknown models
    }

    /**
     * A request may run up to 120 seconds in total but must connect within 10; exceeding either
     * throws from the call instead of returning a status.
     */
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 10_000
        }
    }

    /**
     * Parses response bodies into a JSON tree by hand in embedBatch.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun embed(text: String, model: String?): Embedding {
        val response = embedBatch(listOf(text), model)
        // first() throws NoSuchElementException if the server returns an empty embeddings array.
        return response.embeddings.first()
    }

    override suspend fun embedBatch(
        texts: List<String>,
        model: String?
    ): EmbeddingResponse {
        val actualModel = model ?: defaultModel

        val requestBody = buildJsonObject {
            put("model", actualModel)
            putJsonArray("input") {
                // Texts are added in order, so the i-th returned vector is matched to the i-th
                // text below; an empty list sends an empty input array.
                texts.forEach { add(it) }
            }
        }

        val response = client.post("$baseUrl/api/embed") {
            contentType(ContentType.Application.Json)
            setBody(requestBody.toString())
        }

        // Any status other than 200, including other 2xx codes, is a failure, and the server's
        // body text goes into the exception message.
        if (response.status != HttpStatusCode.OK) {
            val error = response.bodyAsText()
            throw EmbeddingRequestException("Ollama API error: ${response.status} - $error")
        }

        val responseJson = json.parseToJsonElement(response.bodyAsText()).jsonObject

        // Ollama /api/embed 응답 형식:
        // { "model": "...", "embeddings": [[...], [...], ...] }
        val embeddingsArray = responseJson["embeddings"]
            ?.jsonArray
            ?: throw EmbeddingRequestException("Invalid response: missing 'embeddings' field")

        // Each element must be an array of numbers, or jsonArray or float throws; with more
        // vectors than texts, getOrNull leaves content null instead of failing.
        val embeddings = embeddingsArray.mapIndexed { idx, embElement ->
            val vector = embElement.jsonArray.map { it.jsonPrimitive.float }.toFloatArray()

            // A fresh random id is made per vector, so the same text embedded twice gets different
            // ids.
            Embedding(
                id = UUID.randomUUID().toString(),
                vector = vector,
                content = texts.getOrNull(idx),
                metadata = mapOf(
                    "model" to actualModel,
                    "provider" to "ollama"
                )
            )
        }

        return EmbeddingResponse(
            embeddings = embeddings,
            model = actualModel,
            null
        )
    }

    override suspend fun isAvailable(): Boolean {
        return try {
            // Only the status of the tags endpoint is checked, never its body; any exception, such
            // as a refused connection or timeout, yields false.
            val response = client.get("$baseUrl/api/tags")
            response.status == HttpStatusCode.OK
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 클라이언트 종료
     */
    fun close() {
        // Nothing in this class reopens the client, so the provider is not meant for requests
        // after this call.
        client.close()
    }
}
