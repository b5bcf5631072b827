/*
 * Serves HTTP routes that read, save, delete and probe the Codex CLI bridge settings kept in
 * ServiceRegistry.metaStore. The handlers keep no state of their own, and each call reads the
 * store afresh. The test route sets the stored active flag to true only when the configured binary
 * exits with status 0, while PUT can also set the flag from the request. Saved settings reach
 * clients through toResponse.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.platform.model.CodexConfig
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.ModelCatalogService
import io.soltemex.server.service.ProviderRegistry
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * GET/PUT/DELETE /system/codex — the Codex CLI bridge settings (binary, working directory, model);
 * GET /system/codex/health — whether one is registered and active; GET /system/codex/models — the
 * models to offer; POST /system/codex/test — runs `<binary> --version` and marks the bridge active
 * when it answers.
 */
fun Route.codexConfigRoutes() {
    route("/system/codex") {
        get {
            val saved = ServiceRegistry.metaStore.getCodexConfig()
            // With nothing stored, this answers with an inactive CodexConfig whose updatedAt is 0
            // rather than an error, so clients always get the same shape.
            call.respond((saved ?: CodexConfig(active = false, updatedAt = 0)).toResponse())
        }

        put {
            val req = call.receive<CodexConfigRequest>()
            val previous = ServiceRegistry.metaStore.getCodexConfig()
            // Fields absent from the request keep their stored values. workingDirectory falls back
            // to the saved one, then to the JVM's user.home, and active falls back to the saved
            // flag, then false. lastSeen is never taken from the request and is carried over from
            // the previous record.
            ServiceRegistry.metaStore.upsertCodexConfig(
                CodexConfig(
                    binaryPath = req.binaryPath,
                    workingDirectory = req.workingDirectory ?: previous?.workingDirectory ?: System.getProperty("user.home"),
                    defaultModel = req.defaultModel,
                    active = req.active ?: previous?.active ?: false,
                    lastSeen = previous?.lastSeen ?: 0,
                )
            )
            // Re-reads the store so the response shows the persisted record rather than echoing
            // the request.
            call.respond(ServiceRegistry.metaStore.getCodexConfig()!!.toResponse())
        }

        delete {
            ServiceRegistry.metaStore.deleteCodexConfig()
            // Answers with a health body that marks the bridge as unregistered and inactive, with
            // lastSeen at its default of 0.
            call.respond(HttpStatusCode.OK, CodexHealthResponse(registered = false, active = false))
        }

        get("/health") {
            val saved = ServiceRegistry.metaStore.getCodexConfig()
            call.respond(
                CodexHealthResponse(
                    registered = saved != null,
                    active = saved?.active ?: false,
                    lastSeen = saved?.lastSeen ?: 0,
                    defaultModel = saved?.defaultModel
                )
            )
        }

        get("/models") {
            val provider = ProviderRegistry.findProvider("CODEX")
            // Candidates are gathered in priority order: the saved default, provider models,
            // recommended models, catalog entries, the provider default, then
            // CodexConfig.DEFAULT_MODEL. A missing provider contributes nothing.
            val models = listOfNotNull(ServiceRegistry.metaStore.getCodexConfig()?.defaultModel) +
                provider?.models.orEmpty().map { it.id } + provider?.recommendedModels.orEmpty() +
                ModelCatalogService.getModelsByProvider("CODEX").map { it.id } +
                listOfNotNull(provider?.defaultModel, CodexConfig.DEFAULT_MODEL)
            // distinct keeps the first occurrence of each name, so a saved default "x" with
            // provider models [y, x] gives a list starting [x, y].
            call.respond(CodexModelsResponse(models.distinct()))
        }

        post("/test") {
            // Without saved settings, the probe runs the plain name codex, which the operating
            // system resolves through PATH.
            val binary = ServiceRegistry.metaStore.getCodexConfig()?.binaryPath ?: "codex"
            // Starting the process and waiting for it block a thread, so this work runs on the IO
            // dispatcher.
            val result = withContext(Dispatchers.IO) {
                try {
                    // Stderr is merged into stdout so a single reader also captures the error
                    // text.
                    val p = ProcessBuilder(binary, "--version").redirectErrorStream(true).start()
                    // Closing stdin gives the child end-of-file if it tries to read input.
                    p.outputStream.close()
                    // Output is drained on another thread while waitFor runs, so a full pipe
                    // buffer cannot stall the child.
                    val output = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText().trim() }
                    // The reader is joined only in the branches that report output, so the timeout
                    // branch never waits on it.
                    val out by lazy { output.join() }
                    if (!p.waitFor(15, TimeUnit.SECONDS)) {
                        // A child still running after 15 seconds is killed and reported as a
                        // failure.
                        p.destroyForcibly()
                        CodexTestResponse(false, "$binary --version did not finish within 15s")
                    } else if (p.exitValue() != 0) {
                        // The error message includes at most the first 300 characters of output.
                        CodexTestResponse(false, "$binary --version exited ${p.exitValue()}: ${out.take(300)}")
                    } else {
                        // The third argument carries the first line of the output.
                        CodexTestResponse(true, "Codex CLI answered", out.lines().firstOrNull())
                    }
                } catch (e: Exception) {
                    // A start failure, such as a binary that does not exist, becomes a failed
                    // result here rather than an HTTP error.
                    CodexTestResponse(false, "Codex CLI could not be started ($binary): ${e.message}")
                }
            }
            // Only a successful probe touches the stored flag, so a failed one leaves active as it
            // was.
            if (result.success) ServiceRegistry.metaStore.updateCodexActiveState(true)
            call.respond(result)
        }
    }
}

/**
 * Copies a stored config field-for-field into the wire type.
 */
private fun CodexConfig.toResponse(): CodexConfigResponse {
    return CodexConfigResponse(
        binaryPath = binaryPath,
        workingDirectory = workingDirectory,
        defaultModel = defaultModel,
        active = active,
        lastSeen = lastSeen,
        updatedAt = updatedAt
    )
}
