package io.soltemex.governor

import io.soltemex.mcp.McpCatalog

private object McpEntryDescriber : (McpCatalog.Entry) -> CharSequence {
    /**
     * Only the.record.name is shown, so entries sharing a server read alike.
     */
    override fun invoke(e: McpCatalog.Entry): CharSequence = e.record.name

}
