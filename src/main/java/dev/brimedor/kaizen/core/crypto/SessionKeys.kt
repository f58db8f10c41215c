package dev.brimedor.kaizen.core.crypto

import dev.brimedor.kaizen.core.encoding.Base64Url

class SessionKeys(
    /** Raw root secret. */
    val key: ByteArray,
    val sid: String,
) {

    init {
        require(key.size == KEY_BYTES) { "session key must be $KEY_BYTES bytes" }
    }

    /**
     * The sid is the HKDF salt, so one root key gives different subkeys per session.
     */
    private val salt = sid.toByteArray(Charsets.UTF_8)

    /**
     * Each label yields an independent key; renaming one changes that key and every token built on
     * it.
     */
    private fun derive(label: String): ByteArray =
        Digests.hkdfSha256(key, salt, label.toByteArray(Charsets.UTF_8), 32)

    /** Per-direction keys derived from the root key. */
    val up: ByteArray = derive("kaizen/v1/up")
    val down: ByteArray = derive("kaizen/v1/down")

    /** Edit token derived from the root key. */
    val editToken: ByteArray = derive("kaizen/v1/edit-auth")

    /** Hex sha-256 of [editToken]. */
    val editHash: String get() = Digests.sha256Hex(editToken)

    /** base64url form of [key]. */
    val fragmentKey: String get() = Base64Url.encode(key)

    companion object {
        const val KEY_BYTES = 32

        fun generate(): SessionKeys = SessionKeys(Randomness.bytes(KEY_BYTES), SessionId.generate())
    }
}
