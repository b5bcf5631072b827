package io.soltemex.websource

/**
 * Search pipeline mode.
 */
enum class SearchMode {
    /**
     * Each provider declares one of these through mode; Jina uses S0F.
     */
    S0F,
    S0P,
    S1;
}
