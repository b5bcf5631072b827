package io.soltemex.server.config

import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.server.service.AccountSession
import io.soltemex.server.service.SearchRelayClient
import io.soltemex.util.PlatformUtil
import io.soltemex.util.PythonPackageRegistry

/**
 * SOLTEMEX Edition System
 *
 * The edition is resolved from `JdbcMetaStore.isDesktopApp()`:
 *   - DESKTOP : desktop app (or no metaStore available)
 *   - SAAS    : otherwise
 * Until initialized, the current edition defaults to DESKTOP.
 */
enum class Edition {
    /**
     * resolve and initializeEarly only ever assign SAAS or DESKTOP.
     */
    SAAS,
    STANDARD_SAAS,
    PRO_SAAS,
    ENTERPRISE,
    DESKTOP;

    companion object {
        /**
         * Volatile so a value written by initialize on one thread is seen by current() on others.
         */
        @Volatile
        private var cachedEdition: Edition? = null

        /**
         * Initialize edition and platform detection (at startup).
         *
         * Edition is resolved from `metaStore.isDesktopApp()`; a null metaStore yields DESKTOP.
         */
        fun initialize(metaStore: JdbcMetaStore?) {
            // Resolve first so the flag, plan restore and relay steps below all see the final
            // edition.
            cachedEdition = resolve(metaStore)
            // Align the platform engine-mode flag with the edition.
            PlatformUtil.desktop = (cachedEdition == Edition.DESKTOP)
            println("[EDITION] Initialized: $cachedEdition")
            if (metaStore != null) {
                // 플랜 티어를 부팅 시 1회 복원.
                PlanTier.load(metaStore)
                if (cachedEdition == Edition.DESKTOP) {
                    // Re-adopt the persisted model policy.
                    AccountSession.restoreModelPolicy(metaStore)
                    // Start syncing the account plan.
                    AccountSession.startPlanSync(metaStore)
                    // 검색 릴레이 설치.
                    SearchRelayClient.install(metaStore)
                } else {
                    // 미링크 상태일 때만 env 의 link token 으로 링크한 뒤 검색 릴레이 설치.
                    if (!AccountSession.isLinked(metaStore)) {
                        // A blank or unset token skips linking; the relay is still installed, and
                        // the log shows whether linking took effect.
                        System.getenv("SOLTEMEX_SEARCH_RELAY_LINK_TOKEN")?.takeIf { it.isNotBlank() }?.let {
                            AccountSession.link(metaStore, it)
                        }
                    }
                    SearchRelayClient.install(metaStore)
                    println("[EDITION] search relay on (linked=${AccountSession.isLinked(metaStore)})")
                }
            }

            // Start Python package registry async refresh
            PythonPackageRegistry.initAsync()
        }

        /** Get current edition (after initialization) */
        fun current(): Edition = cachedEdition ?: Edition.DESKTOP

        // B-side names (Edition2)
        fun getEdition(): Edition = current()
        @JvmName("resolveCurrentEdition") fun getCurrentEdition(): Edition = current()
        val currentEdition: Edition get() = current()
        fun initEarly() = initializeEarly()

        /**
         * Edition resolution: no metaStore → DESKTOP; otherwise DESKTOP if
         * `metaStore.isDesktopApp()`, else SAAS.
         */
        private fun resolve(metaStore: JdbcMetaStore?): Edition {
            if (metaStore == null) {
                return Edition.DESKTOP
            }
            return if (metaStore.isDesktopApp()) Edition.DESKTOP else Edition.SAAS
        }

        /** Early initialization for dev mode (before metaStore is available) */
        fun initializeEarly() {
            // Don't override if already initialized
            if (cachedEdition != null) return
            // Only an explicit SOLTEMEX_DESKTOP=true launch is left undecided here; otherwise SAAS.
            if (System.getenv("SOLTEMEX_DESKTOP")?.lowercase() != "true") {
                // initialize assigns unconditionally, so this early value is replaced once the
                // metaStore is available.
                cachedEdition = Edition.SAAS
                PlatformUtil.desktop = false
                println("[EDITION] Early init: SAAS (SOLTEMEX_DESKTOP not set)")
            }
        }
    }
}

/** The B-side name of [Edition] (Edition2.kt stays out of the build). */
typealias Edition2 = Edition

/**
 * Before any initialization this is true, since current() falls back to DESKTOP.
 */
fun isDesktop(): Boolean = Edition.current() == Edition.DESKTOP

/**
 * Every non-DESKTOP edition, including ENTERPRISE, counts as SaaS.
 */
fun isSaas(): Boolean = !isDesktop()

fun isEnterprise(): Boolean = Edition.current() == Edition.ENTERPRISE
