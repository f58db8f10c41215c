package dev.brimedor.kaizen.core.service

import dev.brimedor.kaizen.core.apply.ApplyTransaction
import dev.brimedor.kaizen.core.apply.BackupManifest
import dev.brimedor.kaizen.core.apply.BackupStore
import dev.brimedor.kaizen.core.apply.FileChange
import dev.brimedor.kaizen.core.crypto.Digests
import dev.brimedor.kaizen.core.files.PathGuard
import dev.brimedor.kaizen.core.protocol.ProtocolException
import java.io.IOException
import java.nio.file.Files
import java.time.Clock

/**
 * Plans and applies undo: restoring each file to the bytes it held before a
 * backed-up apply.
 *
 * Undo goes through the same [ApplyTransaction] as apply, so it itself leaves
 * a backup in the history.
 *
 * A backup's stored original may not be used if its digest no longer matches
 * the manifest, and every restore path is resolved through the [PathGuard]
 * again at undo time.
 */
class UndoService internal constructor(
    private val backups: BackupStore,
    private val guard: PathGuard,
    private val transaction: ApplyTransaction,
    private val clock: Clock = Clock.systemUTC(),
) {
    /** The recorded backups, as listed by the [BackupStore]. */
    fun history(): List<BackupManifest> = backups.list()

    /**
     * Builds an undo plan.
     *
     *  - With no [backupId] the target is the first listed backup whose status
     *    is [BackupManifest.Status.APPLIED].
     *  - With an explicit [backupId] it undoes that specific backup.
     *
     * Files that were changed after the apply are still restored, but are
     * reported in the plan.
     */
    fun plan(backupId: String?): UndoPlan {
        // With no id, the pick depends on the order the BackupStore lists backups in. Backups with
        // any other status are skipped.
        val target = if (backupId == null) {
            backups.list().firstOrNull { it.status == BackupManifest.Status.APPLIED }
                ?: throw KaizenException("undo.nothing", "there is nothing to undo yet")
        } else {
            (if (BackupStore.isValidId(backupId)) backups.get(backupId) else null)
                ?: throw KaizenException("undo.not-found", "there is no backup called $backupId")
        }
        // Only an explicit id can reach this point with a ROLLED_BACK backup, because the default
        // pick already filters for APPLIED.
        if (target.status == BackupManifest.Status.ROLLED_BACK) {
            throw KaizenException("undo.rolled-back", "that apply was already rolled back")
        }

        val changes = mutableListOf<FileChange>()
        val changedSince = mutableListOf<String>()
        val already = mutableListOf<String>()

        // Any failing entry aborts the whole plan. Nothing has been written by then, so the files
        // stay untouched.
        for (entry in target.files) {
            val path = try {
                guard.resolve(entry.path)
            } catch (e: ProtocolException) {
                throw KaizenException("undo.failed", "${entry.path} can't be restored: ${e.message}")
            }

            val original = try {
                backups.original(target.id, entry.path)
            } catch (e: IOException) {
                throw KaizenException("undo.failed", "the backup of ${entry.path} is missing (${e.message})")
            }
            // The backup is an input like any other: refuse to restore anything
            // whose digest no longer matches what the manifest recorded.
            if (Digests.sha256Hex(original) != entry.before) {
                throw KaizenException(
                    "undo.failed",
                    "the backup of ${entry.path} was modified, so it can't be trusted",
                )
            }

            val current = try {
                Files.readAllBytes(path)
            } catch (e: IOException) {
                throw KaizenException("undo.failed", "could not read ${entry.path}: ${e.message}")
            }

            // Files already holding their original bytes are not rewritten. They are listed in the
            // plan instead.
            if (current.contentEquals(original)) {
                already += entry.path
                continue
            }

            // A file whose digest no longer matches the `after` recorded at
            // apply time was changed since; it is still restored, but reported.
            if (Digests.sha256Hex(current) != entry.after) {
                changedSince += entry.path
            }
            // The current bytes are carried along so the transaction can back them up before
            // overwriting.
            changes += FileChange(entry.path, path, current, original)
        }

        // If every file already matches, this is an error rather than an empty undo that would
        // still record a backup.
        if (changes.isEmpty()) {
            throw KaizenException("undo.identical", "the files already match how they were before ${target.id}")
        }
        return UndoPlan(target, changes, changedSince, already)
    }

    /** Restores the planned files, recording an `undo` backup. */
    fun commit(plan: UndoPlan, actor: String): BackupManifest {
        // The undo's own backup records which backup it reversed.
        return transaction.execute(
            changes = plan.changes,
            kind = BackupManifest.Kind.UNDO,
            actor = actor,
            now = clock.instant(),
            undoOf = plan.target.id,
        )
    }
}
