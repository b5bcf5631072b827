/*
 * Wraps one HikariCP pool behind DbConnectionProvider. The constructor builds and starts the pool,
 * getConnection borrows from it, releaseConnection hands a connection back, and close shuts the
 * pool down. Every borrowed connection must be released, or borrowing stalls once maxPoolSize
 * connections are out.
 */
package io.soltemex.server.config

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.Connection

/**
 * HikariCP 기반 DbConnectionProvider.
 *
 * 생성 시 = pool 생성, close() 시 = pool 종료.
 */
class HikariConnectionProvider(
    url: String,
    username: String? = null,
    password: String? = null,
    maxPoolSize: Int = 10,
    minimumIdle: Int = 2
) : DbConnectionProvider {

    val dataSource: HikariDataSource

    init {
        val config = HikariConfig().apply {
            this.jdbcUrl = url
            // Null credentials leave Hikari's username and password unset.
            username?.let { this.username = it }
            password?.let { this.password = it }

            this.maximumPoolSize = maxPoolSize
            this.minimumIdle = minimumIdle
            this.connectionTimeout = 10_000       // 10s
            this.idleTimeout = 300_000            // 5min
            this.maxLifetime = 600_000            // 10min
            this.poolName = "soltemex-platform"

            // JDBC URL 에 맞는 드라이버 명시 (처음 일치하는 것)
            when {
                // A URL matching none of these leaves driverClassName unset, and Hikari then finds
                // a driver from the URL itself.
                url.contains(":mysql:") -> "com.mysql.cj.jdbc.Driver"
                url.contains(":postgresql:") -> "org.postgresql.Driver"
                url.contains(":oracle:") -> "oracle.jdbc.OracleDriver"
                url.contains(":sqlserver:") -> "com.microsoft.sqlserver.jdbc.SQLServerDriver"
                else -> null
            }?.let { this.driverClassName = it }
        }

        dataSource = HikariDataSource(config)
        println("[POOL] HikariCP initialized: pool=$maxPoolSize idle=$minimumIdle url=${url.take(80)}")
    }

    override fun getConnection(connectionId: String?): Connection {
        // connectionId is ignored: every call borrows from the same pool and waits up to
        // connectionTimeout when all connections are in use.
        return dataSource.connection
    }

    override fun releaseConnection(connection: Connection) {
        // HikariCP: close() = 풀에 반환 (실제 접속 종료 아님)
        if (!connection.isClosed) connection.close()
    }

    override fun close() {
        // The isClosed check turns repeat calls into no-ops, so the close message is logged once.
        if (!dataSource.isClosed) {
            dataSource.close()
            println("[POOL] HikariCP closed")
        }
    }
}
