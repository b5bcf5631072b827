package io.soltemex.governor

import kotlinx.serialization.json.JsonBuilder

/** Node patch node JSON builder settings (pretty print) */
internal val NodePatchNodeJson: JsonBuilder.() -> Unit = { prettyPrint = true }
