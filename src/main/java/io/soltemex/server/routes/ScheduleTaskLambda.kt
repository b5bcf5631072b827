package io.soltemex.server.routes

import io.soltemex.governor.ConversationSession2
import io.soltemex.server.schedule.ScheduleCommand2
import io.soltemex.server.schedule.ScheduleRunner
import io.soltemex.util.LocalFileTools
import kotlinx.coroutines.CoroutineScope

/**
 * ScheduleCommand2를 실행하고 그 결과 텍스트를 돌려준다.
 */
internal class ScheduleTaskLambda(
    private val runner: ScheduleRunner,
    private val userId: String,
    private val ref: LocalFileTools.SessionRef,
    private val session: ConversationSession2?,
    private val tokens: List<String>
) {
    operator fun invoke(scope: CoroutineScope): String {
        // Times are read in the server's zone (sessions keep
        // none); jobs carry the session's language, or "ko" when it has none or there is no
        // session. sessionId always comes from ref, even when session is null.
        return ScheduleCommand2.execute(
            runner = runner,
            userId = userId,
            sessionId = ref.sessionId,
            lang = null,
            toks = tokens,
            invokedBy = session?.sessionLanguage
        )
    }

    fun invokeWithScope(scope: CoroutineScope): String = invoke(scope)
}
