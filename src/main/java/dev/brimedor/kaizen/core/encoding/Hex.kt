package dev.brimedor.kaizen.core.encoding

import java.util.HexFormat

/** Lowercase hexadecimal. */
object Hex {
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    fun encode(bytes: ByteArray): String = HexFormat.of().formatHex(bytes)

    /** True for exactly 64 lowercase hex digits, the form a SHA-256 digest is written in. */
    fun isSha256(text: String): Boolean = SHA256.matches(text)
}
