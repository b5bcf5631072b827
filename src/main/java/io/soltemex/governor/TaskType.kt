/*
 * Maps task type names, aliases included, onto five serializable categories that each carry a
 * Korean display name; matching upper-cases the input first, so letter case never changes the
 * result.
 */
package io.soltemex.governor

import kotlinx.serialization.Serializable

@Serializable
enum class TaskType(val displayName: String) {
    CONVERSATION("일반 대화"),
    EXECUTE("실행"),
    PROJECT_INIT("프로젝트 초기화"),
    WORKFLOW_INIT("워크플로우 초기화"),
    DOCUMENT_AUTHOR("문서 저작");

    /**
     * For example, "report" becomes REPORT and yields DOCUMENT_AUTHOR, while "file_read" yields
     * EXECUTE.
     */
    companion object {
        // 이름(별칭 포함)을 TaskType으로 변환, 알 수 없는 이름은 EXECUTE
        fun parse(name: String): TaskType = when (name.uppercase()) {
            "CONVERSATION", "INFORMATION" -> CONVERSATION
            "EXECUTE", "FILE_READ", "FILE_WRITE", "FILE_DELETE",
            "DB_QUERY", "WEB_FETCH", "COMMAND",
            "API_WORKFLOW", "MACRO_EXECUTE" -> EXECUTE
            "PROJECT_INIT", "PROJECT_CREATE" -> PROJECT_INIT
            "WORKFLOW_INIT", "WORKFLOW_CREATE" -> WORKFLOW_INIT
            "DOCUMENT_AUTHOR", "DOCUMENT", "REPORT", "AUTHORING" -> DOCUMENT_AUTHOR
            "POOL_TRANSFORM", "WORKFLOW_MANAGE" -> EXECUTE
            else -> EXECUTE
        }
    }
}
