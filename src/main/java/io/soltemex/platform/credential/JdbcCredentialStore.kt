/*
 * Keeps service credentials in a JDBC table, storing each credential's key/value fields as a JSON
 * object encrypted with AesEncryption and decrypting them on read. Each public operation borrows a
 * connection with getConnection(null) and returns it in a finally block, so a statement that
 * throws still releases it. The constructor creates the table and indexes before any other call
 * can run. Lookups try scopes in the order USER, PROJECT, SYSTEM. Listings build CredentialSummary
 * values that expose only field names and a masked preview. The repository property offers the
 * same operations under CredentialRepository names.
 */
package io.soltemex.platform.credential

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.platform.crypto.AesEncryption
import java.sql.ResultSet
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * JDBC 기반 Credential Store
 *
 * AesEncryption으로 at-rest 암호화. B 쪽 호출부는 같은 저장소를 [repository] 로 본다.
 */
class JdbcCredentialStore(
    private val db: DbConnectionProvider
) : CredentialStore {

    /**
     * Runs during construction, so the table exists before save or any query can reach it.
     */
    init {
        createTable()
    }

    private fun createTable() {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS credentials (
                        credential_id   VARCHAR(64)   PRIMARY KEY,
                        scope           VARCHAR(16)   NOT NULL,
                        owner_user_id   BIGINT        NULL,
                        project_id      BIGINT        NULL,
                        service_type    VARCHAR(32)   NOT NULL,
                        service_name    VARCHAR(128)  NOT NULL,
                        credential_data TEXT          NOT NULL,
                        created_at      BIGINT        NOT NULL,
                        updated_at      BIGINT        NOT NULL
                    )
                """)

                // 인덱스 (존재하면 무시)
                try {
                    // This statement has no IF NOT EXISTS clause, so it fails once the index
                    // exists. Any exception here is swallowed, which lets the store be constructed
                    // again against an existing database.
                    stmt.execute("CREATE INDEX idx_cred_scope ON credentials(scope, owner_user_id, project_id)")
                } catch (_: Exception) {
                    // 이미 존재
                }
                try {
                    stmt.execute("CREATE INDEX idx_cred_service ON credentials(service_type, project_id)")
                } catch (_: Exception) {
                    // 이미 존재
                }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    // =========================================================================
    // CRUD
    // =========================================================================

    override fun save(
        credentialId: String,
        scope: CredentialScope,
        ownerUserId: Long?,
        projectId: Long?,
        serviceType: CredentialServiceType,
        serviceName: String,
        data: Map<String, String>
    ): CredentialRecord {
        // A blank id, whether empty or only whitespace, is replaced by "cred-" plus a random UUID.
        // Callers can pass "" to create a new credential, and the generated id comes back in the
        // returned record.
        val id = credentialId.ifBlank { "cred-${UUID.randomUUID()}" }
        // One timestamp fills both created_at and updated_at.
        val now = System.currentTimeMillis()

        // 데이터를 JSON으로 직렬화 → 암호화
        val jsonBlob = buildJsonObject {
            // Each map entry becomes a string property. For example, mapOf("token" to "abc")
            // serializes to {"token":"abc"}, and that text is what gets encrypted.
            data.forEach { (k, v) -> put(k, v) }
        }.toString()
        val encrypted = AesEncryption.encrypt(jsonBlob)

        val conn = db.getConnection(null)
        try {
            // 기존 삭제 후 삽입 (UPSERT)
            conn.prepareStatement("DELETE FROM credentials WHERE credential_id = ?").use { ps ->
                ps.setString(1, id)
                ps.executeUpdate()
            }

            conn.prepareStatement(
                """
                INSERT INTO credentials (credential_id, scope, owner_user_id, project_id, service_type, service_name, credential_data, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, scope.name)
                // Null ids are written as SQL NULL rather than 0. rowToSummary relies on this when
                // it uses wasNull to restore null.
                if (ownerUserId != null) ps.setLong(3, ownerUserId) else ps.setNull(3, java.sql.Types.BIGINT)
                if (projectId != null) ps.setLong(4, projectId) else ps.setNull(4, java.sql.Types.BIGINT)
                ps.setString(5, serviceType.name)
                ps.setString(6, serviceName)
                ps.setString(7, encrypted)
                ps.setLong(8, now)
                ps.setLong(9, now)
                ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }

        // The returned record carries the ciphertext, not the plain field values.
        return CredentialRecord(
            credentialId = id,
            scope = scope,
            ownerUserId = ownerUserId,
            projectId = projectId,
            serviceType = serviceType,
            serviceName = serviceName,
            credentialDataEnc = encrypted,
            createdAt = now,
            updatedAt = now
        )
    }

    override fun getDecrypted(credentialId: String): Map<String, String>? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT credential_data FROM credentials WHERE credential_id = ?").use { ps ->
                ps.setString(1, credentialId)
                val rs = ps.executeQuery()
                // An unknown id yields null. A decryption or JSON failure is not caught here and
                // propagates to the caller, unlike in rowToSummary.
                if (!rs.next()) return null

                val encrypted = rs.getString("credential_data")
                val json = AesEncryption.decrypt(encrypted)
                val obj = Json.parseToJsonElement(json).jsonObject
                // jsonPrimitive.content returns the raw string without JSON quotes. A value that
                // is not a primitive would make jsonPrimitive throw.
                return obj.mapValues { it.value.jsonPrimitive.content }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Reads the full row, and rowToSummary turns it into a summary.
     */
    override fun getSummary(credentialId: String): CredentialSummary? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT * FROM credentials WHERE credential_id = ?").use { ps ->
                ps.setString(1, credentialId)
                val rs = ps.executeQuery()
                if (!rs.next()) return null
                return rowToSummary(rs)
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun delete(credentialId: String): Boolean {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM credentials WHERE credential_id = ?").use { ps ->
                ps.setString(1, credentialId)
                // Returns true only if a row was actually removed, so an unknown id gives false.
                return ps.executeUpdate() > 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    // =========================================================================
    // 조회
    // =========================================================================

    override fun findByServiceType(
        serviceType: CredentialServiceType,
        userId: Long,
        projectId: Long?
    ): String? {
        val conn = db.getConnection(null)
        try {
            // Priority: USER > PROJECT > SYSTEM
            // 1. USER scope
            conn.prepareStatement(
                "SELECT credential_id FROM credentials WHERE service_type = ? AND scope = 'USER' AND owner_user_id = ? ORDER BY updated_at DESC"
            ).use { ps ->
                ps.setString(1, serviceType.name)
                ps.setLong(2, userId)
                val rs = ps.executeQuery()
                // Within one scope, ORDER BY updated_at DESC makes the most recently saved row
                // win. The first scope with any match returns immediately. Example: if user 5 has
                // no row for the type but project 7 has one, the call with userId 5 and projectId
                // 7 returns the project's id and never queries SYSTEM.
                if (rs.next()) return rs.getString("credential_id")
            }

            // 2. PROJECT scope
            if (projectId != null) {
                // With a null projectId the project tier is skipped, and the search goes straight
                // from USER to SYSTEM.
                conn.prepareStatement(
                    "SELECT credential_id FROM credentials WHERE service_type = ? AND scope = 'PROJECT' AND project_id = ? ORDER BY updated_at DESC"
                ).use { ps ->
                    ps.setString(1, serviceType.name)
                    ps.setLong(2, projectId)
                    val rs = ps.executeQuery()
                    if (rs.next()) return rs.getString("credential_id")
                }
            }

            // 3. SYSTEM scope
            conn.prepareStatement(
                "SELECT credential_id FROM credentials WHERE service_type = ? AND scope = 'SYSTEM' ORDER BY updated_at DESC"
            ).use { ps ->
                ps.setString(1, serviceType.name)
                val rs = ps.executeQuery()
                if (rs.next()) return rs.getString("credential_id")
            }

            // Reached only when no scope has a row for this service type.
            return null
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun list(userId: Long, projectId: Long?, isAdmin: Boolean): List<CredentialSummary> {
        val conn = db.getConnection(null)
        try {
            // Results are concatenated as SYSTEM rows, then PROJECT, then USER. Each group is
            // sorted by service_type and then service_name, and there is no sort across groups.
            val results = mutableListOf<CredentialSummary>()

            // SYSTEM: 전체
            conn.prepareStatement("SELECT * FROM credentials WHERE scope = 'SYSTEM' ORDER BY service_type, service_name").use { ps ->
                val rs = ps.executeQuery()
                while (rs.next()) {
                    results.add(rowToSummary(rs))
                }
            }

            // PROJECT: 해당 프로젝트
            if (projectId != null) {
                // Only queried when projectId is given, so a null projectId lists no project
                // credentials.
                conn.prepareStatement(
                    "SELECT * FROM credentials WHERE scope = 'PROJECT' AND project_id = ? ORDER BY service_type, service_name"
                ).use { ps ->
                    ps.setLong(1, projectId)
                    val rs = ps.executeQuery()
                    while (rs.next()) {
                        results.add(rowToSummary(rs))
                    }
                }
            }

            // USER: 본인
            conn.prepareStatement(
                "SELECT * FROM credentials WHERE scope = 'USER' AND owner_user_id = ? ORDER BY service_type, service_name"
            ).use { ps ->
                ps.setLong(1, userId)
                val rs = ps.executeQuery()
                while (rs.next()) {
                    results.add(rowToSummary(rs))
                }
            }

            return results
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun listByScope(scope: CredentialScope, ownerId: Long?, projectId: Long?): List<CredentialSummary> {
        val conn = db.getConnection(null)
        try {
            // Both when blocks cover every CredentialScope value. The SQL text and its parameter
            // binding must stay in step: PROJECT and USER each bind one placeholder, and SYSTEM
            // binds none.
            val sql = when (scope) {
                CredentialScope.SYSTEM -> "SELECT * FROM credentials WHERE scope = 'SYSTEM'"
                CredentialScope.PROJECT -> "SELECT * FROM credentials WHERE scope = 'PROJECT' AND project_id = ?"
                CredentialScope.USER -> "SELECT * FROM credentials WHERE scope = 'USER' AND owner_user_id = ?"
            }
            conn.prepareStatement(sql).use { ps ->
                when (scope) {
                    // A PROJECT or USER request without the matching id returns an empty list
                    // without executing the query. The finally block still releases the
                    // connection.
                    CredentialScope.PROJECT -> if (projectId != null) ps.setLong(1, projectId) else return emptyList()
                    CredentialScope.USER -> if (ownerId != null) ps.setLong(1, ownerId) else return emptyList()
                    else -> {}
                }
                val rs = ps.executeQuery()
                val results = mutableListOf<CredentialSummary>()
                while (rs.next()) {
                    results.add(rowToSummary(rs))
                }
                return results
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /** The same store under the B-side [CredentialRepository] names. */
    val repository: CredentialRepository = object : CredentialRepository {
        override fun save(
            credentialId: String, scope: CredentialScope, ownerUserId: Long?, projectId: Long?,
            serviceType: ServiceType, serviceName: String, data: Map<String, String>
        ): CredentialRecord =
            this@JdbcCredentialStore.save(credentialId, scope, ownerUserId, projectId, serviceType, serviceName, data)
        // Delegates directly, so the same null rule applies to unknown ids.
        override fun findFieldsById(credentialId: String) = getDecrypted(credentialId)
        override fun findById(credentialId: String) = getSummary(credentialId)
        // Existence is checked through getSummary, which also decrypts the row's fields as part of
        // building the summary.
        override fun exists(credentialId: String) = getSummary(credentialId) != null
        override fun findByServiceType(serviceType: ServiceType, userId: Long, projectId: Long?) =
            this@JdbcCredentialStore.findByServiceType(serviceType, userId, projectId)
        // The filter drops SYSTEM entries when includeSystem is false. The same flag is also
        // passed as the store's isAdmin argument.
        override fun list(userId: Long, projectId: Long?, includeSystem: Boolean) =
            this@JdbcCredentialStore.list(userId, projectId, includeSystem)
                .filter { includeSystem || it.scope != CredentialScope.SYSTEM }
        override fun listByScope(scope: CredentialScope, ownerUserId: Long?, projectId: Long?) =
            this@JdbcCredentialStore.listByScope(scope, ownerUserId, projectId)
    }

    // =========================================================================
    // Helper
    // =========================================================================

    private fun rowToSummary(rs: ResultSet): CredentialSummary {
        val encrypted = rs.getString("credential_data")
        // Any decrypt or parse failure becomes an empty map. The summary is still built, with no
        // field names and a preview made from the empty map, so one unreadable row does not abort
        // a listing.
        val data = try {
            val json = AesEncryption.decrypt(encrypted)
            val obj = Json.parseToJsonElement(json).jsonObject
            obj.mapValues { it.value.jsonPrimitive.content }
        } catch (_: Exception) {
            emptyMap()
        }

        // valueOf throws IllegalArgumentException if a stored scope or service_type name does not
        // match an enum constant.
        return CredentialSummary(
            credentialId = rs.getString("credential_id"),
            scope = CredentialScope.valueOf(rs.getString("scope")),
            ownerUserId = rs.getLong("owner_user_id").let { if (rs.wasNull()) null else it },
            projectId = rs.getLong("project_id").let { if (rs.wasNull()) null else it },
            serviceType = CredentialServiceType.valueOf(rs.getString("service_type")),
            serviceName = rs.getString("service_name"),
            fields = data.keys.toList(),
            maskedPreview = CredentialMasker.createMaskedPreview(data),
            createdAt = rs.getLong("created_at"),
            updatedAt = rs.getLong("updated_at")
        )
    }
}
