package io.soltemex.verifier

/**
 * 事後検証器 — 実行結果を検証する単一責任インターフェース
 */
interface PostVerifier2 {

    /** 検証器名 */
    val name: String

    /** 検証器の説明 */
    val description: String

    /**
     * 実行結果を検証する
     *
     * @param context 事後検証コンテキスト（実行結果情報を含む）
     * @return 検証結果 (Pass / Warn / Block)
     */
    fun verify(context: PostVerificationContext): VerificationResult2
}
