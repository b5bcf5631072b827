package io.soltemex.governor.aia

import java.util.Base64

/**
 * Noto Sans KR WOFF2 폰트를 base64로 제공하는 로더.
 *
 * 폰트를 CSS에 base64 data URI로 인라인한다.
 * 처음 사용할 때 lazy 로딩한다.
 */
object SlideFontProvider {

    /** base64 인코딩 결과를 지연 로딩 */
    private val regularB64: String by lazy { loadFontBase64("NotoSansKR-Regular.woff2") }
    /**
     * A missing file is cached as "" and never re-read.
     */
    private val boldB64: String by lazy { loadFontBase64("NotoSansKR-Bold.woff2") }

    /**
     * 리소스 파일을 읽어 base64 문자열로 반환.
     * 파일이 없으면 빈 문자열 반환.
     */
    private fun loadFontBase64(filename: String): String {
        // The leading slash resolves from the classpath root, not from this package.
        val stream = SlideFontProvider::class.java.getResourceAsStream("/fonts/$filename")
            ?: return ""
        // Base64 makes the text about 4/3 the file size, so a 300 KB font adds roughly 400 KB to
        // the CSS.
        return Base64.getEncoder().encodeToString(stream.readBytes())
    }

    /**
     * 인라인 @font-face CSS 블록 생성.
     *
     * base64가 비어있으면 (폰트 파일 없음) 빈 문자열 반환.
     */
    fun fontFaceCss(): String {
        // Without the regular face nothing is emitted, so a bold file alone never produces CSS.
        if (regularB64.isEmpty()) return ""
        return buildString {
            appendLine("@font-face {")
            appendLine("  font-family: 'Noto Sans KR';")
            appendLine("  font-style: normal;")
            appendLine("  font-weight: 400;")
            appendLine("  font-display: swap;")
            appendLine("  src: url(data:font/woff2;base64,$regularB64) format('woff2');")
            appendLine("}")
            if (boldB64.isNotEmpty()) {
                appendLine("@font-face {")
                appendLine("  font-family: 'Noto Sans KR';")
                appendLine("  font-style: normal;")
                appendLine("  font-weight: 700;")
                appendLine("  font-display: swap;")
                appendLine("  src: url(data:font/woff2;base64,$boldB64) format('woff2');")
                appendLine("}")
            }
        }
    }

    /**
     * Regular 폰트가 로드되었는지 확인.
     */
    fun isAvailable(): Boolean = regularB64.isNotEmpty()
}
