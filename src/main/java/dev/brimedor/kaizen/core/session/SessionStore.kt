package dev.brimedor.kaizen.core.session

import dev.brimedor.kaizen.core.apply.AtomicFiles
import dev.brimedor.kaizen.core.crypto.SessionId
import java.io.IOException
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Persists [SessionRecord]s as one small JSON file each in [dir].
 */
class SessionStore(private val dir: Path) {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    @Synchronized
    fun save(record: SessionRecord) {
        // The id becomes the file name, so it is checked before any path is built; an invalid id
        // throws here, while load only returns null.
        require(SessionId.isValid(record.sid)) { "invalid session id" }
        Files.createDirectories(dir)
        val bytes = json.encodeToString(SessionRecord.serializer(), record).toByteArray(Charsets.UTF_8)
        AtomicFiles.write(fileFor(record.sid), bytes, true)
    }

    @Synchronized
    fun load(sid: String): SessionRecord? {
        // all() passes every "*.json" file name through here, so files whose names are not valid
        // ids are skipped instead of failing the listing.
        if (!SessionId.isValid(sid)) return null
        val file = fileFor(sid)
        if (!Files.isRegularFile(file)) return null
        return try {
            // A corrupt or non-matching file is treated as absent rather than failing the caller.
            json.decodeFromString(SessionRecord.serializer(), Files.readString(file))
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: CharacterCodingException) {
            null
        }
    }

    /** Every readable record, oldest first. */
    @Synchronized
    fun all(): List<SessionRecord> {
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { paths ->
            paths.toList()
                .filter { it.fileName.toString().endsWith(".json") }
                .mapNotNull { load(it.fileName.toString().removeSuffix(".json")) }
                .sortedBy { it.createdAt }
        }
    }

    /** Marks a session with [status] and persists it. No-op if it is unknown. */
    @Synchronized
    fun close(sid: String, status: SessionRecord.Status) {
        val record = load(sid) ?: return
        // Closing always clears the session key, whatever the new status.
        save(record.copy(key = null, status = status))
    }

    /**
     * Deletes session JSON files that expired at least [graceSeconds] ago.
     */
    @Synchronized
    fun prune(now: Instant, graceSeconds: Long = 60L * 60): Int {
        var removed = 0
        for (session in all()) {
            // Example: with expiresAt 12:00:00Z and the default 3600 s grace, the file is kept
            // until 13:00:00Z and deleted from that instant on.
            if (now.isBefore(Instant.parse(session.expiresAt).plusSeconds(graceSeconds))) continue
            try {
                Files.deleteIfExists(fileFor(session.sid))
                removed++
            } catch (_: IOException) {
                // Left in place for the next prune; the remaining records are still processed.
            }
        }
        return removed
    }

    private fun fileFor(sid: String) = dir.resolve("$sid.json")
}
