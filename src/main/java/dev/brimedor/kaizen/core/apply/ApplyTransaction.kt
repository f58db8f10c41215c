package dev.brimedor.kaizen.core.apply

import dev.brimedor.kaizen.core.crypto.Digests
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Writes a [FileChange] set all-or-nothing *as the OS allows it*: backup first; then
 * each file in list order via the writer. If a write fails part-way, the files already
 * attempted are restored in reverse and the result is reported truthfully: rolled back,
 * or the files that were not restored plus the backup id to copy back over them by hand.
 */
class ApplyTransaction(
    private val backups: BackupStore,
    private val writer: (Path, ByteArray) -> Unit = { path, bytes -> AtomicFiles.write(path, bytes) },
) {
    /**
     * @throws ApplyFailedException when the files were NOT all written (when
     *   `rolledBack` is true, nothing was left changed).
     */
    fun execute(
        changes: List<FileChange>,
        kind: BackupManifest.Kind,
        actor: String,
        now: Instant,
        sid: String? = null,
        undoOf: String? = null,
    ): BackupManifest {
        require(changes.isNotEmpty()) { "nothing to apply" }
        // Each target may appear only once, so each file has a single before-state for the
        // precheck and rollback.
        require(changes.map { it.target }.toSet().size == changes.size) { "a file appears twice" }

        // Precheck: nothing may have changed since the plan was built.
        for (change in changes) {
            // Failures here come before the backup and before any write, so they report rolledBack
            // true with no backup id.
            val current =
                try {
                    Files.readAllBytes(change.target)
                } catch (e: IOException) {
                    throw ApplyFailedException(
                        "could not read ${change.path}: ${e.message}",
                        rolledBack = true,
                        notRestored = emptyList(),
                        backupId = null,
                        cause = e,
                    )
                }
            if (!current.contentEquals(change.before)) {
                throw ApplyFailedException(
                    "${change.path} changed on disk; nothing was written",
                    rolledBack = true,
                    notRestored = emptyList(),
                    backupId = null,
                    cause = null,
                )
            }
        }

        // Backup before the first byte is written.
        val manifest =
            try {
                // The backup is taken before any write. If it fails, nothing has been written, so
                // the result is still rolledBack true.
                backups.create(kind, actor, changes, now, sid, undoOf)
            } catch (e: IOException) {
                throw ApplyFailedException(
                    "could not create the backup, so nothing was written: ${e.message}",
                    rolledBack = true,
                    notRestored = emptyList(),
                    backupId = null,
                    cause = e,
                )
            }

        val attempted = mutableListOf<FileChange>()
        try {
            for (change in changes) {
                // The change is recorded before the write so that the failing file is restored
                // too, since its write may have got part-way.
                attempted.add(change)
                writer(change.target, change.after)
            }
        } catch (e: Exception) {
            val notRestored = rollback(attempted)
            // A failure to mark the backup must not replace the real write error or the rollback
            // result.
            runCatching { backups.markRolledBack(manifest) }
            // The failing file is always the last one attempted.
            val failed = attempted.last().path
            throw ApplyFailedException(
                if (notRestored.isEmpty()) {
                    "writing $failed failed, so every file was restored: ${e.message}"
                } else {
                    "writing $failed failed and ${notRestored.size} file(s) could not be restored; " +
                        "originals are in backups/${manifest.id}"
                },
                rolledBack = notRestored.isEmpty(),
                notRestored = notRestored,
                backupId = manifest.id,
                cause = e,
            )
        }
        return manifest
    }

    /**
     * Restores [attempted] in reverse: any file that is missing or whose bytes differ
     * from the backed-up *before* content is written back. Files that could not be
     * restored are returned by path.
     */
    private fun rollback(attempted: List<FileChange>): List<String> {
        val notRestored = mutableListOf<String>()
        for (change in attempted.reversed()) {
            try {
                // A missing file counts as differing, so it is written back from before.
                val now = if (Files.exists(change.target)) Files.readAllBytes(change.target) else null
                if (now == null || !Digests.sha256(now).contentEquals(Digests.sha256(change.before))) {
                    // Restores go through AtomicFiles.write, not the injected writer, so a failing
                    // writer does not also block the rollback.
                    AtomicFiles.write(change.target, change.before)
                }
            } catch (_: Exception) {
                // One failed restore does not stop the others; its path is reported instead.
                notRestored.add(change.path)
            }
        }
        return notRestored
    }
}
