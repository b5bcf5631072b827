package io.soltemex.execution.impl

import java.io.File
import kotlin.text.Charsets
import kotlin.text.MatchResult

/**
 * PowerShell 스크립트 실행을 wrapper 스크립트로 바꾼다 — UTF-8 BOM + exit code 전달.
 */
internal object PowerShellScriptRewriter : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val scriptPath = m.groupValues[2].trim('"', '\'')
        // 이미 wrapper면 재차 rewrite 금지
        if (scriptPath.contains("soltemex_ps_") || scriptPath.contains("soltemex_psw_")) return m.value
        // Each match makes a new file, removed only at JVM exit.
        val tempBat = File.createTempFile("soltemex_psw_", ".ps1")
        tempBat.deleteOnExit()
        // $ 문자 이스케이프 문제 방지: 경로를 변수에 할당 후 & 로 호출
        // 진행 바 출력 억제
        val escapedPath = scriptPath.replace("'", "''")
        tempBat.writeText(
            "\uFEFF" +
            "\$ProgressPreference='SilentlyContinue'\n" +
            "\$__t = '$escapedPath'; if (-not [System.IO.Path]::IsPathRooted(\$__t)) { \$__t = Join-Path (Get-Location) \$__t }\n" +
            "& \$__t @args\n" +
            "exit \$LASTEXITCODE\n",
            Charsets.UTF_8
        )
        // 경로 슬래시 정규화
        val normalizedBat = tempBat.absolutePath.replace('\\', '/')
        // Group 1 is kept as the prefix; the original path is replaced by the wrapper.
        return "${m.groupValues[1]}-File \"$normalizedBat\""
    }
}
