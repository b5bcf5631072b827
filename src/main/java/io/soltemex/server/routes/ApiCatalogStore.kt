/*
 * Holds catalog entries per project in a concurrent map. Clearing a project before saving replaces
 * its entries, while saveAll alone only appends.
 */
package io.soltemex.server.routes

import java.util.concurrent.ConcurrentHashMap

/**
 * The API catalog /probe/sync-rag builds from the knowledge documents: [ApiCatalogEntry]s by
 * project, held in memory until the next sync of their project.
 */
class ApiCatalogStore {
    private val byProject = ConcurrentHashMap<String, List<ApiCatalogEntry>>()

    /** Removes the project's entries: how many, and the entries removed. */
    fun clearByProject(project: String): Pair<Int, List<ApiCatalogEntry>> {
        val removed = byProject.remove(project).orEmpty()
        return removed.size to removed
    }

    /** Adds the entries under their projects; the number saved. */
    fun saveAll(entries: List<ApiCatalogEntry>): Int {
        // merge appends atomically per key, so two saves without a clear keep both copies. The
        // count covers entries of every project.
        entries.groupBy { it.project }.forEach { (project, list) -> byProject.merge(project, list) { old, new -> old + new } }
        return entries.size
    }
}
