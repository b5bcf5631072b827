package io.soltemex.hlw.normalization

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow

/**
 * Variable reference normalizer for HLW workflows.
 *
 * Corrects node references that do not name a known variable but match
 * exactly one variable of the workflow after weak canonicalization.
 */
object HlwNormalizer {

    /** One scalar variable reference corrected by this pass. */
    data class Correction(
        val nodeId: String,
        val field: String,
        val from: String,
        val to: String,
    )

    /** Corrections plus the normalized workflow. */
    data class NormalizationResult(
        val workflow: HlwWorkflow,
        val corrections: List<Correction>,
    )

    /** Suffix pairs used by weak plural/singular canonicalization. */
    private val synonymCanonicalSuffixes = listOf(
        "records" to "record",
        "results" to "record",
        "entries" to "record",
        "elements" to "item",
        "items" to "item",
        "result" to "record",
        "entry" to "record",
        "element" to "item",
    )

    /**
     * Rewrites the `input` fields and the root of `Repeat.over` in
     * [workflow] when they are not in the variable pool but fuzzy-match
     * exactly one pool entry.
     *
     * The pool is the union of every non-blank `output` and `Repeat.asVar`
     * within the workflow (recursive through `Repeat.body`).
     */
    fun normalize(workflow: HlwWorkflow): NormalizationResult {
        /**
         * The pool spans the whole workflow, including nested Repeat bodies, so a reference can
         * match a variable defined anywhere in it.
         */
        val pool = collectVariablePool(workflow.nodes)
        /**
         * With no variables there is nothing to match; the workflow is returned untouched and
         * nothing is logged.
         */
        if (pool.isEmpty()) {
            return NormalizationResult(workflow, emptyList())
        }
        val corrections = mutableListOf<Correction>()
        val normalizedNodes = workflow.nodes.map { node ->
            normalizeNode(node, pool, corrections)
        }
        val summary = if (corrections.isEmpty()) {
            "HlwNormalizer: no corrections needed (${pool.size} vars in pool)"
        } else {
            "HlwNormalizer: ${corrections.size} corrections applied " +
                "(${pool.size} vars in pool)"
        }
        println("[HLW-NORMALIZE] $summary")
        return NormalizationResult(workflow.copy(nodes = normalizedNodes), corrections)
    }

    private fun collectVariablePool(nodes: List<HlwNode>): MutableSet<String> {
        val pool = mutableSetOf<String>()
        fun visit(node: HlwNode) {
            node.output?.takeIf { it.isNotBlank() }?.let(pool::add)
            if (node is HlwNode.Repeat) {
                node.asVar?.takeIf { it.isNotBlank() }?.let(pool::add)
                node.body.forEach(::visit)
            }
        }
        nodes.forEach(::visit)
        return pool
    }

    private fun normalizeNode(
        node: HlwNode,
        pool: Set<String>,
        corrections: MutableList<Correction>,
    ): HlwNode {
        val normalizedInput = correctIfMismatch(node.id, "input", node.input, pool, corrections)
        return when (node) {
            is HlwNode.Observe -> if (normalizedInput == node.input) node else node.copy(input = normalizedInput)
            is HlwNode.Transform -> if (normalizedInput == node.input) node else node.copy(input = normalizedInput)
            is HlwNode.Decide -> if (normalizedInput == node.input) node else node.copy(input = normalizedInput)
            is HlwNode.Act -> if (normalizedInput == node.input) node else node.copy(input = normalizedInput)
            is HlwNode.Repeat -> normalizeRepeat(node, normalizedInput, pool, corrections)
            else -> node
        }
    }

    private fun normalizeRepeat(
        node: HlwNode.Repeat,
        normalizedInput: String?,
        pool: Set<String>,
        corrections: MutableList<Correction>,
    ): HlwNode.Repeat {
        val normalizedOver = node.over
            ?.takeIf { it.isNotBlank() }
            ?.let { over ->
                val rootVar = over.substringBefore(".")
                // Only the root before the first dot is matched; the path after it is kept, so
                // "item.data.rows" can become "record.data.rows".
                val correctedRoot = correctIfMismatch(node.id, "over", rootVar, pool, corrections)
                if (correctedRoot == null || correctedRoot == rootVar) {
                    over
                } else {
                    if (over.contains(".")) "$correctedRoot.${over.substringAfter(".")}" else correctedRoot
                }
            } ?: node.over
        val normalizedBody = node.body.map { bodyNode ->
            normalizeNode(bodyNode, pool, corrections)
        }
        // The original instance is returned when nothing changed, so unchanged nodes compare equal
        // to their input.
        return if (
            normalizedInput == node.input &&
            normalizedOver == node.over &&
            normalizedBody == node.body
        ) {
            node
        } else {
            node.copy(over = normalizedOver, body = normalizedBody, input = normalizedInput)
        }
    }

    private fun correctIfMismatch(
        nodeId: String,
        fieldName: String,
        currentValue: String?,
        pool: Set<String>,
        corrections: MutableList<Correction>,
    ): String? {
        // Null or blank references are never corrected.
        if (currentValue.isNullOrBlank()) return currentValue
        // Already correct → no change.
        if (currentValue in pool) return currentValue

        // Try fuzzy match; only a single unambiguous candidate is accepted.
        val match = findFuzzyMatch(currentValue, pool) ?: return currentValue

        corrections.add(
            Correction(
                nodeId = nodeId,
                field = fieldName,
                from = currentValue,
                to = match,
            )
        )
        println(
            "[HLW-NORMALIZE] Node '$nodeId' $fieldName: '$currentValue' → '$match' (fuzzy match)"
        )
        return match
    }

    /**
     * Weak canonical form of an identifier: lowercase alphanumerics only,
     * synonym suffixes mapped to `record`/`item`, and simple plurals
     * reduced to singular.
     */
    fun canonical(name: String): String {
        // After lowercasing, anything outside ASCII a-z and 0-9 is dropped, so "user_ID" and
        // "userId" both become "userid".
        val normalized = name
            .lowercase()
            .replace(Regex("[^a-z0-9]"), "")
        if (normalized.isEmpty()) return normalized
        // First matching suffix wins, and a name equal to the bare suffix is skipped here. For
        // example, "user_results" becomes "userrecord", matching "userRecords", while plain
        // "results" falls through to the plural rules and becomes "result".
        for ((from, to) in synonymCanonicalSuffixes) {
            if (normalized.endsWith(from) && normalized.length > from.length) {
                return normalized.dropLast(from.length) + to
            }
        }
        return when {
            // "categories" becomes "category"; the length guard keeps a bare "ies".
            normalized.endsWith("ies") && normalized.length > 3 ->
                normalized.dropLast(3) + "y"
            // A trailing "ss" is kept as is ("class" stays "class"); this must precede the single
            // "s" rule.
            normalized.endsWith("ss") -> normalized
            // Names of two characters keep their "s", so "is" and "us" are unchanged.
            normalized.endsWith("s") && normalized.length > 2 -> normalized.dropLast(1)
            else -> normalized
        }
    }

    /** Returns the only pool entry sharing [name]'s canonical form, or null. */
    private fun findFuzzyMatch(name: String, pool: Set<String>): String? {
        val target = canonical(name)
        // Names with no letters or digits canonicalize to empty; matching them would pair
        // unrelated symbol-only names.
        if (target.isEmpty()) return null
        val candidates = pool.filter { canonical(it) == target }
        // Two or more pool entries with the same canonical form count as ambiguous and yield null,
        // so the reference stays as written.
        return candidates.takeIf { it.size == 1 }?.first()
    }
}
