/*
 * Serves an interactive terminal over a WebSocket. Each connection checks a JWT from the query
 * string, checks that the user owns the session, picks a working directory and opens or reattaches
 * a PTY. Two loops then run at once. A launched coroutine drains an unbounded channel of output
 * and exit messages to the client, while the main loop reads client frames and writes them to the
 * PTY. The PTY callbacks only call trySend on that channel. A disconnect detaches this client, and
 * only an explicit "close" message asks the terminal manager to close the terminal.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import io.soltemex.sandbox.SwissKnifeContextRegistry
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.LocalFileTools
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Terminal Routes
 *
 * Interactive terminal via WebSocket with PTY
 * URL binding: /sessions/{id}/terminal
 *
 * Protocol:
 *   Client → Server: {"type":"input", "data":"ls\n"}
 *                     {"type":"resize", "cols":120, "rows":30}
 *                     {"type":"close"}
 *                     Raw text frames also accepted
 *   Server → Client: {"type":"output", "data":"..."}
 *                     {"type":"exit", "exitCode":0}
 *                     {"type":"error", "message":"..."}
 */
object TerminalRoutes {
    /**
     * Delegates to the Route extension so callers can register these routes through the object.
     */
    fun registerRoutes(route: Route) = route.terminalRoutes()
}

