/*
 * Matches the extension "kt" exactly, without checking that the path is a regular file.
 */
package io.soltemex.governor.tools

import java.io.File

/** .kt 확장자만 선택 */
internal object KotlinFileSelector {
    fun isKotlinFile(file: File): Boolean = file.extension == "kt"
}
