package io.soltemex.server.config

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.application.log
import io.ktor.server.plugins.callloging.CallLogging
import io.ktor.server.routing.routing
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.soltemex.server.config.Routing")

/**
 * Routing Configuration
 *
 * - Installs call logging
 * - Dist directory discovery: JAR-adjacent > cwd > none
 * - Registers the routes, given the dist directory (or null)
 */
fun Application.configureRouting() {
    install(CallLogging, callLoggingConfig)

    val distDir = findDistDirectory()
    if (distDir != null) {
        log.info("[SPA] Serving frontend from: {}", distDir.absolutePath)
    }

    // A null dist directory is passed through as is.
    routing(spaRoutes(distDir))
}

/**
 * Locate the dist/ folder.
 * Search order: JAR's parent directory → cwd → null.
 */
private fun findDistDirectory(): java.io.File? {
    try {
        // The location is a jar file when packaged, or a classes directory when run unpacked.
        val jarPath = Edition::class.java.protectionDomain?.codeSource?.location
            ?.toURI()?.let { java.io.File(it) }
        if (jarPath != null) {
            val jarDir = if (jarPath.isFile) jarPath.parentFile else jarPath
            val candidate = java.io.File(jarDir, "dist")
            if (candidate.isDirectory) return candidate
        }
    } catch (_: Exception) { /* fall through */ }

    // Resolved against the working directory, so this depends on where the server was launched.
    val cwdDist = java.io.File("dist")
    if (cwdDist.isDirectory) return cwdDist

    return null
}
