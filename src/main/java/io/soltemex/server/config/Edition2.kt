/*
 * Holds the process-wide edition and drives the startup steps that depend on it. initEarly may set
 * SAAS from the environment before any key is available. initialize then replaces the edition with
 * what the key resolves to, syncs PlatformUtil and, when a key exists, wires the account and
 * search-relay services. Until one of them sets a value, getEdition() reports DESKTOP.
 */
package io.soltemex.server.config

import io.soltemex.platform.crypto.CryptoKey
import io.soltemex.server.service.AccountService
import io.soltemex.server.service.AiaWebService
import io.soltemex.util.PlatformUtil
import io.soltemex.util.PythonPackageRegistry

/**
 * soltemex Edition 정의
 */
enum class Edition2 {
    SAAS,

    STANDARD_SAAS,

    PRO_SAAS,

    ENTERPRISE,

    DESKTOP;

    companion object {
        @Volatile
        private var currentEdition: Edition2? = null

        fun getEdition(): Edition2 = currentEdition ?: DESKTOP

        /**
         * Early initialization for PlatformUtil.
         * Defaults to SAAS unless SOLTEMEX_DESKTOP=true.
         */
        fun initEarly() {
            // Returns early once any edition is set. When SOLTEMEX_DESKTOP is "true" it sets
            // nothing, which leaves getEdition() at its DESKTOP fallback.
            if (currentEdition != null) return  // already initialized

            val envEdition = System.getenv("SOLTEMEX_DESKTOP")?.lowercase()
            if (envEdition != "true") {
                currentEdition = SAAS
                PlatformUtil.setDesktop(false)
                println("[EDITION] Early init: SAAS (SOLTEMEX_DESKTOP not set)")
            }
        }

        fun initialize(cryptoKey: CryptoKey?) {
            // Assigned unconditionally, so a SAAS chosen by initEarly is replaced by the key's
            // result.
            currentEdition = resolveEdition(cryptoKey)
            PlatformUtil.setDesktop(currentEdition == DESKTOP)
            println("[EDITION] Initialized: $currentEdition")

            if (cryptoKey != null) {
                ServerInfo.record(cryptoKey)

                if (currentEdition == DESKTOP) {
                    AccountService.restorePolicy(cryptoKey)
                    AccountService.startPlanSync(cryptoKey)
                    AiaWebService.registerHooks(cryptoKey)
                } else {
                    // not yet linked: fall back to the link token from the environment
                    if (!AccountService.isLinked(cryptoKey)) {
                        // Linking is tried only when the key is unlinked and the token is
                        // non-blank; the log below re-reads isLinked to show the outcome.
                        val linkToken = System.getenv("SOLTEMEX_SEARCH_RELAY_LINK_TOKEN")
                        if (!linkToken.isNullOrBlank()) AccountService.linkEngine(cryptoKey, linkToken)
                    }
                    AiaWebService.registerHooks(cryptoKey)
                    println("[EDITION] search relay on (linked=${AccountService.isLinked(cryptoKey)})")
                }
            }

            // Runs on every path, including a null key.
            PythonPackageRegistry.initAsync()
        }

        /**
         * Resolve edition from the crypto key.
         *
         * A null key resolves to DESKTOP; otherwise the key decides between
         * DESKTOP and SAAS.
         */
        private fun resolveEdition(cryptoKey: CryptoKey?): Edition2 {
            cryptoKey ?: return DESKTOP
            return if (cryptoKey.isDesktop()) DESKTOP else SAAS
        }
    }
}
