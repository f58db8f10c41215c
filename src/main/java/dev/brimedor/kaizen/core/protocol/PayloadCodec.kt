/*
 * Turns upload and changes payloads into UTF-8 JSON bytes and back, rejecting input that breaks
 * the protocol. Decoding runs in a fixed order. First, header parses the bytes and checks the
 * format and v fields. Next, decode binds the object to its data class. Finally, decodeUpload or
 * decodeChanges checks the session id, timestamps, digests, paths and placeholder ids. Failures
 * found here surface through fail as a ProtocolException carrying a Reason.
 */
package dev.brimedor.kaizen.core.protocol

import dev.brimedor.kaizen.core.encoding.Hex
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Encodes and decodes the two inner payloads, with the validation they carry over. */
object PayloadCodec {

  /**
   * Unknown keys are ignored, but nothing is coerced or leniently parsed, so a mistyped or quoted
   * value fails binding instead of being repaired.
   */
  val json = Json {
    ignoreUnknownKeys = true
    isLenient = false
    coerceInputValues = false
    explicitNulls = true
  }

  fun encodeUpload(payload: UploadPayload): ByteArray =
      json.encodeToString(UploadPayload.serializer(), payload).toByteArray(Charsets.UTF_8)

  fun encodeChanges(payload: ChangesPayload): ByteArray =
      json.encodeToString(ChangesPayload.serializer(), payload).toByteArray(Charsets.UTF_8)

  /** Decode and validate a `kaizen.upload` payload, bound to [expectedSid]. */
  fun decodeUpload(bytes: ByteArray, expectedSid: String): UploadPayload {
    val root = header(bytes, UploadPayload.FORMAT)
    val payload = decode<UploadPayload>(root) { json.decodeFromJsonElement(UploadPayload.serializer(), it) }

    // Checked before any other field rule, so a payload from another session reports MISMATCH
    // rather than a field error.
    if (payload.sid != expectedSid) fail(Reason.MISMATCH, "upload belongs to a different session")
    payload.createdAt.requireInstant("createdAt")
    payload.expiresAt.requireInstant("expiresAt")

    // Paths are validated before the per-file checks.
    requireUniquePaths(payload.files.map { it.path })
    for (file in payload.files) {
      file.sha256.requireSha256("files[].sha256")
      for (secret in file.secrets) {
        if (!Placeholders.ID_PATTERN.matches(secret.id)) {
          fail(Reason.MALFORMED, "invalid placeholder id")
        }
      }
    }
    return payload
  }

  /** Decode and validate a `kaizen.changes` payload, bound to [expectedSid]. */
  fun decodeChanges(bytes: ByteArray, expectedSid: String): ChangesPayload {
    val root = header(bytes, ChangesPayload.FORMAT)
    val payload = decode<ChangesPayload>(root) { json.decodeFromJsonElement(ChangesPayload.serializer(), it) }

    if (payload.sid != expectedSid) fail(Reason.MISMATCH, "changes belong to a different session")
    payload.uploadSha256.requireSha256("uploadSha256")
    payload.createdAt.requireInstant("createdAt")
    // A changes payload must list at least one file, while an upload with an empty file list
    // passes.
    if (payload.files.isEmpty()) fail(Reason.MALFORMED, "the change set is empty")

    requireUniquePaths(payload.files.map { it.path })
    for (file in payload.files) file.baseSha256.requireSha256("files[].baseSha256")
    return payload
  }

  /** Parse the bytes and check the `format` and `v` headers before binding. */
  private fun header(bytes: ByteArray, format: String): JsonObject {
    val element = try {
      json.parseToJsonElement(EnvelopeCodec.utf8(bytes))
    } catch (e: SerializationException) {
      fail(Reason.MALFORMED, "payload is not valid JSON", e)
    }
    val root = element as? JsonObject ?: fail(Reason.MALFORMED, "payload must be a JSON object")

    // The format header precedes binding so an unexpected format reports as such rather than as a
    // confusing missing-field error.
    val actualFormat = (root["format"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    if (actualFormat != format) fail(Reason.UNSUPPORTED, "expected a $format payload")

    // The takeIf rejects a quoted "1", and longOrNull yields null for 1.5. A missing v also gives
    // null, so the message then reads "payload version null".
    val version = (root["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
    if (version != 1L) {
      fail(Reason.UNSUPPORTED, "payload version $version is not supported")
    }
    return root
  }

  private inline fun <T> decode(root: JsonObject, block: (JsonObject) -> T): T =
      try {
        block(root)
      } catch (e: SerializationException) {
        // A binding failure is reported as MALFORMED here, the same as an IllegalArgumentException
        // below.
        fail(Reason.MALFORMED, "payload has missing or mistyped fields", e)
      } catch (e: IllegalArgumentException) {
        fail(Reason.MALFORMED, "payload has missing or mistyped fields", e)
      }

  private fun requireUniquePaths(paths: List<String>) {
    paths.forEach { ProtocolPaths.require(it) }
    // Duplicates show up as a smaller set, e.g. paths a, b, a give a set of 2 against a list of 3.
    if (paths.toSet().size != paths.size) fail(Reason.PATH, "a path appears more than once")
  }

  private fun String.requireSha256(field: String) {
    if (!Hex.isSha256(this)) fail(Reason.MALFORMED, "$field is not a lowercase SHA-256 hex digest")
  }

  private fun String.requireInstant(field: String) {
    try {
      // The parsed Instant is discarded, so only the ISO-8601 shape is checked, and an expiresAt
      // in the past still passes.
      Instant.parse(this)
    } catch (e: DateTimeParseException) {
      fail(Reason.MALFORMED, "$field is not an ISO-8601 instant", e)
    }
  }
}
