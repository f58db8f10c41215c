/*
 * Wraps a 32-byte owner secret that serves as a base64url bearer token and as the HMAC key for
 * per-session hashes.
 */
package dev.brimedor.kaizen.core.crypto

import dev.brimedor.kaizen.core.encoding.Base64Url

class OwnerSecret(private val secret: ByteArray) {

    init {
        require(secret.size == BYTES) { "owner secret must be $BYTES bytes" }
    }

    /** Base64url form of the secret, used as bearer token. */
    val bearer: String get() = Base64Url.encode(secret)

    /**
     * Hex sha-256 of hmac-sha256(secret, sid).
     */
    fun hashFor(sid: String): String =
        Digests.sha256Hex(Digests.hmacSha256(secret, sid.toByteArray(Charsets.UTF_8)))

    companion object {
        const val BYTES = 32

        fun generate(): OwnerSecret = OwnerSecret(Randomness.bytes(BYTES))

        // Trims whitespace and returns null for bad base64url or a wrong length, whereas the
        // constructor throws on a wrong length.
        fun parse(text: String): OwnerSecret? {
            val bytes = Base64Url.decodeOrNull(text.trim()) ?: return null
            return if (bytes.size == BYTES) OwnerSecret(bytes) else null
        }
    }
}
