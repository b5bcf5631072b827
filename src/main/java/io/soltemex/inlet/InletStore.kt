/*
 * Storage contract for InletConfig records by id, project or creator; listByCreator yields an
 * empty list unless an implementation overrides it.
 */
package io.soltemex.inlet

interface InletStore {
    fun listByProject(projectId: Long): List<InletConfig>
    fun findById(inletId: Long): InletConfig?
    fun create(config: InletConfig): InletConfig
    fun update(config: InletConfig): Boolean
    fun delete(inletId: Long): Boolean
    fun listActive(): List<InletConfig>
    fun listByCreator(userId: Long): List<InletConfig> = emptyList()
}
