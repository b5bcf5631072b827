/*
 * Declares storage for ScriptRecord entries, looked up by script id or by name within a project;
 * approve, delete and updateHash report their outcome as a Boolean.
 */
package io.soltemex.sandbox

/**
 * ★ Script Registry Interface
 */
interface ScriptRegistry {

    fun register(record: ScriptRecord): ScriptRecord

    fun find(scriptId: String): ScriptRecord?

    fun findByName(name: String, projectId: Long): ScriptRecord?

    fun list(projectId: Long): List<ScriptRecord>

    fun approve(scriptId: String, approvedBy: Long): Boolean

    fun delete(scriptId: String): Boolean

    fun updateHash(scriptId: String, newHash: String): Boolean
}
