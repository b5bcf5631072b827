/*
 * Holds host, port, user, password and database name as strings.
 */
package io.soltemex.governor

data class DbCreds(val host: String, val port: String, val user: String, val pass: String, val db: String)
