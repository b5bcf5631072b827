/*
 * Builds a plug-in's settings map by scanning the process environment and then the JVM system
 * properties for names that carry the plug-in's prefix. apiUrl reads one of those settings and
 * falls back to a default.
 */
package io.soltemex.plugin

/**
 * Settings handed to a plug-in's executor.
 *
 * [env] holds every setting named `SOLTEMEX_PLUGIN_<ID>_<KEY>` twice: under its full name and under
 * `<KEY>` alone (e.g. `SOLTEMEX_PLUGIN_SLACK_BOT_TOKEN` and `BOT_TOKEN`). A setting is read from the
 * JVM system properties first, then from the process environment.
 */
data class PluginConfig(val env: Map<String, String> = emptyMap()) {

    companion object {
        /** The settings of the plug-in [pluginId], read now. */
        fun forPlugin(pluginId: String): PluginConfig {
            // The id is upper-cased, so both "slack" and "Slack" give the prefix
            // SOLTEMEX_PLUGIN_SLACK_.
            val prefix = "SOLTEMEX_PLUGIN_${pluginId.uppercase()}_"
            val env = linkedMapOf<String, String>()
            // The environment is scanned before the system properties. When both define the same
            // name, the system property's value overwrites the environment value.
            val sources = listOf(System.getenv(), System.getProperties().stringPropertyNames().associateWith { System.getProperty(it) })
            for (source in sources) {
                for ((name, value) in source) {
                    if (!name.startsWith(prefix)) continue
                    env[name] = value
                    // The prefix-stripped key is written too, so SOLTEMEX_PLUGIN_SLACK_API_URL is
                    // also stored as API_URL.
                    env[name.removePrefix(prefix)] = value
                }
            }
            return PluginConfig(env)
        }

        /**
         * Base URL of the service API the plug-in [pluginId] calls: setting
         * `SOLTEMEX_PLUGIN_<ID>_API_URL`, else [default] (the service's public address).
         */
        fun apiUrl(pluginId: String, default: String): String =
            forPlugin(pluginId).env["API_URL"]?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: default
    }
}
