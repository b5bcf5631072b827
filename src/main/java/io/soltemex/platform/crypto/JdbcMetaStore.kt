package io.soltemex.platform.crypto

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.platform.model.BridgeConfig
import io.soltemex.platform.model.CodexConfig
import io.soltemex.platform.model.DbConfig
import io.soltemex.platform.model.OAuthAppConfig
import kotlinx.serialization.json.Json
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID

// ============================================================
// JdbcMetaStore — 부트스트랩 메타데이터 영속 저장소
// ============================================================
//
// soltemex_meta 테이블: encryption_key, db_config_enc 등
//
// 사용 패턴:
//   metaStore = JdbcMetaStore(dbConnectionProvider)
//   metaStore.getOrCreateEncryptionKey()
//   → soltemex_meta 테이블이 없으면 자동 생성
//   → 최초 호출 시 256-bit key 자동 생성 및 저장
//   → 이후 호출 시 저장된 key 반환
//
// H2 환경에서도 soltemex_meta 테이블을 생성한다.
//
// ============================================================

class JdbcMetaStore(private val db: DbConnectionProvider) {

    /**
     * The table is created as soon as the store is built. A reachable database is therefore needed
     * at construction. IF NOT EXISTS makes building the store again harmless.
     */
    init {
        createTable()
    }

