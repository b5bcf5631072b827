package io.soltemex.server.routes

import kotlinx.serialization.json.Json

object ChatResumeJobs {

    /**
     * Shared encoder for SSE payloads, built with the SSE configuration below.
     */
    val json = Json(builderAction = SseJsonConfigurer)

}
