package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * Document Type - 문서 유형
 */
@Serializable
enum class DocumentType {
    /** 일반 보고서 */
    REPORT,

    /** 분석 문서 */
    ANALYSIS,

    /** 프레젠테이션 */
    PRESENTATION,

    /** 브로셔/소개서 */
    BROCHURE
}
