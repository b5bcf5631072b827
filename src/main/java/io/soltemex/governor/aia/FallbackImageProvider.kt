package io.soltemex.governor.aia

/**
 * 폴백 이미지 생성기
 *
 * 사용 가능한 프로바이더를 순서대로 시도하여 첫 번째 성공 결과를 반환한다.
 */
class FallbackImageProvider(
    private val providers: List<AiaImageProvider>
) : AiaImageProvider {

    override fun isAvailable(): Boolean = providers.any { it.isAvailable() }

    override suspend fun generateImage(prompt: String): AiaImage? {
        // Tried in list order; the sequence stops at the first non-null image, else null.
        return providers
            .asSequence()
            .filter { it.isAvailable() }
            .firstNotNullOfOrNull { it.generateImage(prompt) }
    }
}