fun Route.terminalRoutes() {
    // WebSocket route: /sessions/{id}/terminal
    route("/sessions/{id}") {
        webSocket("/terminal") {
            // 1. Authenticate: JWT token from query parameter
            val token = call.request.queryParameters["token"] ?: ""
            // A missing token becomes an empty string, which authenticate rejects as blank.
            val principal = authenticate(token)
            if (principal == null) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
                return@webSocket
            }

            // 2. Validate session ownership
            val sessionId = call.parameters["id"]!!
            // Several terminals can share one session. Clients that omit tid all attach to the
            // same "main" terminal.
            val terminalId = call.request.queryParameters["tid"] ?: "main"
            // ensureSession runs on every connection before the ownership check, including
            // connections that then fail it.
            ServiceRegistry.instance.sessionOwners().ensureSession(sessionId)
            if (!ServiceRegistry.instance.sessionOwners().isOwner(principal.userId, sessionId)) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Not session owner"))
                return@webSocket
            }

            // 3. Resolve working directory
            // Priority 1: SwissKnifeContext working directory
            // Priority 2: User Home
            // Priority 3: Auto-create User Home if none exists
            val context = SwissKnifeContextRegistry.get(sessionId)
            // The context's directory wins. Otherwise an existing user home is used, and only if
            // none exists is one created for this session.
            val cwd = context?.workingDir ?: run {
                val userHome = ServiceRegistry.instance.sandboxManager().getUserHome(principal.userId)
                    ?: ServiceRegistry.instance.sandboxManager().getOrCreateUserHome(principal.userId, sessionId)
                userHome.path
            }

            // 4. Open or reattach terminal
            val pty = try {
                // Non-numeric cols or rows become null through toIntOrNull. Env keys lose their
                // "env:" prefix, so "env:PATH" is passed as "PATH".
                ServiceRegistry.instance.terminalManager().getOrCreate(
                    sessionId = sessionId,
                    terminalId = terminalId,
                    workingDir = cwd,
                    cols = call.request.queryParameters["cols"]?.toIntOrNull(),
                    rows = call.request.queryParameters["rows"]?.toIntOrNull(),
                    commandEnv = LocalFileTools.commandEnv(sessionId, principal.userId).mapKeys { it.key.removePrefix("env:") }
                )
            } catch (e: Exception) {
                // The cause is sent as a JSON error frame before the close, because the close
                // reason carries only a generic text.
                send(Frame.Text(Json.encodeToString(TerminalMessage.serializer(), TerminalMessage(
                    type = "error",
                    message = "Failed to create terminal: ${e.message}"
                ))))
                close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "Terminal creation failed"))
                return@webSocket
            }

            println("[TERMINAL-WS] Connected: session=$sessionId, terminal=$terminalId, user=${principal.userId}")

            // 4. On reattach: replay buffer snapshot, then start streaming output
            if (pty.attachedBefore) {
                // On reattach, the recent history from recentRaw(100) is sent first so the client
                // can redraw. Blank history is not sent.
                val snapshot = pty.history.recentRaw(100)
                if (snapshot.isNotBlank()) {
                    send(Frame.Text(Json.encodeToString(TerminalMessage.serializer(), TerminalMessage(
                        type = "output",
                        data = snapshot
                    ))))
                }
            }

            // 5. Start receiving output from PTY and sending to WebSocket
            // Diagnostic: immediate attach log
            println("[TERMINAL-WS] attach: session=$sessionId, terminal=$terminalId, reattach=${pty.attachedBefore}, alive=${pty.isAlive()}")

            // With an unlimited buffer, trySend from the PTY callbacks never fails for lack of
            // space; it fails only after the channel is closed.
            val outputChannel = Channel<TerminalMessage>(Channel.UNLIMITED)

            // The callback is held in a val so that detach receives the same reference that attach
            // registered.
            val outputCallback: (String) -> Unit = { text ->
                outputChannel.trySend(TerminalMessage(
                    type = "output",
                    data = text
                ))
            }

            // The second lambda runs when the process exits and queues an exit message whose code
            // field is 0.
            pty.attach(outputCallback) {
                outputChannel.trySend(TerminalMessage(
                    type = "exit",
                    code = 0
                ))
            }

            // Send output to WebSocket client concurrently
            val senderJob = launch {
                // Failures from send are swallowed, so a broken socket just ends this job.
                try {
                    for (msg in outputChannel) {
                        send(Frame.Text(Json.encodeToString(TerminalMessage.serializer(), msg)))
                    }
                } catch (e: Exception) {
                    // Channel closed or WebSocket disconnected
                }
            }

            // 6. Receive input from WebSocket client and forward to PTY
            try {
                // The loop ends when the client closes the socket or the connection drops.
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Text -> {
                            val rawText = frame.readText()
                            try {
                                // Try JSON-structured message first
                                val msg = Json.decodeFromString(TerminalMessage.serializer(), rawText)
                                // Text that parses as a TerminalMessage but has any other type is
                                // ignored. Text that fails to parse falls through to the raw write
                                // below.
                                when (msg.type) {
                                    "resize" -> {
                                        // Missing sizes default to 120x30. Sizes under 20 columns
                                        // or 5 rows are dropped, so 10 cols by 40 rows never
                                        // reaches the PTY.
                                        val c = msg.cols ?: 120
                                        val r = msg.rows ?: 30
                                        if (c >= 20 && r >= 5) pty.resize(c, r)
                                    }
                                    "close" -> {
                                        // This asks the manager to close the terminal, but the
                                        // receive loop keeps running until the client disconnects.
                                        ServiceRegistry.instance.terminalManager().close(sessionId, terminalId)
                                    }
                                    "input" -> {
                                        // An input message without data writes nothing.
                                        msg.data?.let { pty.write(it) }
                                    }
                                }
                            } catch (_: Exception) {
                                // Raw text input (no \n appended)
                                pty.write(rawText)
                            }
                        }
                        is Frame.Binary -> {
                            // Binary input → send bytes directly to PTY
                            pty.write(frame.readBytes())
                        }
                        else -> { /* Ping/Pong handled by Ktor */ }
                    }
                }
            } catch (e: Exception) {
                // Client disconnected
            } finally {
                // Detaching first stops new callbacks. Closing the channel then ends the sender's
                // for loop, and cancel stops it if it is suspended in send.
                pty.detach(outputCallback)
                outputChannel.close()
                senderJob.cancel()
                println("[TERMINAL-WS] Disconnected: session=$sessionId, terminal=$terminalId")
            }
        }
    }
}

/**
 * Authenticate WebSocket connection via JWT token (query parameter).
 * Builds a UserPrincipal from the token claims.
 */
private fun authenticate(token: String): UserPrincipal? {
    // A blank token is rejected before any verifier is built.
    if (token.isBlank()) return null
    return try {
        // Verify JWT token
        val verifier = JwtConfig.verifier()
        // verify throws on a bad signature or failed claim checks, and the catch below turns that
        // into null.
        val decoded = verifier.verify(token)
        // A token without a string userId claim is rejected.
        val userId = decoded.getClaim("userId").asString() ?: return null
        // A token without a roles claim gets the single role "user".
        val roles = decoded.getClaim("roles").asList(String::class.java) ?: listOf("user")
        UserPrincipal(userId, roles)
    } catch (e: Exception) {
        null
    }
}
