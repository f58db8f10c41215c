package dev.brimedor.kaizen.core.protocol

import dev.brimedor.kaizen.core.crypto.Randomness
import dev.brimedor.kaizen.core.crypto.SessionKeys
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seal and open envelopes.
 *
 * Compression happens before encryption: it shrinks the ciphertext, but it also means
 * ciphertext length is a function of plaintext compressibility.
 */
object EnvelopeCodec {
    /** Default cap on a decompressed payload. Callers can pass their own cap to [open]. */
    const val DEFAULT_MAX_PLAINTEXT_BYTES = 32 * 1024 * 1024

    /**
     * The associated data string: binds kind, session and revision to the tag. `rev` is
     * bound as written on the wire, so for uploads both sides must emit `0`.
     */
    fun aad(kind: Kind, sid: String, rev: Long): ByteArray =
        "kaizen/v1|${kind.wire}|$sid|$rev".toByteArray(Charsets.UTF_8)

    /**
     * Seal a plaintext into an envelope. [precompressed], when supplied, is sealed as-is
     * and [plaintext] is ignored.
     */
    fun seal(
        keys: SessionKeys,
        kind: Kind,
        rev: Long,
        plaintext: ByteArray,
        iv: ByteArray = Randomness.bytes(Envelope.IV_BYTES),
        precompressed: ByteArray? = null,
    ): Envelope {
        require(iv.size == Envelope.IV_BYTES) { "IV must be ${Envelope.IV_BYTES} bytes" }
        val compressed = precompressed ?: gzip(plaintext)
        // The AAD format is part of the wire contract. Changing the prefix or the separators makes
        // every existing envelope fail as AUTH.
        val cipher = cipher(Cipher.ENCRYPT_MODE, keyFor(keys, kind), iv).apply { updateAAD(aad(kind, keys.sid, rev)) }
        return Envelope(kind, keys.sid, rev, iv, cipher.doFinal(compressed))
    }

    /**
     * Verify, decrypt and decompress. The session and kind checks precede the tag check,
     * so a message for the wrong session is reported as MISMATCH rather than AUTH.
     */
    fun open(
        keys: SessionKeys,
        expectedKind: Kind,
        envelope: Envelope,
        maxPlaintextBytes: Int = DEFAULT_MAX_PLAINTEXT_BYTES,
    ): ByteArray {
        if (envelope.sid != keys.sid) fail(Reason.MISMATCH, "envelope belongs to a different session")
        if (envelope.kind != expectedKind) {
            fail(Reason.MISMATCH, "expected ${expectedKind.wire} but received ${envelope.kind.wire}")
        }

        // After the checks above, expectedKind equals envelope.kind and keys.sid equals
        // envelope.sid, so the key and AAD match what the sender used.
        val cipher = cipher(Cipher.DECRYPT_MODE, keyFor(keys, expectedKind), envelope.iv)
            .apply { updateAAD(aad(expectedKind, keys.sid, envelope.rev)) }
        val compressed = try {
            cipher.doFinal(envelope.ct)
        } catch (e: AEADBadTagException) {
            fail(Reason.AUTH, "authentication failed: the data was altered or the key is wrong", e)
        }
        // Decompression runs only after the tag has verified, so gunzip never sees unauthenticated
        // bytes.
        return gunzip(compressed, maxPlaintextBytes)
    }

    /** Decode UTF-8 strictly. Invalid sequences fail rather than degrading to U+FFFD,
     * since a replacement character would corrupt the data without any error. */
    fun utf8(bytes: ByteArray): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (e: CharacterCodingException) {
        fail(Reason.MALFORMED, "payload is not valid UTF-8", e)
    }

    fun gzip(bytes: ByteArray): ByteArray {
        // This is only a starting capacity. For example, a 3000-byte input starts with a 1064-byte
        // buffer and grows as needed.
        val out = ByteArrayOutputStream(bytes.size / 3 + 64)
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    /** Decompress while enforcing [limit] incrementally, so a bomb cannot exhaust memory
     * before it is detected.
     *
     * A decompressed payload must also decode as UTF-8, so this fails on non-text. */
    fun gunzip(bytes: ByteArray, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        try {
            GZIPInputStream(ByteArrayInputStream(bytes)).use { input ->
                val buffer = ByteArray(16 * 1024)
                var total = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    total += n
                    // Checking before write keeps out at or below limit. With the default cap,
                    // 33,554,432 bytes pass and one more byte fails. total is a Long, so the sum
                    // cannot overflow.
                    if (total > limit) fail(Reason.OVERSIZE, "decompressed payload is larger than $limit bytes")
                    out.write(buffer, 0, n)
                }
            }
        } catch (e: IOException) {
            fail(Reason.MALFORMED, "payload is not valid gzip", e)
        }
        val decompressed = out.toByteArray()
        // The decoded string is discarded. The call exists only to reject non-text.
        utf8(decompressed) // Throws MALFORMED for non-text payloads.
        return decompressed
    }

    /**
     * Each direction has its own key, so an upload and a changes message never share a key, even
     * with equal IVs.
     */
    private fun keyFor(keys: SessionKeys, kind: Kind): ByteArray = when (kind) {
        Kind.UPLOAD -> keys.up
        Kind.CHANGES -> keys.down
    }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // TAG_BYTES * 8 = 128-bit tag, matching the 16 bytes that parse() requires.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(Envelope.TAG_BYTES * 8, iv))
        }
}
