/*
 * Creates random session ids and checks their shape.
 */
package dev.brimedor.kaizen.core.crypto

import dev.brimedor.kaizen.core.encoding.Base64Url

object SessionId {

    /**
     * Anchored to exactly 22 base64url characters without padding, the length that generate
     * produces.
     */
    private val PATTERN = Regex("^[A-Za-z0-9_-]{22}$")

    /** 22 unpadded base64url chars = 16 random bytes (128 bits). */
    fun generate(): String = Base64Url.encode(Randomness.bytes(16))

    fun isValid(sid: String): Boolean = PATTERN.matches(sid)
}
