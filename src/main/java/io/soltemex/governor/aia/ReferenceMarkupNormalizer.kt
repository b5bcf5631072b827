package io.soltemex.governor.aia

internal object ReferenceMarkupNormalizer {
    fun normalizeReferences(html: String): String {
        // Match [ref-xxx] → <sup data-ref="ref-xxx"></sup>
        val normRef = Regex("""\[(ref-[swa]\d+)]""")
        // Bracketed ids become sup tags here, before the fragment pass below could delete them.
        val bracketsConverted = normRef.replace(html) { m -> RefSupReplacer.formatRefSup(m) }

        // Match escaped &lt;sup data-ref=...&gt; tags — restore ref as a real sup tag
        // Matches &quot; or " quotes, optional escaped closing tag
        val escapedSup = Regex("""&lt;sup data-ref=(?:&quot;|")(ref-[a-z]*\d*)(?:&quot;|")&gt;(?:&lt;/sup&gt;)?""")
        val escapedRestored = escapedSup.replace(bracketsConverted) { m -> DigitRefSupReplacer.replaceDigitRefs(m) }

        // (ref_ids: ...) / (ref_id: ...) / (ref-ids: ...)
        val parenRefId = Regex("""\(\s*ref[_-]ids?\s*:\s*((?:ref-[swa]\d+[,\s]*)+)\)""")
        val refIdListsConverted = parenRefId.replace(escapedRestored) { m -> RefIdListSupReplacer.replaceRefIdList(m) }

        // [ref-xxx], (ref-xxx), （ref-xxx） — or an opening bracket followed by whitespace, comma or <
        val refTag = Regex("""[\[(（](ref-[swa]\d+)(?:[\])）]|(?=[\s,<]))""")
        // In the lookahead form the next character stays in place: "(ref-s2, x" → "<sup
        // data-ref="ref-s2"></sup>, x".
        val refTagsConverted = refTag.replace(refIdListsConverted) { m -> RefTagSupReplacer.replaceRefTag(m) }

        // Remove leftover [ref-xxx] fragments
        // bounded — only ref- followed by letters/hyphens, stops at whitespace/punctuation/</end
        val refFragment = Regex("""\[ref-[a-z-]*]?(?=[\s,<.。]|$)""")
        // Digits are outside [a-z-], so complete ids never match; only partial ones like "[ref-s]
        // " are removed.
        val fragmentsRemoved = refFragment.replace(refTagsConverted, "")

        // Unwrap redundant parentheses
        // "Company(Company)" → "Company"
        // (ref-sN) markers are already converted to <sup> tags above, so unaffected
        val redundantParen = Regex("""(?<![\p{L}\p{N}])([\p{L}\p{N}][\p{L}\p{N} .&-]{1,40}?)\s?[(（]\1[)）]""")
        // The repeat must be exact and 2–41 characters long. The lookbehind stops a match from
        // starting mid-word.
        return redundantParen.replace(fragmentsRemoved) { m -> RefUnwrapReplacer.unwrapRefGroup(m) }
    }
}
