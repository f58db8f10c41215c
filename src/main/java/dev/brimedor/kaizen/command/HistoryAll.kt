/*
 * Returns the undo service's history of backup manifests.
 */
package dev.brimedor.kaizen.command

import dev.brimedor.kaizen.core.apply.BackupManifest

internal suspend fun KaizenCommands.allHistory(): List<BackupManifest> =
    kaizen.undo.history()
