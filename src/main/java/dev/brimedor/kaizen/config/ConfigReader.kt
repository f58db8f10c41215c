/*
 * Reads values from a Bukkit configuration section leniently, converting between text, numbers and
 * booleans where it can and otherwise falling back to the caller's default. Each accessor fetches
 * the raw value, converts it and checks its bounds. On failure it appends a ConfigError to the
 * shared errors list instead of throwing. The companion's duration parser and formatter serve
 * duration() both for reading values and for wording its range messages, so callers inspect errors
 * after their reads.
 */
package dev.brimedor.kaizen.config

import org.bukkit.configuration.ConfigurationSection
import java.time.Duration

/**
 * Tolerant accessors over a [root] configuration section.
 *
 * Numbers may arrive as strings and strings as numbers; a value that cannot be made of the
 * right type keeps its default and is recorded against [file] instead of failing the load.
 */
internal class ConfigReader(private val file: String, private val root: ConfigurationSection) {

    /**
     * Grows across every accessor call and is never cleared, so one reader gathers all problems
     * for its file.
     */
    val errors = mutableListOf<ConfigError>()

    fun error(path: String, message: String) {
        errors += ConfigError(file, path, message)
    }

    private fun raw(path: String): Any? = root.get(path)

    fun string(path: String, default: String): String = when (val value = raw(path)) {
        null -> default
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> {
            error(path, "expected text, got ${describe(value)}")
            default
        }
    }

    fun bool(path: String, default: Boolean): Boolean = when (val value = raw(path)) {
        null -> default
        is Boolean -> value
        else -> {
            error(path, "expected true or false, got ${describe(value)}")
            default
        }
    }

    fun int(path: String, default: Int, range: IntRange): Int {
        // A missing key yields the default silently, with no error recorded.
        val value = raw(path) ?: return default
        val number = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
        // Fractions are rejected: "2.5" fails, while "3.0" or 3.0 becomes 3.
        if (number == null || number % 1.0 != 0.0) {
            error(path, "expected a whole number from ${range.first} to ${range.last}, got ${describe(value)}")
            return default
        }
        // Doubles beyond Int saturate at the Int limits, so the range check then reports the
        // clamped value.
        val whole = number.toInt()
        if (whole !in range) {
            error(path, "must be from ${range.first} to ${range.last}, got $whole")
            return default
        }
        return whole
    }

    fun duration(path: String, default: Duration, min: Duration, max: Duration): Duration {
        val value = raw(path) ?: return default
        // Going through toString lets a plain number such as 90 be read as 90 seconds.
        val parsed = parseDuration(value.toString())
        if (parsed == null) {
            error(path, "expected a duration like 30m, 1h or 7d, got ${describe(value)}")
            return default
        }
        // Bounds are inclusive; with min 1m and max 1d, "2d" is rejected as "must be between 1m
        // and 1d, got 2d".
        if (parsed < min || parsed > max) {
            error(path, "must be between ${format(min)} and ${format(max)}, got ${format(parsed)}")
            return default
        }
        return parsed
    }

    /** Entries that are not text, numbers or booleans are skipped with their position reported. */
    fun stringList(path: String): List<String> = when (val value = raw(path)) {
        null -> emptyList()
        is List<*> -> value.mapIndexedNotNull { index, entry ->
            when (entry) {
                is String -> entry
                is Number, is Boolean -> entry.toString()
                else -> {
                    // Bad entries are dropped, so later items shift down in the result while the
                    // error keeps the original index, e.g. "aliases[2]".
                    error("$path[$index]", "expected text, got ${describe(entry)}")
                    null
                }
            }
        }
        else -> {
            error(path, "expected a list, got ${describe(value)}")
            emptyList()
        }
    }

    fun stringMap(path: String): Map<String, String> {
        val value = raw(path) ?: return emptyMap()
        // A list or scalar here is rejected, since only a section has name: value pairs.
        val section = value as? ConfigurationSection ?: run {
            error(path, "expected a section of name: value pairs")
            return emptyMap()
        }
        val result = linkedMapOf<String, String>()
        // Only direct children are read, and linkedMapOf keeps the config's key order; a nested
        // section becomes its toString text.
        for (key in section.getKeys(false)) {
            result[key] = when (val item = section.get(key)) {
                null -> ""
                is String -> item
                else -> item.toString()
            }
        }
        return result
    }

    companion object {
        private val DURATION_PART = Regex("""(\d+)\s*([smhd])""", RegexOption.IGNORE_CASE)

        /**
         * `30`, `30s`, `30m`, `1h` and `7d` are all durations, and a mix like `1h30m` is summed.
         * A bare number is seconds.
         */
        fun parseDuration(text: String): Duration? {
            val trimmed = text.trim()
            // A bare integer is seconds, including a negative one such as "-5", which is left to
            // the caller's min check.
            trimmed.toLongOrNull()?.let { return Duration.ofSeconds(it) }
            // Removing every unit part must leave only whitespace, so "1h 30m" passes but "1h foo"
            // or "1.5h" fails.
            if (trimmed.isEmpty() || DURATION_PART.replace(trimmed, "").isNotBlank()) return null
            return DURATION_PART.findAll(trimmed).fold(Duration.ZERO) { total, match ->
                val amount = match.groupValues[1].toLong()
                // For "1h30m" the fold sums 3600 and 1800 seconds into 5400.
                total + when (match.groupValues[2].lowercase()) {
                    "s" -> Duration.ofSeconds(amount)
                    "m" -> Duration.ofMinutes(amount)
                    "h" -> Duration.ofHours(amount)
                    else -> Duration.ofDays(amount)
                }
            }
        }

        /** The largest unit the duration sits exactly on, so `7d` is what comes back, not `10080m`. */
        fun format(d: Duration): String = when {
            // For 90 minutes, days are 0 and 1h is not 90m, so "90m" comes back; zero falls
            // through to "0s".
            d.toDays() > 0 && d == Duration.ofDays(d.toDays()) -> "${d.toDays()}d"
            d.toHours() > 0 && d == Duration.ofHours(d.toHours()) -> "${d.toHours()}h"
            d.toMinutes() > 0 && d == Duration.ofMinutes(d.toMinutes()) -> "${d.toMinutes()}m"
            else -> "${d.seconds}s"
        }

        /**
         * Text is quoted so that blank or numeric strings stand out in messages.
         */
        private fun describe(value: Any?): String = when (value) {
            null -> "nothing"
            is String -> "\"$value\""
            is ConfigurationSection -> "a section"
            is List<*> -> "a list"
            else -> value.toString()
        }
    }
}
