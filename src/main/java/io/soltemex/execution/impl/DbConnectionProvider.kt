package io.soltemex.execution.impl

import java.sql.Connection

/**
 * DB Connection Provider 인터페이스
 *
 * 연결 풀 관리를 추상화합니다.
 */
interface DbConnectionProvider {
    /**
     * 연결 획득
     *
     * @param connectionId 연결 ID
     * @return JDBC Connection
     */
    fun getConnection(connectionId: String?): Connection

    /**
     * 연결 반환
     *
     * @param connection JDBC Connection
     */
    fun releaseConnection(connection: Connection)

    /**
     * 모든 연결 닫기
     */
    fun close()
}
