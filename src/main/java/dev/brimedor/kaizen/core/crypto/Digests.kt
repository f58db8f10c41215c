/*
 * Wraps JDK SHA-256 and HMAC-SHA256 and builds HKDF key derivation from them. The extract step
 * runs through hmacSha256, and the expand loop reuses one Mac keyed with the extracted key.
 */
package dev.brimedor.kaizen.core.crypto

import dev.brimedor.kaizen.core.encoding.Hex
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Digests {

    fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    fun sha256Hex(bytes: ByteArray): String = Hex.encode(sha256(bytes))

    fun hmacSha256(key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message)
    }

    /** Constant-time equality for secret comparisons. */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    /**
     * HKDF (RFC 5869) over SHA-256.
     */
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The block counter is a single byte, so at most 255 blocks of 32 bytes can be produced.
        require(length in 1..255 * 32) { "invalid HKDF output length $length" }
        // An empty salt becomes 32 zero bytes, the SHA-256 output size.
        val prk = hmacSha256(if (salt.isEmpty()) ByteArray(32) else salt, ikm)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        // Each block is HMAC over the previous block, info and counter. A length of 40 takes two
        // rounds, copying 32 bytes and then 8.
        while (offset < length) {
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous = mac.doFinal()
            val n = minOf(previous.size, length - offset)
            previous.copyInto(out, offset, 0, n)
            offset += n
            counter++
        }
        return out
    }
}
