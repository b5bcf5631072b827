package io.soltemex.governor.aia

/**
 * AIA-G 이미지 생성기.
 */
interface AiaImageGenerator {
    /** 장면 지시문으로 이미지를 생성한다. 생성하지 못하면 null. */
    suspend fun generateImage(directive: String): AiaImage2?

    /** 생성기를 쓸 수 있는지. */
    val isAvailable: Boolean
}
