/*
 * Decides whether a request may reach a file path: it reads the sandbox root, target path and user
 * id from the context attributes and leaves the boundary test to the sandbox manager. If the root
 * or target attribute is absent or not a String, the gate allows the request.
 */
package io.soltemex.sandbox

import io.soltemex.gate.Gate
import io.soltemex.gate.GateContext
import io.soltemex.gate.GateResult

import java.nio.file.Path

/**
 * 4. 격리: Sandbox 경계 (파일)
 *
 * 샌드박스 외부 접근 차단
 */
class SandboxPathGate(
    override val id: String = "gate-sandbox-path",
    private val sandboxManager: SandboxManager = SandboxManager.INSTANCE
) : Gate {
    override val name: String = "Sandbox Path Gate"

    override fun check(context: GateContext): GateResult {
        val sandboxRoot = context.attributes["sandbox_root"] as? String
            ?: return GateResult.Allow(id)  // sandbox 없으면 통과

        val targetPath = context.attributes["target_path"] as? String
            ?: return GateResult.Allow(id)  // 경로 없으면 통과

        // isPathAllowed()로 경계 검증
        val root = Path.of(sandboxRoot)
        val target = Path.of(targetPath)
        // The user id may be absent or not a String; then null goes to isPathAllowed.
        val userId = context.attributes["user_id"] as? String

        return if (sandboxManager.isPathAllowed(root, target, userId)) {
            GateResult.Allow(id)
        } else {
            GateResult.Deny(id, "OUTSIDE_SANDBOX")
        }
    }
}
