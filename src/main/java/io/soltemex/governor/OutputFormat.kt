/*
 * Serializable choice of rendered output: a document or a presentation.
 */
package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * Output format
 */
@Serializable
enum class OutputFormat {
    DOCUMENT,
    PRESENTATION
}
