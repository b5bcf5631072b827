/*
 * Runs IntegrityAnalyzer as a continuous routine over the modified Kotlin files and writes any
 * corrected contents back to disk. shouldActivate gates the routine on how many .kt paths were
 * modified. execute reads those files, analyzes them, and overwrites each file whose content came
 * back changed. It then reports either a pass or a summary of fixes and warnings. Exceptions are
 * turned into a failed RoutineResult instead of being thrown.
 */
package io.soltemex.governor.routine

import io.soltemex.governor.IntegrityAnalyzer
import java.io.File

/**
 * IntegrityCheckRoutine - 코드 품질 검사
 *
 * IntegrityAnalyzer 를 루틴으로 호출하고, 자동 수정된 내용을 디스크에 반영한다.
 *
 * 활성 조건:
 *   .kt 파일이 3개 이상 수정되었을 때만 실행
 */
class IntegrityCheckRoutine : Routine {

    override val name = "integrity_check"
    override val description = "코드 정합성 검사 + 자동 수정 (IntegrityAnalyzer 36개 체크)"
    override val type = RoutineType.CONTINUOUS

    override fun shouldActivate(context: RoutineContext): Boolean {
        // Only paths ending in ".kt" count. For example, three .kt files plus any number of other
        // files activates the routine, while two .kt files does not.
        val ktFiles = context.modifiedFiles.filter { it.endsWith(".kt") }
        return ktFiles.size >= 3
    }

    override suspend fun execute(context: RoutineContext): RoutineResult {
        // execute derives the list again itself, so it does not depend on shouldActivate having
        // passed. With zero .kt paths it returns success without doing anything.
        val ktFiles = context.modifiedFiles.filter { it.endsWith(".kt") }
        if (ktFiles.isEmpty()) return RoutineResult(name, true, "검사할 파일 없음")

        try {
            // 수정된 파일들의 content 읽기
            val generatedFiles = ktFiles.mapNotNull { path ->
                val file = File(path)
                // Paths that no longer exist on disk are dropped silently. readText uses Kotlin's
                // default UTF-8 charset.
                if (file.exists()) IntegrityAnalyzer.GeneratedFile(path, file.readText())
                else null
            }
            if (generatedFiles.isEmpty()) return RoutineResult(name, true, "파일 없음")

            // IntegrityAnalyzer 호출
            val result = IntegrityAnalyzer.analyze(generatedFiles, null)

            // 수정된 파일 디스크에 반영
            var fixCount = 0
            // A file is written only when its path matches an input file and its content differs.
            // fixCount counts files written, not individual changes.
            for (modified in result.files) {
                val original = generatedFiles.find { it.path == modified.path }
                if (original != null && original.content != modified.content) {
                    File(modified.path).writeText(modified.content)
                    fixCount++
                }
            }

            // The result passes only when there are no auto-fixed changes and no warnings. Every
            // other case still returns success = true.
            val autoFixed = result.changes.filter { it.autoFixed }
            val warnings = result.warnings

            return if (autoFixed.isEmpty() && warnings.isEmpty()) {
                println("[ROUTINE] $name: PASS (${generatedFiles.size} files)")
                RoutineResult(name, true, "✅ IntegrityAnalyzer: ${generatedFiles.size}개 파일 검사 통과", 0)
            } else {
                val summary = buildString {
                    if (autoFixed.isNotEmpty()) {
                        appendLine("🔧 자동 수정 ${autoFixed.size}건 ($fixCount 파일 업데이트):")
                        // Fixes are capped at five lines. For example, eight fixes print five
                        // lines plus "... 외 3건". Warnings are capped at three lines, with no
                        // overflow line.
                        autoFixed.take(5).forEach { change ->
                            appendLine("  - [${change.checkName}] ${change.description}")
                        }
                        if (autoFixed.size > 5) appendLine("  ... 외 ${autoFixed.size - 5}건")
                    }
                    if (warnings.isNotEmpty()) {
                        appendLine("⚠ 경고 ${warnings.size}건:")
                        warnings.take(3).forEach { w ->
                            appendLine("  - [${w.checkName}] ${w.description}")
                        }
                    }
                }
                println("[ROUTINE] $name: ${autoFixed.size} fixes, ${warnings.size} warnings")
                // autoFixCount receives fixCount, the number of files rewritten, rather than
                // autoFixed.size.
                RoutineResult(name, true, summary.trim(), autoFixCount = fixCount)
            }
        } catch (e: Exception) {
            // Any exception from reading, analysis or writing yields success = false. Files
            // already written before the failure stay written.
            println("[ROUTINE] $name FAILED: ${e.message}")
            return RoutineResult(name, false, "IntegrityAnalyzer 실행 실패: ${e.message}")
        }
    }
}
