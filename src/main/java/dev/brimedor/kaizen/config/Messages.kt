package dev.brimedor.kaizen.config

import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.ParsingException
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration

/**
 * The localisation file (messages.yml). Values are MiniMessage.
 *
 * The plugin is the source of truth for every key, so loading only checks that
 * each key is known and that each value parses as MiniMessage; any failure
 * fails the load.
 */
class Messages(
    private val entries: Map<String, String>,
    private val defaults: Map<String, String>,
) {
    /** The prefix, as a MiniMessage string to prepend. */
    val prefix: String get() = raw("prefix")

    /** The raw MiniMessage template for a key, falling back to the bundled default. */
    fun raw(key: String): String = entries[key] ?: defaults[key] ?: "<red>Missing message: $key"

    companion object {
        const val FILE = "messages.yml"

        /** Every message key in the bundled default — the authoritative key set. */
        fun defaults(): Map<String, String> {
            // A missing bundled file yields no defaults, so load then rejects every key as
            // unknown.
            val stream = Messages::class.java.classLoader.getResourceAsStream(FILE) ?: return emptyMap()
            return stream.reader(Charsets.UTF_8).use { flatten(YamlConfiguration.loadConfiguration(it)) }
        }

        /** Strict: every key must exist in [defaults] and parse as MiniMessage. */
        fun load(section: ConfigurationSection, defaults: Map<String, String>): Messages {
            val entries = flatten(section)
            val errors = mutableListOf<ConfigError>()
            // Strict, so an unclosed tag is reported instead of silently shown as text.
            val mini = MiniMessage.builder().strict(true).build()
            for ((key, raw) in entries) {
                if (key !in defaults) {
                    errors += ConfigError(FILE, key, "unknown message key (typo? see the bundled $FILE)")
                    continue
                }
                try {
                    // Parse with <prefix> stripped.
                    mini.deserialize(raw.replace("<prefix>", ""))
                } catch (e: ParsingException) {
                    // Only the first line of the parser message is kept; a null message reads as
                    // "null".
                    errors += ConfigError(FILE, key, "invalid MiniMessage: ${e.message?.lineSequence()?.firstOrNull()}")
                }
            }
            // Errors are collected across all keys first, so one failed load reports every bad
            // entry, not just the first.
            if (errors.isNotEmpty()) throw ConfigException(errors)
            return Messages(entries, defaults)
        }

        /**
         * getKeys(true) also lists section paths, but the String cast drops them and any
         * non-string leaf, leaving dotted paths such as "a.b" mapped to their text.
         */
        private fun flatten(section: ConfigurationSection): Map<String, String> =
            section.getKeys(true).mapNotNull { key -> (section.get(key) as? String)?.let { key to it } }.toMap()
    }
}
