package io.soltemex.governor.aia

/** 이미지 — 원본 바이트 + mime 타입 + base64 */
data class AiaImage2(
    val data: ByteArray,
    val mimeType: String,
    val base64: String,
) {
    /**
     * data is printed element by element rather than as an array reference.
     */
    override fun toString(): String =
        "AiaImage(data=" + data.contentToString() + ", mimeType=" + mimeType + ", base64=" + base64 + ")"
}
