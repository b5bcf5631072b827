package io.soltemex.execution.impl

import java.io.File

/**
 * 임시 스크립트 파일이 있으면 삭제하는 액션.
 */
internal class TempScriptDeleter(
    private val tempScriptFile: File?
) : () -> Unit {
    override fun invoke() {
        // Null means nothing to delete; the delete result is ignored.
        tempScriptFile?.delete()
    }
}
