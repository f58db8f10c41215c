package dev.brimedor.kaizen.core.apply

import dev.brimedor.kaizen.core.crypto.Digests
import dev.brimedor.kaizen.core.crypto.Randomness
import dev.brimedor.kaizen.core.protocol.ProtocolPaths
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Comparator
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Timestamped backups with restore and prune. Each backup is a folder of per-file originals
 * plus a JSON manifest with a before/after digest per file.
 */
class BackupStore(val dir: Path) {
    private val json = Json {
        // With ignoreUnknownKeys, manifests that hold extra fields still decode; encodeDefaults
        // also writes fields left at their defaults, such as status.
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /** Snapshot the BEFORE content of every change, with their after-digests, into a new backup. */
    fun create(
        kind: BackupManifest.Kind,
        actor: String,
        changes: List<FileChange>,
        now: Instant,
        sid: String? = null,
        undoOf: String? = null,
    ): BackupManifest {
        // The ID has the form yyyyMMdd-HHmmss-xxxx in UTC, and the suffix alphabet is a subset of
        // [a-z0-9], so every new ID passes isValidId.
        val id = "${STAMP.format(now)}-" + Randomness.chars("abcdefghijkmnpqrstuvwxyz23456789", 4)
        val root = dir.resolve(id)
        val filesRoot = root.resolve(FILES_DIR)
        Files.createDirectories(filesRoot)
        for (change in changes) {
            val original = filesRoot.resolve(change.path).normalize()
            // normalize() folds any ".." segments, so a path that climbs out of filesRoot fails
            // here before anything is written.
            require(original.startsWith(filesRoot)) { "backup path escapes the backup folder" }
            Files.createDirectories(original.parent)
            AtomicFiles.write(original, change.before)
        }
        val manifest = BackupManifest(
            id = id,
            createdAt = now.toString(),
            kind = kind,
            actor = actor,
            sid = sid,
            undoOf = undoOf,
            files = changes.map {
                BackupFile(it.path, Digests.sha256Hex(it.before), Digests.sha256Hex(it.after))
            },
        )
        // The manifest is written only after every original is copied, so a folder left by a
        // failed copy has no manifest and get() skips it.
        writeManifest(manifest)
        return manifest
    }

    fun markRolledBack(manifest: BackupManifest) {
        // This overwrites the manifest in place under the same ID.
        writeManifest(manifest.copy(status = BackupManifest.Status.ROLLED_BACK))
    }

    /** Raw BEFORE bytes for a file in a backup. Throws
     *  [java.nio.file.NoSuchFileException] when the backup held no such file. */
    fun original(id: String, path: String): ByteArray {
        // The ID is checked before dir.resolve(id), so it cannot name a folder outside dir.
        require(isValidId(id) && ProtocolPaths.isValid(path)) { "invalid backup reference" }
        val filesRoot = dir.resolve(id).resolve(FILES_DIR)
        val f = filesRoot.resolve(path).normalize()
        require(f.startsWith(filesRoot)) { "backup path escapes the backup folder" }
        return Files.readAllBytes(f)
    }

    fun get(id: String): BackupManifest? {
        if (!isValidId(id)) return null
        val file = dir.resolve(id).resolve(MANIFEST)
        if (!Files.isRegularFile(file)) return null
        return try {
            json.decodeFromString<BackupManifest>(Files.readString(file))
        } catch (_: SerializationException) {
            null // a damaged manifest must not take down the whole list
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** All readable backups, newest first. */
    fun list(): List<BackupManifest> {
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { s -> s.toList() }
            .map { it.fileName.toString() }
            .filter { isValidId(it) }
            .mapNotNull { get(it) }
            .sortedWith(Comparator<BackupManifest> { a, b ->
                val tb = runCatching { Instant.parse(b.createdAt) }.getOrElse { Instant.EPOCH }
                val ta = runCatching { Instant.parse(a.createdAt) }.getOrElse { Instant.EPOCH }
                tb.compareTo(ta)
            }.thenByDescending { it.id })
    }

    /**
     * Drop backups older than [maxAge] or beyond [maxCount]. The newest backup is
     * always kept even when nothing is younger.
     */
    fun prune(now: Instant, maxCount: Int, maxAge: Duration): List<String> {
        val deleted = mutableListOf<String>()
        for ((i, backup) in list().withIndex()) { // newest first
            val tooMany = i >= maxCount
            val tooOld = Instant.parse(backup.createdAt).plus(maxAge).isBefore(now)
            // i > 0: the newest backup is kept no matter how old; deletion is best-effort.
            if (i > 0 && (tooMany || tooOld)) {
                // A backup that fails to delete is left out of the result, and pruning goes on
                // with the rest.
                try {
                    deleteTree(dir.resolve(backup.id))
                    deleted += backup.id
                } catch (_: IOException) {
                    continue
                }
            }
        }
        return deleted
    }

    private fun writeManifest(manifest: BackupManifest) {
        AtomicFiles.write(dir.resolve(manifest.id).resolve(MANIFEST), json.encodeToString(manifest).toByteArray())
    }

    private fun deleteTree(root: Path) {
        Files.walk(root).use { walk ->
            walk.sorted(Comparator.reverseOrder()).toList()
        }.forEach { Files.deleteIfExists(it) }
    }

    companion object {
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
        private const val MANIFEST = "manifest.json"
        private const val FILES_DIR = "files"
        private val ID = Regex("^\\d{8}-\\d{6}-[a-z0-9]{4}$")

        fun isValidId(id: String): Boolean = ID.matches(id)
    }
}
