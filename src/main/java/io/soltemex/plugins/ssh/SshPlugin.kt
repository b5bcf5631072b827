/*
 * Registers an SSH tool with the plugin system: it reports fixed identity fields, builds an
 * SshExecutor from each given PluginConfig, and describes three actions (execute, upload,
 * download) with their parameters. executorMeta and actions() state the same per-action risk
 * levels (execute HIGH, upload MEDIUM, download LOW), so a change to one must be mirrored in the
 * other. The executor as a whole is declared HIGH risk and not idempotent.
 */
package io.soltemex.plugins.ssh

import io.soltemex.execution.Capability
import io.soltemex.execution.Executor
import io.soltemex.execution.ExecutorMeta
import io.soltemex.execution.RiskLevel
import io.soltemex.execution.StepType
import io.soltemex.plugin.PluginAction
import io.soltemex.plugin.PluginConfig
import io.soltemex.plugin.PluginKind
import io.soltemex.plugin.SoltemexPlugin

/**
 * SSH Plugin — SoltemexPlugin implementation for SSH remote execution
 *
 * Provides SSH command execution, file upload, and download on remote servers.
 *
 * Executor meta:
 * - HIGH risk (sends commands to remote servers)
 * - Requires {READ, WRITE, EXECUTE} capabilities
 */
class SshPlugin : SoltemexPlugin {

    /**
     * Same string as the executor type reported by executorMeta.
     */
    override val pluginId = "ssh"
    override val displayName = "SSH Remote Executor"
    override val version = "1.0.0"
    override val kinds = setOf(PluginKind.TOOL)

    /**
     * Each call builds a new SshExecutor from the given config; nothing is cached here.
     */
    override fun createExecutor(config: PluginConfig): Executor {
        return SshExecutor(config)
    }

    override fun executorMeta(): ExecutorMeta {
        // The capability set is the union of the three actions' capabilities (EXECUTE, WRITE,
        // READ), and the keys of actionRiskLevels must match the action names in actions() for the
        // levels to line up.
        return ExecutorMeta(
            type = "ssh",
            name = "SshExecutor",
            capabilities = setOf(Capability.READ, Capability.WRITE, Capability.EXECUTE),
            idempotent = false,
            riskLevel = RiskLevel.HIGH,
            stepType = StepType.PLUGIN,
            description = "SSH를 통한 원격 서버 명령 실행, 파일 업로드/다운로드",
            actionRiskLevels = mapOf(
                "execute" to RiskLevel.HIGH,
                "upload" to RiskLevel.MEDIUM,
                "download" to RiskLevel.LOW
            )
        )
    }

    /**
     * The execute description steers callers toward piping the password into sudo -S and away from
     * heredocs, since both would compete for stdin.
     */
    override fun actions(): List<PluginAction> = listOf(
        PluginAction(
            name = "execute",
            description = "Execute a command on a remote server via SSH. " +
                "Returns stdout, stderr, and exit code. " +
                "For sudo: use 'echo PASSWORD | sudo -S COMMAND'. " +
                "NEVER combine sudo -S with heredoc (<<EOF) — stdin conflict causes auth failure. " +
                "For multi-line file writes: use printf 'line1\\nline2\\n' | sudo -S tee /path/file.",
            riskLevel = RiskLevel.HIGH,
            capabilities = setOf(Capability.EXECUTE),
            requiredParams = listOf("host", "username", "command"),
            optionalParams = listOf("port", "password", "private_key", "timeout")
        ),
        PluginAction(
            name = "upload",
            description = "Upload a local file to a remote server via SFTP.",
            riskLevel = RiskLevel.MEDIUM,
            capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("host", "username", "local_path", "remote_path"),
            optionalParams = listOf("port", "password", "private_key")
        ),
        PluginAction(
            name = "download",
            description = "Download a file from a remote server via SFTP.",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf("host", "username", "remote_path", "local_path"),
            optionalParams = listOf("port", "password", "private_key")
        )
    )
}
