package io.soltemex.governor.aia

import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 중계 서버 AiaImageProvider
 *
 * 중계 클라이언트로 이미지를 생성한 뒤 크기 축소 및 JPEG 압축(ImageCompressor)을 시도한다.
 *
 * @param maxWidth 리사이즈 최대 폭 (기본 800px)
 * @param jpegQuality JPEG 압축 품질 0.0~1.0 (기본 0.75)
 */
class RelayImageProvider(
    private val maxWidth: Int = 800,
    private val jpegQuality: Float = 0.75f,
) : AiaImageProvider {

    override fun isAvailable(): Boolean = RelayImage.client != null

    override suspend fun generateImage(prompt: String): AiaImage? {
        // The client is read once into a local, so a null relay yields null even if isAvailable
        // was checked earlier.
        val client = RelayImage.client ?: return null

        // 중계 호출은 IO 디스패처에서 수행
        val result = withContext(Dispatchers.IO) {
            client(prompt)
        } ?: return null
        val (originalBytes, originalMimeType) = result

        // 리사이즈 + 압축 시도
        val compressed = ImageCompressor.compress(originalBytes, maxWidth, jpegQuality)
        return if (compressed != null) {
            // Integer division truncates, so 1500 bytes logs as 1KB and anything under 1024 bytes
            // logs as 0KB.
            println("[AIA-IMAGE] 중계 그림 ${originalBytes.size / 1024}KB → ${compressed.size / 1024}KB")
            val base64 = Base64.getEncoder().encodeToString(compressed)
            // Compressed bytes are always labeled image/jpeg, while the uncompressed fallback
            // keeps the relay's own MIME type.
            AiaImage(compressed, "image/jpeg", base64)
        } else {
            // 압축 실패 → 원본 그대로
            val base64 = Base64.getEncoder().encodeToString(originalBytes)
            AiaImage(originalBytes, originalMimeType, base64)
        }
    }
}
