package io.soltemex.governor

/**
 * Same output as ServiceEntryFormatter: one entry becomes "name=baseUrl".
 */
private val ServiceEntryFormatter2: (Map.Entry<String, ServiceProfile>) -> CharSequence =
    { (name, p) -> "$name=${p.baseUrl}" }
