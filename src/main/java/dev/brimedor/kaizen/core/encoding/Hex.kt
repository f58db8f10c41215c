package dev.brimedor.kaizen.core.encoding

/** Lowercase hexadecimal. */
object Hex {
    private const val DIGITS = "0123456789abcdef"

    private val SHA256 = Regex("^[0-9a-f]{64}$")

    fun encode(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) {
            append(DIGITS[(b.toInt() shr 4) and 0xf])
            append(DIGITS[b.toInt() and 0xf])
        }
    }

    /** True for exactly 64 lowercase hex digits, the form a SHA-256 digest is written in. */
    fun isSha256(text: String): Boolean = SHA256.matches(text)
}
