package io.soltemex.governor

/**
 * Resolves the gradlew copy command dynamically from SOLTEMEX_HOME.
 *
 * The framework install root is determined by:
 *
 * 1. `SOLTEMEX_HOME` environment variable (highest precedence)
 * 2. `soltemex.home` JVM system property
 * 3. `GovernorPrompt::class.java.protectionDomain.codeSource.location` →
 *    substring before `/soltemex-backend/`
 * 4. `user.dir` JVM property (last resort)
 */
internal object GradlewCopyCommand : () -> String {
    override fun invoke(): String {
        val soltemexHome = System.getenv("SOLTEMEX_HOME")
            ?: System.getProperty("soltemex.home")
            ?: run {
                // A null protectionDomain, codeSource or location makes codePath null, falling
                // back to user.dir.
                val codePath = GovernorPrompt::class.java.protectionDomain
                    ?.codeSource?.location?.toURI()?.path
                // Without a /soltemex-backend/ segment, substringBefore returns the whole code path,
                // not user.dir.
                codePath?.substringBefore("/soltemex-backend/") ?: System.getProperty("user.dir")
            }
        return "mkdir -p gradle/wrapper && cp $soltemexHome/gradlew . && cp $soltemexHome/gradle/wrapper/* gradle/wrapper/ && chmod +x gradlew"
    }
}
