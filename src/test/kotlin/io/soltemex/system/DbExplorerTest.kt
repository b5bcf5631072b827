/*
 * Runs the DB explorer routes end to end against the MariaDB named by the environment, in a table
 * made for each test. withTable creates the table over plain JDBC, inserts two rows and drops the
 * table after the test body. Inside it, app boots the server module, and connect posts the host,
 * port and database parsed from the JDBC URL and returns the connId that the query and columns
 * requests carry as a parameter. Every request is authenticated with a bearer token signed by
 * JwtConfig. The DDL tests detect a refusal through the response text, then count rows to show the
 * table survived.
 */
package io.soltemex.system

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import java.sql.DriverManager
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The DB explorer (RouteGroupP) against the MariaDB the tests run on: the database the platform
 * store uses (`SOLTEMEX_PLATFORM_DB_URL`), in a table of the test's own.
 */
class DbExplorerTest {

    /**
     * All three variables must be set; a missing one makes the test instance fail to construct
     * with a NullPointerException.
     */
    private val url = System.getenv("SOLTEMEX_PLATFORM_DB_URL")!!
    private val user = System.getenv("SOLTEMEX_DB_USER")!!
    private val password = System.getenv("SOLTEMEX_DB_PASSWORD")!!
    /**
     * The upper bound of Random.nextInt is exclusive, so the suffix runs from 100000 to 999998.
     * The name goes unquoted into both the SQL and the request bodies.
     */
    private val table = "dbx_test_${Random.nextInt(100_000, 999_999)}"

    /**
     * startApplication boots the module before block runs, rather than on the first client call.
     */
    private fun app(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        startApplication()
        block()
    }

    private suspend fun ApplicationTestBuilder.postJson(path: String, json: String): HttpResponse =
        client.post(path) {
            bearerAuth(JwtConfig.generateToken("9101", listOf("user")))
            contentType(ContentType.Application.Json)
            setBody(json)
        }

    /** Asks the explorer to connect to the test database, its name followed by [suffix]. */
    private suspend fun ApplicationTestBuilder.postConnect(suffix: String = ""): HttpResponse {
        val m = Regex("""jdbc:(?:mysql|mariadb)://([^:/]+)(?::(\d+))?/([^?]+)""").find(url)!!
        return postJson("/api/v2/dbexplorer/connect",
            """{"driver":"mariadb","host":"${m.groupValues[1]}","port":${m.groupValues[2].ifEmpty { "3306" }},
               "database":"${m.groupValues[3]}$suffix","username":"$user","password":"$password"}""")
    }

    /** Connects the explorer to the test database; the connection id. */
    private suspend fun ApplicationTestBuilder.connect(): String {
        val response = postConnect()
        assertEquals(HttpStatusCode.OK, response.status)
        return Json.parseToJsonElement(response.bodyAsText()).jsonObject["connId"]!!.jsonPrimitive.content
    }

    private fun withTable(block: () -> Unit) {
        // The table is created and filled over a JDBC connection of its own, which is closed
        // before block runs, so the explorer reads committed rows through its own connection.
        DriverManager.getConnection(url, user, password).use { c ->
            c.createStatement().use { it.execute("CREATE TABLE $table (id INT PRIMARY KEY, name VARCHAR(40))") }
            c.prepareStatement("INSERT INTO $table VALUES (?, ?)").use { ps ->
                listOf(1 to "ada", 2 to "grace").forEach { (id, name) -> ps.setInt(1, id); ps.setString(2, name); ps.executeUpdate() }
            }
        }
        // The finally drops the table even when block throws, for example on a failed assertion.
        try { block() } finally {
            DriverManager.getConnection(url, user, password).use { c -> c.createStatement().use { it.execute("DROP TABLE $table") } }
        }
    }

    @Test
    fun `a query returns the rows the test inserted`() = withTable {
        app {
            val connId = connect()
            val response = postJson("/api/v2/dbexplorer/query?connId=$connId", """{"sql":"SELECT id, name FROM $table ORDER BY id"}""")
            assertEquals(HttpStatusCode.OK, response.status)
            val result: JsonObject = Json.parseToJsonElement(response.bodyAsText()).jsonObject
            // Column names come from the name field of each column object, in SELECT order.
            assertEquals(listOf("id", "name"), result["columns"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content })
            // Cells are compared through jsonPrimitive.content, so the INT id 1 matches "1"
            // whether the explorer sends it as a string or as a number.
            assertEquals(listOf(listOf("1", "ada"), listOf("2", "grace")),
                result["rows"]!!.jsonArray.map { row -> row.jsonArray.map { it.jsonPrimitive.content } })
            assertEquals("2", result["totalRows"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun `a table's columns are listed with their types and primary key`() = withTable {
        app {
            val connId = connect()
            val response = client.get("/api/v2/dbexplorer/columns?connId=$connId&table=$table") {
                bearerAuth(JwtConfig.generateToken("9101", listOf("user")))
            }
            assertEquals(HttpStatusCode.OK, response.status)
            val columns = Json.parseToJsonElement(response.bodyAsText()).jsonArray.map { it.jsonObject }
            // Each column is folded into name:type:primaryKey so that one comparison covers all
            // three fields. The type is the bare INT or VARCHAR, without the (40) length.
            assertEquals(listOf("id:INT:true", "name:VARCHAR:false"), columns.map {
                "${it["name"]!!.jsonPrimitive.content}:${it["type"]!!.jsonPrimitive.content}:${it["primaryKey"]!!.jsonPrimitive.content}"
            })
        }
    }

    @Test
    fun `destructive DDL is refused and leaves the table in place`() = withTable {
        app {
            val connId = connect()
            val response = postJson("/api/v2/dbexplorer/query?connId=$connId", """{"sql":"DROP TABLE $table"}""")
            // The refusal is recognised only by the word blocked in the body; the status code is
            // not checked.
            assertTrue("blocked" in response.bodyAsText())
            val count = postJson("/api/v2/dbexplorer/query?connId=$connId", """{"sql":"SELECT COUNT(*) FROM $table"}""")
            // The count comes back as the quoted string "2", so the table and both of its rows are
            // still there.
            assertTrue("\"2\"" in count.bodyAsText())
        }
    }

    @Test
    fun `DDL after a leading comment is refused too`() = withTable {
        app {
            val connId = connect()
            val response = postJson("/api/v2/dbexplorer/query?connId=$connId", """{"sql":"/* tidy */ DROP TABLE $table"}""")
            assertTrue("blocked" in response.bodyAsText())
            val count = postJson("/api/v2/dbexplorer/query?connId=$connId", """{"sql":"SELECT COUNT(*) FROM $table"}""")
            assertTrue("\"2\"" in count.bodyAsText())
        }
    }

    @Test
    fun `a database value that carries URL parameters does not connect`() = app {
        // The suffix lands in the database field, so the name becomes the real name followed by
        // ?connectTimeout=5000&x=. Any status other than 200 passes.
        assertNotEquals(HttpStatusCode.OK, postConnect("?connectTimeout=5000&x=").status)
    }
}
