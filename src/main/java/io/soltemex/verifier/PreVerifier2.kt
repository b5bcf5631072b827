package io.soltemex.verifier

/**
 * 事前検証器 — 実行前に条件を検証する単一責任インターフェース
 */
interface PreVerifier2 {

    /** 検証器名 */
    val name: String

    /** 検証器の説明 */
    val description: String

    /**
     * 実行前に条件を検証する
     *
     * @param context 事前検証コンテキスト（実行パラメータを含む）
     * @return 検証結果 (Pass / Warn / Block)
     */
    fun verify(context: PreVerificationContext): VerificationResult2
}