    private fun createTable() {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS soltemex_meta (
                        meta_key   VARCHAR(64)  PRIMARY KEY,
                        meta_value TEXT         NOT NULL,
                        created_at BIGINT       NOT NULL
                    )
                """)
            }
        } finally {
            // Released in finally so the connection goes back to the provider even when the DDL
            // throws.
            db.releaseConnection(conn)
        }
    }

    /**
     * encryption_key를 가져온다.
     * 없으면 자동 생성하여 soltemex_meta에 저장한 뒤 반환한다.
     */
    fun getOrCreateEncryptionKey(): String {
        val existing = getMeta("encryption_key")
        if (existing != null) return existing

        // 자동 생성: 256-bit → Base64 인코딩
        val keyBytes = ByteArray(32)
        // 32 random bytes give a 256-bit key. Base64 turns them into a 44-character string (11
        // groups of 4, with one '=' pad), and that string is what gets stored and returned.
        SecureRandom().nextBytes(keyBytes)
        val keyBase64 = Base64.getEncoder().encodeToString(keyBytes)

        // meta_key is the primary key, so this INSERT fails if another caller stored a key after
        // the getMeta above. The refetch then returns that stored key, so both callers end up with
        // the same one.
        try {
            insertMeta("encryption_key", keyBase64)
            println("[META-STORE] encryption_key auto-generated and stored (first boot)")
        } catch (_: Exception) {
            // INSERT 실패 시 (예: 이미 다른 쪽에서 저장됨)
            // 다시 읽어서 그 값을 사용
            val refetch = getMeta("encryption_key")
            if (refetch != null) return refetch
            // Reached only when the INSERT failed and no row exists either. In that case,
            // returning the freshly made key would hand out one that was never saved.
            throw IllegalStateException("MetaStore: failed to get/create encryption_key")
        }
        // The new key is returned only after the INSERT succeeded, so the caller never holds a key
        // that isn't stored.
        return keyBase64
    }

    private fun getMeta(key: String): String? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT meta_value FROM soltemex_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, key)
                ps.executeQuery().use { rs ->
                    return if (rs.next()) rs.getString("meta_value") else null
                }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    private fun insertMeta(key: String, value: String) {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO soltemex_meta (meta_key, meta_value, created_at) VALUES (?, ?, ?)"
            ).use { ps ->
                ps.setString(1, key)
                ps.setString(2, value)
                ps.setLong(3, System.currentTimeMillis())
                ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    private fun upsertMeta(key: String, value: String) {
        val conn = db.getConnection(null)
        try {
            // 트랜잭션으로 DELETE+INSERT 원자성 확보
            conn.autoCommit = false
            try {
                conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { ps ->
                    ps.setString(1, key)
                    ps.executeUpdate()
                }
                conn.prepareStatement(
                    "INSERT INTO soltemex_meta (meta_key, meta_value, created_at) VALUES (?, ?, ?)"
                ).use { ps ->
                    ps.setString(1, key)
                    ps.setString(2, value)
                    // An upsert rewrites created_at as well, so for upserted keys it holds the
                    // time of the last write, in epoch milliseconds.
                    ps.setLong(3, System.currentTimeMillis())
                    ps.executeUpdate()
                }
                conn.commit()
            } catch (e: Exception) {
                // Rolling back restores the deleted row, so a failed INSERT leaves the previous
                // value in place instead of removing it.
                conn.rollback()
                throw e
            } finally {
                // Auto-commit is turned back on before the connection goes back to the provider.
                // Later callers then get it in its default mode whether the commit succeeded or
                // not.
                conn.autoCommit = true
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ============================================================
    // DbConfig persistence (encrypted in soltemex_meta)
    // ============================================================

    /**
     * 저장된 DB 설정을 가져온다.
     * 암호화되어 저장되어 있으며, encryption_key로 복호화한다.
     * 없거나 복호화/파싱 실패 시 null.
     */
    fun getDbConfig(): DbConfig? {
        // null covers both "never saved" and "unreadable". Callers cannot tell the two apart.
        val encrypted = getMeta("db_config_enc") ?: return null
        return try {
            val json = AesEncryption.decrypt(encrypted)
            Json.decodeFromString(DbConfig.serializer(), json)
        } catch (e: Exception) {
            println("[META-STORE] db_config decrypt/parse failed: ${e.message} — H2 fallback")
            null
        }
    }

    /**
     * DB 설정을 암호화하여 저장한다.
     * 기존 설정이 있으면 덮어쓴다.
     */
    fun upsertDbConfig(config: DbConfig) {
        // The whole config is re-serialized and replaces any earlier row for this key. No fields
        // are merged.
        val json = Json.encodeToString(DbConfig.serializer(), config)
        val encrypted = AesEncryption.encrypt(json)
        upsertMeta("db_config_enc", encrypted)
        println("[META-STORE] db_config saved (type=${config.type})")
    }

    /**
     * DB 설정을 삭제한다.
     */
    fun deleteDbConfig() {
        val conn = db.getConnection(null)
        try {
            // Deleting a key that isn't there affects zero rows and still logs the deletion.
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, "db_config_enc")
                ps.executeUpdate()
            }
            println("[META-STORE] db_config deleted — H2 fallback")
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ============================================================
    // Bridge Config — Bridge 연결 설정 (암호화 저장)
    // ============================================================

    fun getBridgeConfig(): BridgeConfig? {
        val encrypted = getMeta("bridge_config_enc") ?: return null
        return try {
            val json = AesEncryption.decrypt(encrypted)
            Json.decodeFromString(BridgeConfig.serializer(), json)
        } catch (e: Exception) {
            println("[META-STORE] bridge_config decrypt/parse failed: ${e.message}")
            null
        }
    }

    fun upsertBridgeConfig(config: BridgeConfig) {
        val json = Json.encodeToString(BridgeConfig.serializer(), config)
        val encrypted = AesEncryption.encrypt(json)
        upsertMeta("bridge_config_enc", encrypted)
        println("[META-STORE] bridge_config saved (url=${config.url}, useV2=${config.useV2})")
    }

    fun deleteBridgeConfig() {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, "bridge_config_enc")
                ps.executeUpdate()
            }
            println("[META-STORE] bridge_config deleted")
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Bridge active 상태를 업데이트한다. config가 없으면 no-op.
     */
    fun updateBridgeActiveState(active: Boolean) {
        // Setting active to false keeps the old lastSeen. lastSeen therefore records the last time
        // the bridge was marked active.
        val current = getBridgeConfig() ?: return
        upsertBridgeConfig(current.copy(
            active = active,
            lastSeen = if (active) System.currentTimeMillis() else current.lastSeen
        ))
    }

    // ============================================================
    // Codex Config — Codex CLI 연결 설정 (암호화 저장)
    // ============================================================

    fun getCodexConfig(): CodexConfig? {
        val encrypted = getMeta("codex_config_enc") ?: return null
        return try {
            val json = AesEncryption.decrypt(encrypted)
            Json.decodeFromString(CodexConfig.serializer(), json)
        } catch (e: Exception) {
            println("[META-STORE] codex_config decrypt/parse failed: ${e.message}")
            null
        }
    }

    fun upsertCodexConfig(config: CodexConfig) {
        val json = Json.encodeToString(CodexConfig.serializer(), config)
        val encrypted = AesEncryption.encrypt(json)
        upsertMeta("codex_config_enc", encrypted)
        println("[META-STORE] codex_config saved (binary=${config.binaryPath}, model=${config.defaultModel})")
    }

    fun deleteCodexConfig() {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, "codex_config_enc")
                ps.executeUpdate()
            }
            println("[META-STORE] codex_config deleted")
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Codex active 상태를 업데이트한다. config가 없으면 no-op.
     */
    fun updateCodexActiveState(active: Boolean) {
        // If the stored config is missing or fails to decrypt or parse, nothing is written.
        val current = getCodexConfig() ?: return
        upsertCodexConfig(current.copy(
            active = active,
            lastSeen = if (active) System.currentTimeMillis() else current.lastSeen
        ))
    }

    // ============================================================
    // OAuth App Config — provider 앱 자격증명
    // ============================================================

    private fun oauthMetaKey(provider: String): String =
        "oauth_app_${provider.lowercase()}"

    fun getOAuthAppConfig(provider: String): OAuthAppConfig? {
        // 1. 내장 앱 설정 — DB 불필요
        OAuthAppConfig.builtinFor(provider)?.let { return it }

        // 2. DB fallback
        val encrypted = getMeta(oauthMetaKey(provider)) ?: return null
        return try {
            val json = AesEncryption.decrypt(encrypted)
            Json.decodeFromString(OAuthAppConfig.serializer(), json)
        } catch (e: Exception) {
            // The log shows provider as passed, but the row key is lowercased, so "GitHub" and
            // "github" read the same row.
            println("[META-STORE] oauth_app_${provider} decrypt/parse failed: ${e.message}")
            null
        }
    }

    fun upsertOAuthAppConfig(provider: String, config: OAuthAppConfig) {
        val json = Json.encodeToString(OAuthAppConfig.serializer(), config)
        val encrypted = AesEncryption.encrypt(json)
        upsertMeta(oauthMetaKey(provider), encrypted)
        println("[META-STORE] oauth_app_${provider} saved")
    }

    fun deleteOAuthAppConfig(provider: String) {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, oauthMetaKey(provider))
                ps.executeUpdate()
            }
            println("[META-STORE] oauth_app_${provider} deleted")
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ============================================================
    // Frontend Base URL (암호화 저장)
    // ============================================================

    /**
     * 저장된 프론트엔드 base URL을 반환한다.
     * 복호화 실패 시 null 반환.
     */
    fun getFrontendBaseUrl(): String? {
        val encrypted = getMeta("frontend_base_url") ?: return null
        return try {
            // This value is plain text after decryption, with no JSON step, unlike the config
            // entries.
            AesEncryption.decrypt(encrypted)
        } catch (e: Exception) {
            println("[META-STORE] frontend_base_url decrypt failed: ${e.message}")
            null
        }
    }

    /**
     * 프론트엔드 base URL을 암호화하여 저장한다.
     */
    fun upsertFrontendBaseUrl(url: String) {
        val encrypted = AesEncryption.encrypt(url)
        upsertMeta("frontend_base_url", encrypted)
        println("[META-STORE] frontend_base_url saved")
    }

    /**
     * 프론트엔드 base URL을 삭제한다.
     */
    fun deleteFrontendBaseUrl() {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, "frontend_base_url")
                ps.executeUpdate()
            }
            println("[META-STORE] frontend_base_url deleted")
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ============================================================
    // License Key — 라이선스 키 (암호화 저장)
    // ============================================================

    /**
     * 저장된 라이선스 키를 반환한다.
     * 복호화 실패 시 null 반환.
     */
    fun getLicenseKey(): String? {
        val encrypted = getMeta("license_key") ?: return null
        return try {
            AesEncryption.decrypt(encrypted)
        } catch (e: Exception) {
            println("[META-STORE] license_key decrypt failed: ${e.message}")
            null
        }
    }

    /**
     * 라이선스 키를 암호화하여 저장한다.
     */
    fun upsertLicenseKey(key: String) {
        val encrypted = AesEncryption.encrypt(key)
        upsertMeta("license_key", encrypted)
        println("[META-STORE] license_key saved")
    }

    /**
     * 라이선스 키를 삭제한다.
     */
    fun deleteLicenseKey() {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, "license_key")
                ps.executeUpdate()
            }
            println("[META-STORE] license_key deleted")
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ============================================================
    // Plan Tier Cache — 로컬 구독 티어 캐시
    // ============================================================

    /**
     * 캐시된 구독 티어를 조회한다. 미설정 시 null.
     */
    fun getPlanTier(): String? = getMeta("plan_tier")

    /**
     * 캐시된 구독 만료일 조회. 미설정 시 null.
     */
    fun getPlanPeriodEnd(): String? = getMeta("plan_period_end")

    /**
     * 구독 티어 캐시를 갱신한다. periodEnd가 null이면 빈 문자열로 저장.
     */
    fun setPlanTier(tier: String, periodEnd: String?) {
        upsertMeta("plan_tier", tier)
        // A missing period end is stored as "", so getPlanPeriodEnd returns "" rather than null
        // after any setPlanTier call.
        upsertMeta("plan_period_end", periodEnd ?: "")
    }

    // ============================================================
    // Model Policy Cache — LLM 모델 정책 캐시
    // ============================================================

    /** 캐시된 LLM 모델 정책 JSON 반환 (없거나 비어 있으면 null). */
    fun getModelPolicy(): String? = getMeta("model_policy").takeIf { !it.isNullOrBlank() }

    /** LLM 모델 정책 JSON을 캐시에 저장. */
    fun setModelPolicy(json: String) {
        upsertMeta("model_policy", json)
    }

    // ============================================================
    // Account Refresh Token (AES 암호화)
    // ============================================================

    /**
     * 저장된 account refresh token을 복호화하여 반환한다.
     * 없거나 비어 있거나 복호화 실패 시 null.
     * 저장 시에는 암호화하며, null이면 빈 문자열로 저장한다.
     */
    fun getAccountRefreshToken(): String? {
        // A blank value counts as absent because setAccountRefreshToken(null) stores "" instead of
        // deleting the row.
        val enc = getMeta("account_refresh_token").takeIf { !it.isNullOrBlank() } ?: return null
        return try { AesEncryption.decrypt(enc) } catch (e: Exception) {
            println("[META-STORE] account_refresh_token decrypt failed: ${e.message}")
            null
        }
    }

    fun setAccountRefreshToken(token: String?) {
        // Clearing keeps the row with an empty value. Only a non-null token is encrypted.
        upsertMeta("account_refresh_token", if (token != null) AesEncryption.encrypt(token) else "")
    }

    // ============================================================
    // Desktop Preferences — 데스크톱 UI 상태 저장
    // ============================================================

    /**
     * Desktop 전용 key-value 설정 조회/저장.
     * @param key 설정 키 ("desktop_" 접두어로 저장)
     * @param value 설정 값 (null이면 빈 문자열로 저장, 조회 시 null)
     */
    fun getDesktopValue(key: String): String? =
        getMeta("desktop_$key").takeIf { !it.isNullOrBlank() }

    fun setDesktopValue(key: String, value: String?) {
        // null and "" both end up as "", and getDesktopValue reads blank as null. An intentionally
        // blank value therefore reads back as null.
        upsertMeta("desktop_$key", value ?: "")
    }

    // ============================================================
    // Telemetry ID — 설치 식별자 (UUID)
    // ============================================================

    /**
     * 설치별 고유 익명 ID를 반환한다.
     * 첫 호출 시 UUID 자동 생성하여 soltemex_meta에 저장.
     * 이후 호출 시 동일한 값 반환.
     */
    fun getOrCreateTelemetryId(): String {
        val existing = getMeta("telemetry_id")
        if (existing != null) return existing

        val newId = UUID.randomUUID().toString()
        // Once stored, later calls return this same ID from getMeta above.
        upsertMeta("telemetry_id", newId)
        return newId
    }

    // ============================================================
    // Device ID — 기기 식별자
    // ============================================================

    /**
     * 저장된 장치 고유 식별자를 반환한다. 미설정 시 null.
     */
    fun getDeviceId(): String? = getMeta("device_id")

    /**
     * 장치 고유 식별자를 저장한다.
     */
    fun upsertDeviceId(deviceId: String) {
        upsertMeta("device_id", deviceId)
    }

    // ============================================================
    // EULA / Terms Acceptance
    // ============================================================

    fun isEulaAccepted(version: String = "1.0"): Boolean {
        // Each version has its own row: "1.0" maps to "eula_accepted_v1_0". Accepting "1.0" does
        // not count for "1.1".
        return getMeta("eula_accepted_v${version.replace(".", "_")}") != null
    }

    fun acceptEula(version: String = "1.0") {
        val key = "eula_accepted_v${version.replace(".", "_")}"
        // Only the first acceptance is recorded. Its stored value is that moment in epoch
        // milliseconds as text, and accepting again never overwrites it.
        if (getMeta(key) == null) {
            insertMeta(key, System.currentTimeMillis().toString())
        }
    }

    // ============================================================
    // Desktop App Detection
    // ============================================================

    /**
     * 데스크톱 앱 환경 여부. 미설정 시 false.
     */
    fun isDesktopApp(): Boolean = getMeta("is_desktop") == "true"

    fun setDesktopApp(value: Boolean) {
        // The flag is stored as "true" or "false". isDesktopApp matches "true" exactly, so a
        // missing row reads as false.
        upsertMeta("is_desktop", value.toString())
        println("[META-STORE] is_desktop = $value")
    }

    /**
     * 현재 DB가 H2인지 확인한다.
     */
    fun isH2(): Boolean {
        val conn = db.getConnection(null)
        try {
            // This is a case-insensitive substring check on the JDBC product name, so any name
            // containing "h2" counts.
            return conn.metaData.databaseProductName.lowercase().contains("h2")
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ============================================================
    // B-side names (callers that know this store as CryptoKey)
    // ============================================================

    fun value(): String = getOrCreateEncryptionKey()
    fun getRefreshToken(): String? = getAccountRefreshToken()
    fun setRefreshToken(token: String?) = setAccountRefreshToken(token)
    fun loadModelPolicy(): String? = getModelPolicy()
    fun saveModelPolicy(json: String) = setModelPolicy(json)
    fun loadBridgeConfig(): BridgeConfig? = getBridgeConfig()
    fun bridgeConfig(): BridgeConfig? = getBridgeConfig()
    fun codexConfig(): CodexConfig? = getCodexConfig()
    fun updateBridgeActive(active: Boolean) = updateBridgeActiveState(active)
    fun readPlanTier(): String? = getPlanTier()
    fun readPlanExpiry(): String? = getPlanPeriodEnd()
    fun writePlan(tier: String, periodEnd: String?) = setPlanTier(tier, periodEnd)
    fun isDesktop(): Boolean = isDesktopApp()
    fun get(key: String): String? = getDesktopValue(key)
    fun put(key: String, value: String?) = setDesktopValue(key, value)
    fun frontendBaseUrl(): String? = getFrontendBaseUrl()
    fun instanceId(): String = getOrCreateTelemetryId()
}

/** The B-side name of [JdbcMetaStore]. */
typealias CryptoKey = JdbcMetaStore
