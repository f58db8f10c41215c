/*
 * Commits a prepared apply through the applier with the sender's name and returns the resulting
 * backup manifest.
 */
package dev.brimedor.kaizen.command

import dev.brimedor.kaizen.core.apply.BackupManifest
import dev.brimedor.kaizen.core.service.PreparedApply
import org.bukkit.command.CommandSender

internal suspend fun KaizenCommands.confirmManifest(prepared: PreparedApply, sender: CommandSender): BackupManifest =
    kaizen.applier.commit(prepared, sender.name)
