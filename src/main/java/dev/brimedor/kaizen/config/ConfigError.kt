package dev.brimedor.kaizen.config

/** One validation failure: the config file, the offending key path, and a human-readable message. */
data class ConfigError(
    val file: String,
    val path: String,
    val message: String,
) {
    /**
     * Renders as "file → path: message"; ConfigException joins these one per line.
     */
    override fun toString(): String = "$file → $path: $message"
}
