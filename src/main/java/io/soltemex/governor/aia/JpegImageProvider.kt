package io.soltemex.governor.aia

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ImageFetchHook.fetcher 로 이미지를 받아 JPEG 로 압축(maxWidth, jpegQuality)해 돌려준다.
 * 압축에 실패하면 원본 bytes 와 MIME 타입을 그대로 쓴다.
 */
class JpegImageProvider(
    private val maxWidth: Int = 800,
    private val jpegQuality: Float = 0.75f
) : AiaImageProvider {

    /**
     * 이미지 생성이 가능한 상태인지 반환한다.
     *
     * [ImageFetchHook.fetcher] 가 null 이면 false.
     */
    override fun isAvailable(): Boolean = ImageFetchHook.fetcher != null

    override suspend fun generateImage(prompt: String): AiaImage? {
        // The hook is read once, so a concurrent reset cannot take effect halfway through this
        // call.
        val fetch = ImageFetchHook.fetcher ?: return null
        // The fetch may block, so it runs on the IO dispatcher. A null result means no image.
        val result = withContext(Dispatchers.IO) { fetch(prompt) } ?: return null
        val (rawImageBytes, mimeType) = result

        val compressed = ImageCompressor.compress(rawImageBytes, maxWidth, jpegQuality)
        return if (compressed != null) {
            println("[AIA-IMAGE] 중계 그림 ${rawImageBytes.size / 1024}KB → ${compressed.size / 1024}KB")
            val base64 = java.util.Base64.getEncoder().encodeToString(compressed)
            AiaImage(compressed, "image/jpeg", base64)
        } else {
            val base64 = java.util.Base64.getEncoder().encodeToString(rawImageBytes)
            AiaImage(rawImageBytes, mimeType, base64)
        }
    }
}
