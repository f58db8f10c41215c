/*
 * Translates a glob into a Regex once, in compile, and then matches whole paths against it,
 * ignoring case. validate only reports problems as text; compile never calls it and accepts any
 * string.
 */
package dev.brimedor.kaizen.core.files

/**
 * A case-insensitive path glob where `*` and `?` stay inside one directory and `**` crosses them.
 */
internal class Glob private constructor(
    val pattern: String,
    private val regex: Regex,
) {
    /**
     * The whole path must match, not just a prefix of it.
     */
    fun matches(path: String): Boolean = regex.matches(path)

    override fun toString(): String = pattern

    companion object {
        fun compile(pattern: String): Glob {
            val out = StringBuilder()
            var i = 0
            while (i < pattern.length) {
                val c = pattern[i]
                when {
                    c == '*' && pattern.startsWith("**/", i) -> {
                        out.append("(?:.*/)?")
                        i += 3
                    }

                    c == '*' && pattern.startsWith("**", i) -> {
                        out.append(".*")
                        i += 2
                    }

                    c == '*' -> {
                        out.append("[^/]*")
                        i++
                    }

                    c == '?' -> {
                        out.append("[^/]")
                        i++
                    }

                    else -> {
                        // Every other character is escaped, so regex metacharacters such as . or [
                        // match only themselves.
                        out.append(Regex.escape(c.toString()))
                        i++
                    }
                }
            }
            return Glob(pattern, Regex(out.toString(), RegexOption.IGNORE_CASE))
        }

        /** Why a pattern is unusable, or null. */
        fun validate(pattern: String): String? =
            when {
                pattern.isBlank() -> "the pattern is empty"
                pattern.startsWith("/") -> "patterns are relative to the server folder; remove the leading /"
                pattern.contains('\\') -> "use / as the separator"
                else -> null
            }
    }
}
