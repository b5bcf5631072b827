/*
 * Serves JDBC connections from one HikariCP pool built in the constructor from the URL, optional
 * credentials and pool sizes. Callers borrow with getConnection and hand back with
 * releaseConnection; close shuts the whole pool and should come last.
 */
package io.soltemex.server.config

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.Connection

/**
 * PooledConnectionProvider — HikariCP 기반 DbConnectionProvider 구현
 */
class PooledConnectionProvider(
    url: String,
    username: String? = null,
    password: String? = null,
    maxPoolSize: Int = 10,
    minimumIdle: Int = 2
) : DbConnectionProvider {

    private val dataSource: HikariDataSource

    init {
        val config = HikariConfig().apply {
            jdbcUrl = url
            username?.let { this.username = it }
            password?.let { this.password = it }
            maximumPoolSize = maxPoolSize
            this.minimumIdle = minimumIdle
            // Times are in milliseconds: 10 s to wait for a free connection, 5 min idle, 10 min
            // maximum lifetime.
            connectionTimeout = 10000
            idleTimeout = 300000
            maxLifetime = 600000
            setPoolName("soltemex-platform")

            // 드라이버 자동 감지 (MySQL, PostgreSQL, Oracle, SQL Server)
            val driverClass = when {
                url.contains(":mysql:") -> "com.mysql.cj.jdbc.Driver"
                url.contains(":postgresql:") -> "org.postgresql.Driver"
                url.contains(":oracle:") -> "oracle.jdbc.OracleDriver"
                url.contains(":sqlserver:") -> "com.microsoft.sqlserver.jdbc.SQLServerDriver"
                else -> null
            }
            driverClass?.let { driverClassName = it }
        }
        dataSource = HikariDataSource(config)
        println("[POOL] HikariCP initialized: pool=$maxPoolSize idle=$minimumIdle url=${url.take(80)}")
    }

    /**
     * connectionId is ignored, so every caller shares the one pool.
     */
    override fun getConnection(connectionId: String?): Connection {
        return dataSource.connection
    }

    override fun releaseConnection(connection: Connection) {
        if (!connection.isClosed) {
            connection.close()
        }
    }

    override fun close() {
        if (!dataSource.isClosed) {
            dataSource.close()
            println("[POOL] HikariCP closed")
        }
    }
}
