/*
 * Copies a file into a fixed target directory under the same file name, replacing any file already
 * there.
 */
package io.soltemex.governor.tools

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** 파일을 대상 디렉토리로 덮어쓰기 복사 */
private class WrapperFileCopier(private val target: File) {
    fun copyIntoTarget(path: Path) {
        // The target directory must already exist, because Files.copy creates no parent
        // directories.
        Files.copy(
            path,
            target.toPath().resolve(path.fileName),
            StandardCopyOption.REPLACE_EXISTING
        )
    }
}
