package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * ═══════════════════════════════════════════════════════════
 *  Form Enums
 * ═══════════════════════════════════════════════════════════
 */

/**
 * Form 레이아웃 타입
 */
@Serializable
enum class FormLayout {
    /** 인라인 렌더링 */
    INLINE,

    /** 다이얼로그(모달) 렌더링 */
    DIALOG
}
