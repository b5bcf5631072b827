/*
 * Defines the three outcomes a verifier can return, each carrying the verifier's id, a message and
 * a check time that defaults to construction time; the chains branch on these subtypes
 * exhaustively.
 */
package io.soltemex.verifier

import java.time.Instant

/**
 * 統一検証結果 — sealed class（exhaustive 3分岐）
 *
 * Pass: 問題なし（実行/レスポンスを許可）
 * Warn: 警告付き（実行可だが注意喚起）
 * Block: ブロック（実行/レスポンスを拒否）
 */
sealed class VerificationResult2 {

    abstract val verifierId: String
    abstract val checkedAt: Instant
    abstract val message: String

    data class Pass(
        override val verifierId: String,
        override val message: String = "OK",
        override val checkedAt: Instant = Instant.now()
    ) : VerificationResult2()

    data class Warn(
        override val verifierId: String,
        override val message: String,
        val suggestion: String? = null,
        override val checkedAt: Instant = Instant.now()
    ) : VerificationResult2()

    /**
     * Only Block requires a correction hint, and it may also list alternatives.
     */
    data class Block(
        override val verifierId: String,
        override val message: String,
        val correctionHint: String,
        val alternatives: List<String> = emptyList(),
        override val checkedAt: Instant = Instant.now()
    ) : VerificationResult2()

    /**
     * These flags test the runtime subtype, so callers can check an outcome without a
     * when-expression.
     */
    val isPass: Boolean get() = this is Pass
    val isWarn: Boolean get() = this is Warn
    val isBlock: Boolean get() = this is Block
}
