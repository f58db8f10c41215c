package dev.brimedor.kaizen.core.service

import dev.brimedor.kaizen.core.apply.BackupManifest
import dev.brimedor.kaizen.core.apply.FileChange
import dev.brimedor.kaizen.core.files.ConfigCollector

/**
 * A restore plan: the file changes that bring the current copies back to the
 * target backup.
 */
class UndoPlan(
    val target: BackupManifest,
    val changes: List<FileChange>,
    val changedSince: List<String>,
    val unchanged: List<String>,
) {
    /** The plugins the restore touches; empty when no change belongs to a plugin. */
    val plugins: List<String> =
        changes.mapNotNull { ConfigCollector.pluginOf(it.path) }.distinct()

    /** True when the restore touches files outside any plugin folder. */
    val touchesServerFiles: Boolean = changes.any { ConfigCollector.pluginOf(it.path) == null }
}
