/*
 * Builds the fixed message for a task halted by repeated malformed command steps, asking the user
 * to resend the same request.
 */
package io.soltemex.governor

private class FailureMessage(
    private val governor: ConversationalGovernor,
) : (ConversationSession2?) -> String {
    override fun invoke(
        session: ConversationSession2?,
    ): String {
        // Which language is returned is left to localizedFailure, which receives the session even
        // when it is null.
        return governor.localizedFailure(
            session = session,
            ko = "요청한 작업을 끝내지 못했습니다. 작업 중 명령 형식 오류가 되풀이되어 멈췄습니다. 같은 요청을 다시 보내 주시면 이어서 처리하겠습니다.",
            en = "I couldn't finish this task — the work stopped after repeated malformed steps. Send the same request again and I'll continue.",
            ja = "依頼された作業を完了できませんでした。作業中に命令形式のエラーが繰り返されたため停止しました。同じ依頼をもう一度送っていただければ続けて処理します。",
        )
    }
}
