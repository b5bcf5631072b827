package io.soltemex.governor.aia

/**
 * 이미지 생성기 인터페이스.
 */
interface AiaImageProvider {
    /**
     * 이미지를 생성한다.
     *
     * @param prompt 이미지 설명 프롬프트
     * @return 생성된 이미지 또는 null
     */
    suspend fun generateImage(prompt: String): AiaImage?

    /**
     * 사용 가능 여부.
     */
    fun isAvailable(): Boolean
}
