package io.soltemex.governor.aia

import java.util.Base64

/**
 * 한글 폰트 @font-face CSS 생성 유틸리티
 *
 * Noto Sans KR 서브셋을 base64로 인코딩하여 CSS에 포함시킨다.
 *
 * 폰트 파일 위치: resources/fonts/
 * - NotoSansKR-Regular.subset.woff2 (400 weight)
 * - NotoSansKR-Bold.subset.woff2 (700 weight)
 */
object FontFaceCss {

    /**
     * Read and encoded once, on first use; a missing file stays empty thereafter.
     */
    private val regularFontBase64: String by lazy {
        loadFontBase64("NotoSansKR-Regular.subset.woff2")
    }

    private val boldFontBase64: String by lazy {
        loadFontBase64("NotoSansKR-Bold.subset.woff2")
    }

    private fun loadFontBase64(filename: String): String {
        val resourcePath = "/fonts/$filename"
        val stream = FontFaceCss::class.java.getResourceAsStream(resourcePath)
            ?: return ""
        val bytes = stream.readBytes()
        return java.util.Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * 한글 폰트 @font-face CSS를 생성한다.
     *
     * Regular 폰트 파일이 없으면 빈 문자열을 반환한다.
     * 폰트가 있으면 @font-face 규칙을 반환한다 (Bold는 있을 때만 추가).
     *
     * @return CSS 문자열 (또는 빈 문자열)
     */
    fun buildFontFaceCss(): String {
        // Without the Regular face nothing is emitted, even if Bold is bundled.
        if (regularFontBase64.isEmpty()) return ""

        val sb = StringBuilder()

        // Regular (400)
        sb.appendLine("@font-face {")
        sb.appendLine("  font-family: 'Noto Sans KR';")
        sb.appendLine("  font-style: normal;")
        sb.appendLine("  font-weight: 400;")
        sb.appendLine("  font-display: swap;")
        sb.appendLine("  src: url(data:font/woff2;base64,$regularFontBase64) format('woff2');")
        sb.appendLine("}")

        // Bold (700)
        if (boldFontBase64.isNotEmpty()) {
            sb.appendLine("@font-face {")
            // Same family name as the Regular rule, so the browser picks this face for weight 700.
            sb.appendLine("  font-family: 'Noto Sans KR';")
            sb.appendLine("  font-style: normal;")
            sb.appendLine("  font-weight: 700;")
            sb.appendLine("  font-display: swap;")
            sb.appendLine("  src: url(data:font/woff2;base64,$boldFontBase64) format('woff2');")
            sb.appendLine("}")
        }

        return sb.toString()
    }

    /** Regular 폰트 파일이 번들에 포함되었는지 확인 */
    fun hasRegularFont(): Boolean = regularFontBase64.isNotEmpty()
}
