/*
 * Keeps vector entries in memory keyed by id, with a second index from source id to the ids stored
 * under it, and answers similarity searches by scanning every entry. add and load write both maps,
 * while delete, deleteBySource and clear remove from both. search keeps exact metadata matches,
 * scores them by cosine similarity, drops scores below minScore and keeps the first topK after
 * sorting. save and load move the whole store to and from a binary file, and each returns -1
 * instead of throwing on failure.
 */
package io.soltemex.knowledge.vector

import io.soltemex.knowledge.embedding.VectorMath
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * In-Memory VectorStore2 implementation.
 *
 * - Source-level indexing via [bySource] map
 * - Metadata-based filtering during search
 * - Binary persistence via [save]/[load]
 */
class InMemoryVectorStore2(
    private val storeId: String = "in-memory-vector-store",
) : VectorStore2 {

    /**
     * Primary storage keyed by entry id; adding an existing id replaces the earlier entry.
     */
    private val records = ConcurrentHashMap<String, VectorEntry>()
    /**
     * Maps each sourceId to the ids added under it, so deleteBySource and countBySource need no
     * scan of records.
     */
    private val bySource = ConcurrentHashMap<String, MutableSet<String>>()

    override fun getName(): String = storeId

    override suspend fun add(entry: VectorEntry): String {
        records[entry.id] = entry
        // computeIfAbsent creates one set per source, and later adds for that source join the
        // existing set.
        bySource.computeIfAbsent(entry.sourceId) { ConcurrentHashMap.newKeySet() }.add(entry.id)
        return entry.id
    }

    override suspend fun addAll(entries: List<VectorEntry>): List<String> {
        return entries.map { add(it) }
    }

    override suspend fun search(
        queryVector: FloatArray,
        topK: Int,
        minScore: Float,
        filters: Map<String, String>?,
    ): List<SearchResult> {
        // A null or empty filter map matches every entry; otherwise each key must equal the
        // entry's metadata value exactly. Order comes from SearchResult's own comparison, and take
        // throws if topK is negative.
        return records.values.asSequence()
            .filter { entry ->
                filters == null || filters.all { (k, v) -> entry.metadata[k] == v }
            }
            .map { entry ->
                SearchResult(
                    id = entry.id,
                    content = entry.content,
                    score = VectorMath.cosineSimilarity(queryVector, entry.vector),
                    sourceId = entry.sourceId,
                    chunkIndex = entry.chunkIndex,
                    metadata = entry.metadata,
                )
            }
            .filter { it.score >= minScore }
            .sorted()
            .take(topK)
            .toList()
    }

    override suspend fun get(id: String): VectorEntry? = records[id]

    override suspend fun exists(id: String): Boolean = records.containsKey(id)

    // Removes the entry and reports whether it was present
    override suspend fun delete(id: String): Boolean {
        val entry = records.remove(id)
        if (entry != null) {
            bySource[entry.sourceId]?.remove(id)
            return true
        }
        return false
    }

    override suspend fun deleteBySource(sourceId: String): Int {
        // The removed set's size is the result, e.g. a source holding 3 ids returns 3, and an
        // unknown source returns 0.
        val ids = bySource.remove(sourceId) ?: return 0
        ids.forEach { records.remove(it) }
        return ids.size
    }

    override suspend fun count(): Int = records.size

    override suspend fun clear() {
        records.clear()
        bySource.clear()
    }

    override suspend fun isEmpty(): Boolean = records.isEmpty()

    // ===== Extra Methods =====
    fun getSources(): Set<String> = bySource.keys.toSet()
    fun countBySource(sourceId: String): Int = bySource[sourceId]?.size ?: 0
    fun getAll(): List<VectorEntry> = records.values.toList()

    // ===== Cache Methods =====
    fun save(file: File): Int = try {
        // Creates missing parent directories; a bare file name has no parent and skips this.
        file.parentFile?.mkdirs()
        DataOutputStream(BufferedOutputStream(FileOutputStream(file))).use { out ->
            val entries = records.values.toList()
            // The count comes from a snapshot list, so the header matches the entries that follow
            // even if the map changes during the write.
            out.writeInt(entries.size)
            for (entry in entries) {
                out.writeUTF(entry.id)
                out.writeUTF(entry.sourceId)
                out.writeInt(entry.chunkIndex)
                out.writeInt(entry.vector.size)
                for (f in entry.vector) out.writeFloat(f)
                // Content goes out as a length-prefixed UTF-8 block because writeUTF is limited to
                // 65535 encoded bytes; ids, source ids and metadata still use writeUTF.
                val contentBytes = entry.content.toByteArray(Charsets.UTF_8)
                out.writeInt(contentBytes.size)
                out.write(contentBytes)
                out.writeInt(entry.metadata.size)
                for ((k, v) in entry.metadata) {
                    out.writeUTF(k)
                    out.writeUTF(v)
                }
            }
            entries.size
        }
    } catch (e: Exception) {
        println("[VECTOR-CACHE] Save failed: ${e.message}")
        -1
    }

    fun load(file: File): Int {
        if (!file.exists()) return -1
        return try {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { inp ->
                val count = inp.readInt()
                val entries = mutableListOf<VectorEntry>()
                for (i in 0 until count) {
                    val id = inp.readUTF()
                    val sourceId = inp.readUTF()
                    val chunkIndex = inp.readInt()
                    val dim = inp.readInt()
                    val vector = FloatArray(dim) { inp.readFloat() }
                    val contentLen = inp.readInt()
                    val contentBytes = ByteArray(contentLen)
                    inp.readFully(contentBytes)
                    val content = String(contentBytes, Charsets.UTF_8)
                    val metaSize = inp.readInt()
                    val metadata = mutableMapOf<String, String>()
                    for (j in 0 until metaSize) {
                        metadata[inp.readUTF()] = inp.readUTF()
                    }
                    entries.add(VectorEntry(id, vector, content, sourceId, chunkIndex, metadata))
                }
                // All entries are parsed before either map is cleared, so a truncated or malformed
                // file reaches the catch and leaves the current contents untouched.
                records.clear()
                bySource.clear()
                for (entry in entries) {
                    records[entry.id] = entry
                    bySource.computeIfAbsent(entry.sourceId) { ConcurrentHashMap.newKeySet() }.add(entry.id)
                }
                // Returns the header count, which can exceed count() when the file repeats an id.
                count
            }
        } catch (e: Exception) {
            println("[VECTOR-CACHE] Load failed: ${e.message}")
            -1
        }
    }
}
