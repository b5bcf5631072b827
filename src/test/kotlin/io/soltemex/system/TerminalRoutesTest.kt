/*
 * Starts the real server on Netty and drives a session's terminal over WebSocket with the JDK
 * client, then checks TerminalHistory trimming on its own. The WebSocket test first connects
 * without a token and expects a close code. It then connects with a signed token and terminal id
 * t1, sends an input message and polls the Collector's buffer until the shell's output appears or
 * fifteen seconds pass.
 */
package io.soltemex.system

import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.terminal.TerminalHistory
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The session terminal (TerminalRoutes: WebSocket over a pty4j shell) on a running server. */
class TerminalRoutesTest {

    private class Collector : WebSocket.Listener {
        /**
         * StringBuffer is synchronized, because the client's threads append to it while the test
         * thread polls.
         */
        val text = StringBuffer()
        val closed = CompletableFuture<Int>()
        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            // request(1) asks for the next message; without it no further text arrives. Fragments
            // with last set to false are appended as well.
            text.append(data); ws.request(1); return null
        }
        override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? {
            closed.complete(code); return null
        }
    }

    @Test
    fun `the terminal runs echo and returns its output, and refuses a caller without a token`() {
        // Port 0 lets the OS pick a free port, which is read and then released for Netty to bind.
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1", module = Application::module).start(wait = false)
        try {
            val sessionId = ServiceRegistry.sessionManager.createSession("9401").sessionId
            val base = "ws://127.0.0.1:$port/api/v2/sessions/$sessionId/terminal"
            val http = HttpClient.newHttpClient()

            val anonymous = Collector()
            http.newWebSocketBuilder().buildAsync(URI.create(base), anonymous).get(10, TimeUnit.SECONDS)
            // 1008 is the WebSocket policy-violation close code.
            assertEquals(1008, anonymous.closed.get(10, TimeUnit.SECONDS))

            val out = Collector()
            val token = JwtConfig.generateToken("9401", listOf("user"))
            val ws = http.newWebSocketBuilder().buildAsync(URI.create("$base?token=$token&tid=t1"), out).get(10, TimeUnit.SECONDS)
            // The shell evaluates $((6*7)), so soltemex-42-done appears only in the command's
            // output, never in the echoed input line that carries the literal expression.
            ws.sendText("""{"type":"input","data":"echo soltemex-$((6*7))-done\n"}""", true).get(5, TimeUnit.SECONDS)
            val deadline = System.currentTimeMillis() + 15_000
            while ("soltemex-42-done" !in out.text && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertTrue("soltemex-42-done" in out.text, "terminal output: ${out.text.takeLast(500)}")
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS)
            // The terminal id matches the tid=t1 from the connect URL.
            ServiceRegistry.terminalManager.close(sessionId, "t1")
        } finally {
            server.stop(100, 1000)
        }
    }

    @Test
    fun `the history's context keeps the newest output when the lines are longer than the limit`() {
        val history = TerminalHistory(maxContextChars = 12)
        history.append("first line\nlast line")
        // The input is 20 characters long; with a limit of 12, only the last 12 survive, which
        // cuts into the tail of the first line.
        assertEquals("ne\nlast line", history.recentLines())
    }
}
