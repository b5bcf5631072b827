/*
 * Runs SwissKnife plug-in actions inside a fresh temporary sandbox. Each call builds an
 * ExecutionContext holding a SwissKnifeContext rooted there and blocks on the executor, so every
 * action works on that folder and later calls see earlier writes. The tests cover writing, editing
 * and regex search, a path that leaves the sandbox, and an edit whose old text is ambiguous.
 */
package io.soltemex.execution

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.execution.impl.swissknife.SwissKnifeExecutor
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** SwissKnife ops inside a session sandbox. */
class SwissKnifeExecutorTest {

    private val root = Files.createTempDirectory("sk")
    private val executor = SwissKnifeExecutor()

    private fun run(action: String, params: Map<String, String>): ExecutionResult = runBlocking {
        // The executor takes its sandbox root from the context resource named swissKnifeContext.
        val context = ExecutionContext().apply { putResource("swissKnifeContext", SwissKnifeContext(sandboxRoot = root)) }
        executor.execute(ExecutionStep.PluginStep("s-$action", SwissKnifeExecutor.PLUGIN_ID, action, params), context)
    }

    @Test
    fun `write, edit and search stay in the sandbox, and a path outside is denied`() {
        assertTrue(run("file_write", mapOf("path" to "notes/a.txt", "content" to "alpha\nbeta\n")).isSuccess)
        assertTrue(run("file_edit", mapOf("path" to "notes/a.txt", "old" to "beta", "new" to "gamma")).isSuccess)
        // "gam+a" is a regular expression; after the edit it matches "gamma" once.
        val found = run("content_search", mapOf("pattern" to "gam+a")) as ExecutionResult.Success
        assertEquals("1", found.output.json["matchCount"].toString())

        val escape = run("file_write", mapOf("path" to "../escape.txt", "content" to "x")) as ExecutionResult.Failure
        assertEquals(ErrorCategory.PERMISSION_DENIED, escape.error.category)
        // The write is both refused and absent from the folder that contains the sandbox.
        assertTrue(Files.notExists(root.parent.resolve("escape.txt")))
    }

    @Test
    fun `an edit whose text occurs twice is refused unless all are replaced`() {
        run("file_write", mapOf("path" to "b.txt", "content" to "x = 1\nx = 1\n"))
        // "x = 1" occurs twice, so a single replacement is refused; with replaceAll set to "true",
        // both occurrences are rewritten.
        val refused = run("file_edit", mapOf("path" to "b.txt", "old" to "x = 1", "new" to "x = 2")) as ExecutionResult.Failure
        assertEquals(ErrorCategory.CONTRACT_VIOLATION, refused.error.category)
        assertTrue(run("file_edit", mapOf("path" to "b.txt", "old" to "x = 1", "new" to "x = 2", "replaceAll" to "true")).isSuccess)
        assertEquals("x = 2\nx = 2\n", Files.readString(root.resolve("b.txt")))
    }
}
