/*
 * Checks, by exact and case-sensitive name, whether a file is application.yml, application.yaml or
 * application.properties.
 */
package io.soltemex.governor.tools

import java.io.File

/** application 설정 파일 선택 */
internal object AppConfigFileSelector {
    fun isAppConfigFile(file: File): Boolean = file.name in listOf("application.yml", "application.properties", "application.yaml")
}
