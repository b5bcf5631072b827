package io.soltemex.governor

/**
 * Renders one service entry as "name=baseUrl" for joined listings.
 */
private val ServiceEntryFormatter: (Map.Entry<String, ServiceProfile>) -> CharSequence =
    { (name, p) -> "$name=${p.baseUrl}" }
