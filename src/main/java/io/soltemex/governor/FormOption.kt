package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * 선택지 정의
 *
 * @param value 선택지 값
 * @param label 표시 라벨
 * @param description 부가 설명 (선택)
 * @param thumbnail 썸네일 (선택)
 * @param color 색상 (선택)
 * @param badge 배지 (선택)
 * @param icon 아이콘 (선택)
 */
@Serializable
data class FormOption(
    val value: String,
    val label: String,
    val description: String? = null,
    val thumbnail: String? = null,
    val color: String? = null,
    val badge: String? = null,
    val icon: String? = null
)
