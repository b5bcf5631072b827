package io.soltemex.governor

import kotlinx.serialization.json.JsonBuilder

/** Explain node JSON builder settings (pretty print) */
internal val ExplainNodeJson: JsonBuilder.() -> Unit = { prettyPrint = true }
