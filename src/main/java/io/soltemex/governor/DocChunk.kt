package io.soltemex.governor

/**
 * 검색 결과 청크
 *
 * @property filename 원본 문서 파일명
 * @property index 청크 인덱스 (문서 내 순서)
 * @property text 청크 텍스트 내용
 * @property totalChunks 원본 문서의 전체 청크 수
 * @property score 검색 유사도 점수
 */
data class DocChunk(
    val filename: String,
    val index: Int,
    val text: String,
    val totalChunks: Int,
    val score: Double = 0.0
)
