package io.soltemex.server.routes

/** 대기 중인 핸드오프의 code/state와 기록 시각(ms). */
private data class PendingHandoff2(
    val code: String,
    val state: String,
    val atMs: Long
) {
    /**
     * Prints code and state verbatim, and labels the output PendingHandoff rather than
     * PendingHandoff2.
     */
    override fun toString(): String = "PendingHandoff(code=$code, state=$state, atMs=$atMs)"
}
