package io.soltemex.governor.aia

/**
 * 이미지 생성 결과.
 *
 * @param data 이미지 바이트
 * @param mimeType MIME 타입
 * @param base64 Base64 인코딩된 데이터
 */
data class AiaImage(
    val data: ByteArray,
    val mimeType: String,
    val base64: String
)
