package io.soltemex.websource

/**
 * WebSourceType — 검색 소스 종류
 */
enum class WebSourceType {
    /**
     * S0F marks keyless sources such as JinaReaderSource.
     */
    S0F,
    S0P,
    S1
}
