/*
 * Runs an integrity check over modified Kotlin files. It reads each file that still exists, passes
 * the contents to FileIndex.analyze, writes back any returned file whose content differs, and
 * reports auto-fixable issues and warnings as feedback. The routine activates only with at least
 * three modified .kt paths, though execute still handles an empty list itself. Any exception
 * becomes a failed result rather than propagating.
 */
package io.soltemex.governor.routine

import io.soltemex.governor.FileIndex

/**
 * FileIndex 분석 결과 + autoFixable 기반 자동 수정
 */
class IntegrityCheckRoutine2 : Routine2 {

    override val name: String = "integrity_check"
    override val description: String = "코드 정합성 검사 + 자동 수정 (IntegrityAnalyzer 36개 체크)"
    override val type: RoutineType2 = RoutineType2.CONTINUOUS

    override fun shouldActivate(context: RoutineContext2): Boolean {
        // Only .kt paths count, so two modified Kotlin files plus any number of other files do not
        // activate the check.
        return context.modifiedFiles.count { it.endsWith(".kt") } >= 3
    }

    override suspend fun execute(context: RoutineContext2): RoutineResult2 {
        val files = context.modifiedFiles.filter { it.endsWith(".kt") }
        if (files.isEmpty()) {
            return RoutineResult2(name, true, "검사할 파일 없음", 0)
        }

        try {
            // Paths whose file no longer exists are dropped, so the entry list can be shorter than
            // files.
            val indexEntries = files.mapNotNull { path ->
                val f = java.io.File(path)
                if (f.exists()) FileIndex.Entry(path, f.readText()) else null
            }
            if (indexEntries.isEmpty()) {
                return RoutineResult2(name, true, "파일 없음", 0)
            }

            val report = FileIndex.analyze(indexEntries, null)

            // 수정된 파일 저장
            var fixedCount = 0
            for (fixed in report.fixedFiles) {
                val original = indexEntries.find { it.path == fixed.path }
                // A file is written only when it matches an analyzed path and its content actually
                // changed, so fixedCount counts rewritten files, not issues.
                if (original != null && original.content != fixed.content) {
                    java.io.File(fixed.path).writeText(fixed.content)
                    fixedCount++
                }
            }

            val autoFixed = report.issues.filter { it.autoFixable }
            val warnings = report.warnings

            // Issues that are not auto-fixable do not block a pass here.
            if (autoFixed.isEmpty() && warnings.isEmpty()) {
                println("[ROUTINE] integrity_check: PASS (${indexEntries.size} files)")
                return RoutineResult2(name, true, "✅ IntegrityAnalyzer: ${indexEntries.size}개 파일 검사 통과", 0)
            }

            val feedback = buildString {
                if (autoFixed.isNotEmpty()) {
                    appendLine("🔧 자동 수정 ${autoFixed.size}건 (${fixedCount} 파일 업데이트):")
                    // At most five fixes are listed; with eight, five lines appear followed by a
                    // trailer for the remaining 3.
                    autoFixed.take(5).forEach { issue ->
                        appendLine("  - [${issue.code}] ${issue.message}")
                    }
                    if (autoFixed.size > 5) {
                        appendLine("  ... 외 ${autoFixed.size - 5}건")
                    }
                }
                if (warnings.isNotEmpty()) {
                    appendLine("⚠ 경고 ${warnings.size}건:")
                    // At most three warnings are listed, with no count of the rest.
                    warnings.take(3).forEach { warn ->
                        appendLine("  - [${warn.code}] ${warn.message}")
                    }
                }
            }.trim()

            println("[ROUTINE] integrity_check: ${autoFixed.size} fixes, ${warnings.size} warnings")
            // Success stays true even when warnings remain.
            return RoutineResult2(name, true, feedback, fixedCount)

        } catch (e: Exception) {
            // Files written before the failure stay written, while the result reports zero fixes.
            println("[ROUTINE] integrity_check FAILED: ${e.message}")
            return RoutineResult2(name, false, "IntegrityAnalyzer 실행 실패: ${e.message}", 0)
        }
    }
}
