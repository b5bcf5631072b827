/*
 * Keeps blueprints in a concurrent map keyed by blueprint id, each paired with its owner. Saving
 * an existing id replaces both the blueprint and its owner. Lists are sorted by the createdAt
 * text.
 */
package io.soltemex.blueprint

import java.util.concurrent.ConcurrentHashMap

/**
 * Blueprints kept for the blueprint routes, each with the user it was made for (null = no owner),
 * in process memory.
 */
class BlueprintStore {
    private val entries = ConcurrentHashMap<String, Pair<Blueprint, String?>>()

    fun save(blueprint: Blueprint, userId: String? = null) {
        entries[blueprint.id] = blueprint to userId
    }

    fun get(id: String): Blueprint? = entries[id]?.first

    fun getAll(): List<Blueprint> = entries.values.map { it.first }.sortedBy { it.metadata.createdAt }

    /**
     * Blueprints saved without an owner never appear here.
     */
    fun listByUser(userId: String): List<Blueprint> =
        entries.values.filter { it.second == userId }.map { it.first }.sortedBy { it.metadata.createdAt }

    fun delete(id: String): Boolean = entries.remove(id) != null
}
