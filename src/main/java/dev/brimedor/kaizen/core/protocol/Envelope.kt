/*
 * Holds one sealed message and converts it to and from its JSON wire form. encode and toJson write
 * seven fixed fields, with the IV and ciphertext as base64url. parse turns text into a JSON
 * element, and fromJson then checks the version, algorithm, kind, revision rules and byte lengths
 * before it builds the envelope. A bad version or algorithm is reported as UNSUPPORTED, and every
 * other failed check as MALFORMED. equals and hashCode compare the byte arrays by content.
 */
package dev.brimedor.kaizen.core.protocol

import dev.brimedor.kaizen.core.encoding.Base64Url
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * An upload or download envelope.
 */
data class Envelope(
    val kind: Kind,
    val sid: String,
    val rev: Long,
    /** 12-byte IV. Must not be reused with the same key. */
    val iv: ByteArray,
    val ct: ByteArray,
) {
    fun encode(): String = toJson().toString()

    /**
     * v and alg come from the constants, not from instance fields, so every encoded envelope
     * claims version 1 and A256GCM.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("v", VERSION)
        put("alg", ALG)
        put("kind", kind.wire)
        put("sid", sid)
        put("rev", rev)
        put("iv", Base64Url.encode(iv))
        put("ct", Base64Url.encode(ct))
    }

    // ByteArray fields need explicit equality for data class.
    override fun equals(other: Any?): Boolean = other is Envelope &&
        kind == other.kind && sid == other.sid && rev == other.rev &&
        iv.contentEquals(other.iv) && ct.contentEquals(other.ct)

    /**
     * Fields are combined in the order equals compares them, and content hashes give two envelopes
     * with equal bytes in different arrays the same hash.
     */
    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + sid.hashCode()
        result = 31 * result + rev.hashCode()
        result = 31 * result + iv.contentHashCode()
        return 31 * result + ct.contentHashCode()
    }

    companion object {
        const val VERSION = 1 // The only version this codec reads or writes.
        const val ALG = "A256GCM" // AES-256-GCM.
        const val IV_BYTES = 12
        const val TAG_BYTES = 16 // GCM appends its tag to the ciphertext.

        /** Parse and validate a wire-format envelope. */
        fun parse(text: String): Envelope {
            // Only IllegalArgumentException is caught here, which kotlinx.serialization raises for
            // malformed JSON text.
            val element = try {
                Json.parseToJsonElement(text)
            } catch (e: IllegalArgumentException) {
                fail(Reason.MALFORMED, "envelope is not valid JSON", e)
            }
            return fromJson(element)
        }

        fun fromJson(element: JsonElement): Envelope {
            val obj = element as? JsonObject ?: fail(Reason.MALFORMED, "envelope must be a JSON object")

            val v = obj.int("v")
            // v is read as a Long, so VERSION is widened to compare; a value such as 1.0 already
            // fails inside int before this check.
            if (v != VERSION.toLong()) fail(Reason.UNSUPPORTED, "envelope version $v is not supported (expected $VERSION)")

            val alg = obj.str("alg")
            if (alg != ALG) fail(Reason.UNSUPPORTED, "algorithm $alg is not supported")

            val kind = Kind.fromWire(obj.str("kind"))
                ?: fail(Reason.MALFORMED, "envelope.kind is unknown")
            val sid = obj.str("sid")
            val rev = obj.int("rev")
            // For example, an upload with rev 3 or a changes envelope with rev 0 is rejected.
            if (kind == Kind.UPLOAD && rev != 0L) fail(Reason.MALFORMED, "an upload must have rev 0")
            if (kind == Kind.CHANGES && rev < 1) fail(Reason.MALFORMED, "changes must have rev >= 1")

            // A checked decode: garbled input fails here as MALFORMED rather than later as AUTH.
            val iv = Base64Url.decodeOrNull(obj.str("iv"))
                ?: fail(Reason.MALFORMED, "envelope.iv is not base64url")
            if (iv.size != IV_BYTES) fail(Reason.MALFORMED, "envelope.iv must be $IV_BYTES bytes")

            val ct = Base64Url.decodeOrNull(obj.str("ct"))
                ?: fail(Reason.MALFORMED, "envelope.ct is not base64url")
            // A ct of exactly 16 bytes holds only the tag, which means an empty encrypted payload.
            if (ct.size < TAG_BYTES) fail(Reason.MALFORMED, "envelope.ct is shorter than the GCM tag")

            return Envelope(kind, sid, rev, iv, ct)
        }

        private fun JsonObject.str(name: String): String {
            val prim = this[name] as? JsonPrimitive
            if (prim == null || !prim.isString) fail(Reason.MALFORMED, "envelope.$name must be a string")
            return prim.content
        }

        private fun JsonObject.int(name: String): Long {
            val prim = this[name] as? JsonPrimitive
            // A quoted number such as "5" is rejected, because string primitives are skipped
            // before longOrNull is tried.
            val value = if (prim == null || prim.isString) null else prim.longOrNull
            return value ?: fail(Reason.MALFORMED, "envelope.$name must be an integer")
        }
    }
}
