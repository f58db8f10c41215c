package dev.brimedor.kaizen.core.encoding

import java.util.Base64

/** Base64url (RFC 4648 §5), written without padding. */
object Base64Url {
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** The decoded bytes, or null when [text] is not base64url. */
    fun decodeOrNull(text: String): ByteArray? = try {
        Base64.getUrlDecoder().decode(text)
    } catch (_: IllegalArgumentException) {
        null
    }
}
