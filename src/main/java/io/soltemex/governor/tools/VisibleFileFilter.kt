/*
 * Rejects any path with a dot-prefixed segment after a slash, or a node_modules segment.
 */
package io.soltemex.governor.tools

import java.io.File

/** 숨김 경로/node_modules 제외 */
internal object VisibleFileFilter {
    fun isVisibleSourcePath(file: File): Boolean = !file.path.contains("/.") && !file.path.contains("/node_modules/")
}
