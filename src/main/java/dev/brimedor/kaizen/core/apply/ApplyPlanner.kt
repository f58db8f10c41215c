/*
 * Builds an apply plan from an edited change set. The payload is first checked against the session
 * record's sid and upload hash. Each file's path, base hash and current bytes on disk are then
 * checked, and its secrets are restored before its new bytes are computed. Stale files are
 * collected across the loop and reported in a single failure. Only files whose bytes actually
 * change reach the returned plan.
 */
package dev.brimedor.kaizen.core.apply

import dev.brimedor.kaizen.core.crypto.Digests
import dev.brimedor.kaizen.core.files.ConfigCollector
import dev.brimedor.kaizen.core.files.PathGuard
import dev.brimedor.kaizen.core.protocol.ChangesPayload
import dev.brimedor.kaizen.core.protocol.Lang
import dev.brimedor.kaizen.core.protocol.ProtocolException
import dev.brimedor.kaizen.core.protocol.ProtocolPaths
import dev.brimedor.kaizen.core.protocol.Reason
import dev.brimedor.kaizen.core.redaction.RedactionRules
import dev.brimedor.kaizen.core.redaction.Redactor
import dev.brimedor.kaizen.core.session.SessionRecord
import java.io.IOException
import java.nio.file.Files

/**
 * Turns a validated [ChangesPayload] into the bytes that will actually be written.
 *
 * The current file is redacted the same way as at upload, and the placeholders in the
 * edited content are swapped back for those originals, so untouched secrets stay
 * byte-exact. Files whose restored bytes equal the current bytes are left out.
 */
object ApplyPlanner {
    internal fun plan(
        record: SessionRecord,
        changes: ChangesPayload,
        guard: PathGuard,
        rules: RedactionRules,
    ): ApplyPlan {
        // Both identity checks run before any file is read, so a payload from another session or
        // upload is rejected without touching disk.
        if (changes.sid != record.sid) fail(Reason.MISMATCH, "these changes belong to a different session")
        if (changes.uploadSha256 != record.uploadSha256) fail(Reason.MISMATCH, "these changes were made against a different upload")

        val stale = mutableListOf<String>()
        val planned = mutableListOf<PlannedFile>()
        for (file in changes.files) {
            ProtocolPaths.require(file.path)
            // A path that passes ProtocolPaths.require is still refused if the session's file map
            // has no entry for it.
            val uploadedHash =
                record.files[file.path]
                    ?: fail(Reason.PATH, "${ProtocolPaths.printable(file.path)} was not part of this editor session")
            if (file.baseSha256 != uploadedHash) fail(Reason.MISMATCH, "${file.path} was edited from a different version")
            val target = guard.resolve(file.path)
            val before =
                try {
                    Files.readAllBytes(target)
                } catch (e: IOException) {
                    stale.add(file.path)
                    continue
                }
            if (Digests.sha256Hex(before) != uploadedHash) {
                stale.add(file.path)
                continue
            }
            val currentText = ConfigCollector.decodeUtf8(before) ?: fail(Reason.MISMATCH, "${file.path} is no longer valid UTF-8")
            // Redacting the current text with the same rules and record.tag rebuilds the
            // placeholder-to-original map that restore needs.
            val redacted = Redactor.redact(currentText, Lang.forPath(file.path), rules, record.tag)
            val restored = Redactor.restore(file.content, record.tag, redacted.originals)
            val after = restored.content.toByteArray(Charsets.UTF_8)
            // Unchanged files produce no PlannedFile and are not written.
            if (after.contentEquals(before)) continue
            // Removed secrets are reported by key when their id maps to one, otherwise by the raw
            // id.
            val keysById = redacted.secrets.associate { it.id to it.key }
            planned.add(
                PlannedFile(
                    FileChange(file.path, target, before, after),
                    ConfigCollector.pluginOf(file.path),
                    LineDiff.stat(currentText, restored.content),
                    restored.removed.map { keysById[it] ?: it },
                ),
            )
        }
        // This runs before the empty check, so a payload whose files are all stale fails with
        // MISMATCH, not MALFORMED.
        if (stale.isNotEmpty()) {
            fail(
                Reason.MISMATCH,
                "changed on disk since the editor was opened: " +
                    stale.joinToString { ProtocolPaths.printable(it) } + ". Open a new editor to edit the current version.",
            )
        }
        // For example, two files whose restored bytes equal their current bytes leave the list
        // empty.
        if (planned.isEmpty()) fail(Reason.MALFORMED, "the change set doesn't change anything")
        return ApplyPlan(record.sid, planned.sortedBy { it.path })
    }

    private fun fail(
        reason: Reason,
        message: String,
    ): Nothing = throw ProtocolException(reason, message)
}
