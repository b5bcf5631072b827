/*
 * Storage contract for per-inlet mappings from a sender to one target user, addressed by inlet id
 * plus sender id.
 */
package io.soltemex.inlet

interface InletSenderMappingStore {
    fun findMapping(inletId: Long, senderId: String): InletSenderMapping?
    fun upsert(mapping: InletSenderMapping): InletSenderMapping
    fun listForInlet(inletId: Long): List<InletSenderMapping>
    fun delete(inletId: Long, senderId: String): Boolean
}
