package dev.brimedor.kaizen.core.protocol

object ApplyCode {
    const val LENGTH = 8

    // Crockford Base32 alphabet: ambiguous characters (I, L, O, U) excluded.
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    /**
     * Anchored at both ends, so the whole string must match.
     */
    private val PATTERN = Regex("^[${ALPHABET}]{$LENGTH}$")

    /**
     * Uppercases, strips spaces and hyphens, then maps visually ambiguous characters:
     * I -> 1, L -> 1, O -> 0.
     * Returns null if the result doesn't match the Crockford Base32 pattern for an 8-char code.
     */
    fun normalize(input: String): String? {
        val cleaned = buildString {
            for (c in input) {
                val up = c.uppercaseChar()
                when (up) {
                    ' ', '-' -> { /* strip */ }
                    'I', 'L' -> append('1')
                    'O' -> append('0')
                    else -> append(up)
                }
            }
        }
        // Checked after stripping and mapping, so "abcd-efgh" yields "ABCDEFGH". U is never
        // mapped, so it returns null, as does any cleaned length other than 8.
        return if (PATTERN.matches(cleaned)) cleaned else null
    }

    /** Formats a code as "XXXX XXXX" for display. */
    fun display(code: String): String = code.chunked(4).joinToString(" ")
}
