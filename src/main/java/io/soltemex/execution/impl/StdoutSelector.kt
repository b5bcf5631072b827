package io.soltemex.execution.impl

/**
 * stdout 채널 선택 + 정리 — Windows는 [PowerShellOutput.clean]으로 정리, 그 외는 그대로.
 */
internal class StdoutSelector(private val isWindows: Boolean) : (CommandExecutor.CapturedOutput) -> String {
    override fun invoke(output: CommandExecutor.CapturedOutput): String {
        val raw = output.stdout
        // Only Windows stdout is cleaned; stderr is never read here.
        return if (isWindows) PowerShellOutput.clean(raw) else raw
    }
}
