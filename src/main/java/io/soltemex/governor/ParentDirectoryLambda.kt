/*
 * Turns a regex match's text into the parent directory of that path.
 */
package io.soltemex.governor

import java.io.File
import kotlin.text.MatchResult

/**
 * Yields null when the matched text has no parent, e.g. "notes.txt".
 */
internal val parentDirectory = { result: MatchResult ->
    File(result.value).parentFile
}
