/*
 * Tests the protocol layer with one generated key set. EnvelopeCodec seals and opens envelopes,
 * which must survive encode and Envelope.parse. PayloadCodec.decodeChanges validates a change set
 * against the expected sid, and ApplyCode.normalize canonicalises typed codes. Each failure is
 * told apart by ProtocolException.reason.
 */
package dev.brimedor.kaizen.core

import dev.brimedor.kaizen.core.crypto.SessionKeys
import dev.brimedor.kaizen.core.protocol.ApplyCode
import dev.brimedor.kaizen.core.protocol.ChangedFile
import dev.brimedor.kaizen.core.protocol.ChangesPayload
import dev.brimedor.kaizen.core.protocol.Envelope
import dev.brimedor.kaizen.core.protocol.EnvelopeCodec
import dev.brimedor.kaizen.core.protocol.Kind
import dev.brimedor.kaizen.core.protocol.PayloadCodec
import dev.brimedor.kaizen.core.protocol.ProtocolException
import dev.brimedor.kaizen.core.protocol.Reason
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ProtocolTest {
    private val keys = SessionKeys.generate()

    /**
     * Fails the test unless the block throws ProtocolException, and returns its reason.
     */
    private fun reason(block: () -> Unit) = assertFailsWith<ProtocolException> { block() }.reason

    @Test
    fun `an envelope opens only with its own key, kind and unaltered bytes`() {
        val sealed = EnvelopeCodec.seal(keys, Kind.CHANGES, 3, "hello".toByteArray())
        val parsed = Envelope.parse(sealed.encode())
        assertContentEquals("hello".toByteArray(), EnvelopeCodec.open(keys, Kind.CHANGES, parsed))
        // A wrong kind or another session's keys are caught as MISMATCH, while the same sid with
        // another key fails decryption as AUTH.
        assertEquals(Reason.MISMATCH, reason { EnvelopeCodec.open(keys, Kind.UPLOAD, parsed) })
        assertEquals(Reason.MISMATCH, reason { EnvelopeCodec.open(SessionKeys.generate(), Kind.CHANGES, parsed) })
        assertEquals(Reason.AUTH, reason { EnvelopeCodec.open(SessionKeys(ByteArray(32), keys.sid), Kind.CHANGES, parsed) })
        // One changed ciphertext byte, or a changed rev, fails as AUTH, so rev is covered by the
        // authentication.
        val tampered = parsed.copy(ct = parsed.ct.copyOf().also { it[0] = (it[0] + 1).toByte() })
        assertEquals(Reason.AUTH, reason { EnvelopeCodec.open(keys, Kind.CHANGES, tampered) })
        assertEquals(Reason.AUTH, reason { EnvelopeCodec.open(keys, Kind.CHANGES, parsed.copy(rev = 4)) })
        // A rev of 0 is refused while parsing, and so is an algorithm other than A256GCM.
        assertEquals(Reason.MALFORMED, reason { Envelope.parse(sealed.encode().replace("\"rev\":3", "\"rev\":0")) })
        assertEquals(Reason.UNSUPPORTED, reason { Envelope.parse(sealed.encode().replace("A256GCM", "none")) })
    }

    @Test
    fun `a change set must be a valid kaizen changes payload for its session`() {
        val sha = "a".repeat(64)
        fun changes(vararg files: ChangedFile, sid: String = keys.sid) =
            PayloadCodec.encodeChanges(ChangesPayload(sid = sid, uploadSha256 = sha, createdAt = "2026-01-01T00:00:00Z", files = files.toList()))
        val file = ChangedFile("server.properties", sha, "x")
        assertEquals(listOf(file), PayloadCodec.decodeChanges(changes(file), keys.sid).files)
        // An empty file list is MALFORMED, and a repeated or climbing path is PATH.
        assertEquals(Reason.MALFORMED, reason { PayloadCodec.decodeChanges(changes(), keys.sid) })
        assertEquals(Reason.PATH, reason { PayloadCodec.decodeChanges(changes(file, file), keys.sid) })
        assertEquals(Reason.PATH, reason { PayloadCodec.decodeChanges(changes(file.copy(path = "../x.yml")), keys.sid) })
        // Upper-case hex fails, so digests must be lower case.
        assertEquals(Reason.MALFORMED, reason { PayloadCodec.decodeChanges(changes(file.copy(baseSha256 = "A".repeat(64))), keys.sid) })
        assertEquals(Reason.MISMATCH, reason { PayloadCodec.decodeChanges(changes(file, sid = "x"), keys.sid) })
        // The upload format is not accepted where changes are expected.
        assertEquals(Reason.UNSUPPORTED, reason { PayloadCodec.decodeChanges("""{"format":"kaizen.upload","v":1}""".toByteArray(), keys.sid) })
    }

    @Test
    fun `apply codes are normalised from what people type`() {
        assertEquals("K7M2QX9P", ApplyCode.normalize("k7m2-qx9p"))
        // Case, dashes and spaces are ignored, and i and o are read as 1 and 0.
        assertEquals("10000000", ApplyCode.normalize("io00 0000"))
        // U is not accepted, and the code must have eight characters.
        assertNull(ApplyCode.normalize("K7M2QX9U"))
        assertNull(ApplyCode.normalize("K7M2QX9"))
    }
}
