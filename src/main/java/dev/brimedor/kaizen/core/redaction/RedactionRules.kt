/*
 * Decides whether a config key name or a value looks secret, using case-insensitive regex lists.
 * The lists default to built-in patterns or come from compile, which skips any pattern that fails
 * to parse.
 */
package dev.brimedor.kaizen.core.redaction

class RedactionRules(
    val keyPatterns: List<Regex> = DEFAULT_KEY_PATTERNS,
    val valuePatterns: List<Regex> = DEFAULT_VALUE_PATTERNS,
) {
    // Only the last dotted segment of the key, without surrounding quotes, is matched.
    fun isSecretKey(key: String?): Boolean {
        if (key.isNullOrEmpty()) return false
        // For "db.password" the leaf is password, and quotes are trimmed after whitespace, so '
        // "pw" ' becomes pw.
        val leaf = key.substringAfterLast('.').trim().trim('"', '\'')
        // matches needs the whole leaf, so the third default pattern accepts pw but not pwned.
        return keyPatterns.any { it.matches(leaf) }
    }

    /**
     * Unlike keys, a match anywhere in the value counts.
     */
    fun isSecretValue(value: String): Boolean = valuePatterns.any { it.containsMatchIn(value) }

    companion object {
        private val IGNORE_CASE = setOf(RegexOption.IGNORE_CASE)

        val DEFAULT_KEY_PATTERNS: List<Regex> = listOf(
            ".*(password|passwd|passphrase|secret|token|webhook|credential).*",
            ".*(api|access|auth|private|secret|client|license|encryption|signing)[-_. ]?key.*",
            "(pass|pwd|pw|apikey|bearer|cookie|salt|dsn|connection[-_]?string)",
        ).map { Regex(it, IGNORE_CASE) }

        val DEFAULT_VALUE_PATTERNS: List<Regex> = listOf(
            """jdbc:[^\s"']*[?&;](password|pwd)=""",
            """[a-z][a-z0-9+.-]*://[^/\s:@"']+:[^@\s/"']+@""",
            """https://(?:[a-z]+\.)?discord(?:app)?\.com/api/webhooks/\d+/""",
            """https://hooks\.slack\.com/services/""",
            """-----BEGIN [A-Z ]*PRIVATE KEY-----""",
        ).map { Regex(it, IGNORE_CASE) }

        /**
         * Custom lists replace the defaults rather than adding to them. A bad pattern is reported
         * through onError with the first line of its message and left out.
         */
        fun compile(keys: List<String>, values: List<String>, onError: (String, String) -> Unit): RedactionRules {
            fun build(list: List<String>): List<Regex> = list.mapNotNull { p ->
                try {
                    Regex(p, IGNORE_CASE)
                } catch (e: IllegalArgumentException) {
                    onError(p, e.message?.lineSequence()?.firstOrNull() ?: "invalid regular expression")
                    null
                }
            }
            return RedactionRules(build(keys), build(values))
        }
    }
}
