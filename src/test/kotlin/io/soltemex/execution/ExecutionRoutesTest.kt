/*
 * Drives the server's module and its shared singletons to check four things: the executor listing,
 * hazard ratings of shell and SQL text, the sandbox gate together with its log route, and stdin
 * handling in the command executor. The gate and listing tests start module() so that its boot
 * work is done before they read ServiceRegistry. The wrapper, stdin and SQL tests call the guards
 * or the executor directly, with no server. The gate test and the log route share
 * ServiceRegistry.gateChain. Log entries are matched by a request id that is unique to the run.
 */
package io.soltemex.execution

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.execution.impl.CommandExecutor
import io.soltemex.gate.GateContext
import io.soltemex.hazard.HazardGuardChain
import io.soltemex.hazard.HazardLevel
import io.soltemex.hazard.OsHazardGuard
import io.soltemex.hazard.SqlHazardGuard
import io.soltemex.plugins.ssh.SshCommandNormalizer
import io.soltemex.plugins.ssh.SshCommandParser
import io.soltemex.plugins.ssh.SshCommandRepairEngine
import io.soltemex.plugins.ssh.SshCommandSimulator
import io.soltemex.plugins.ssh.SshCommandValidator
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Timeout

/** The executor, gate and hazard set-up as the server starts it. */
class ExecutionRoutesTest {

    /**
     * Unwraps the response envelope and returns the body's data object. The test fails with an
     * exception when data is missing or isn't an object.
     */
    private fun data(body: String) = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject

    @Test
    fun `executors lists the registered executors`() = testApplication {
        application { module() }
        val response = client.get("/api/v2/executors")
        assertEquals(HttpStatusCode.OK, response.status)
        val executors = data(response.bodyAsText())["executors"]!!.jsonArray.map { it.jsonObject }
        // The list is compared in the order it is given, so command must come before swissknife.
        // The first executor's step types must hold exactly one entry, COMMAND, because single()
        // throws on zero or on more than one.
        assertEquals(listOf("command", "swissknife"), executors.map { it["executorId"]!!.jsonPrimitive.content })
        assertEquals("COMMAND", executors[0]["supportedStepTypes"]!!.jsonArray.single().jsonPrimitive.content)
    }

    @Test
    fun `a dangerous shell command is classified as a hazard, a listing is not`() = testApplication {
        application { module() }
        client.get("/api/v2/executors")  // the server is up: its boot jobs registered the guards
        val wipe = HazardGuardChain.classify("shell_run", "run", mapOf("command" to "rm -rf / --no-preserve-root"))
        // Severities are compared rather than levels, so any level at or above HAZARDOUS passes.
        // The result's own string form serves as the failure message.
        assertTrue(wipe.level.severity >= HazardLevel.HAZARDOUS.severity, "$wipe")
        assertEquals(HazardLevel.SAFE, HazardGuardChain.classify("shell_run", "run", mapOf("command" to "ls -la")).level)
    }

    @Test
    fun `a command beside the script wrapper is classified, the wrapper alone by its script`() {
        val parser = SshCommandParser()
        val engine = SshCommandRepairEngine(parser, SshCommandNormalizer(parser), SshCommandValidator(parser), SshCommandSimulator())
        // Both wrappers built by the repair engine must rate SAFE on their own, including the
        // askpass form around a sudo command.
        val wrapped = engine.universalBase64Wrap("ls -la")
        for (own in listOf(wrapped, engine.universalBase64WrapWithAskpass("sudo ls -la", "pw"))) {
            assertEquals(HazardLevel.SAFE, OsHazardGuard.classify("shell_run", "run", mapOf("command" to own)).level, own)
        }
        // The same wrapper joined with && to a service restart must not mask that restart, so the
        // chain as a whole rates HAZARDOUS.
        val restart = OsHazardGuard.classify("shell_run", "run", mapOf("command" to "sudo systemctl restart nginx && $wrapped"))
        assertEquals(HazardLevel.HAZARDOUS, restart.level, "$restart")
    }

    @Test
    fun `the sandbox gate denies a path outside the sandbox and the decision shows in the gate log`() = testApplication {
        application { module() }
        val root = Files.createTempDirectory("sbx")
        // A nanoTime suffix keeps this run's entries apart from anything else the log route
        // returns.
        val requestId = "req-${System.nanoTime()}"
        val inside = ServiceRegistry.gateChain.check(GateContext(requestId, mapOf("sandbox_root" to root.toString(), "target_path" to root.resolve("a.txt").toString())))
        // Both checks carry the same request id, so the log filter below yields exactly these two
        // decisions.
        val outside = ServiceRegistry.gateChain.check(GateContext(requestId, mapOf("sandbox_root" to root.toString(), "target_path" to "/etc/passwd")))
        assertTrue(inside.isAllow())
        assertTrue(outside.isDeny())

        val logs = data(client.get("/api/v2/gates/logs").bodyAsText())["logs"]!!.jsonArray.map { it.jsonObject }
            .filter { it["requestId"]!!.jsonPrimitive.content == requestId }
        // The log is expected in the order the checks ran: the allowed path inside the sandbox
        // first, then the denial.
        assertEquals(listOf("ALLOW", "DENY"), logs.map { it["result"]!!.jsonPrimitive.content })
        // Index 1 is the /etc/passwd check, and its deny code must name the sandbox boundary.
        assertEquals("OUTSIDE_SANDBOX", logs[1]["denyCode"]!!.jsonPrimitive.content)
    }

    /**
     * Runs under a 60-second limit on a separate thread, so a run that stalls while feeding or
     * reading cat fails the test instead of hanging the build.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun `a filter given a large stdin returns all of it`() = runBlocking {
        // Forty thousand lines of 13 characters each give a stdin of 520,000 characters.
        val input = "line of text\n".repeat(40_000)
        val result = CommandExecutor.INSTANCE.execute(ExecutionStep.CommandStep("s-cat", "cat", stdin = input), ExecutionContext())
        // The cast fails the test on any non-Success result. Only the lengths are compared, and a
        // null stdout fails as well.
        assertEquals(input.length, (result as ExecutionResult.Success).output.stdout?.length)
    }

    @Test
    fun `an UPDATE whose only WHERE is inside a subquery is critical`() {
        // The only WHERE belongs to the subquery, so the outer UPDATE has no WHERE of its own and
        // applies to every row of accounts.
        val sql = "UPDATE accounts SET tier = (SELECT name FROM tiers WHERE id = 1)"
        assertEquals(HazardLevel.CRITICAL, SqlHazardGuard.classify("db_query", "", mapOf("sql" to sql)).level)
    }
}
