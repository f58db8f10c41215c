/*
 * Opens an editor session for a scope with the configured lifetime, redaction, reload commands and
 * server info.
 */
package dev.brimedor.kaizen.command

import dev.brimedor.kaizen.core.files.Scope
import dev.brimedor.kaizen.core.service.OpenedEditor
import org.bukkit.command.CommandSender

/**
 * Only the whole seconds of the session lifetime are passed, narrowed to Int.
 */
internal suspend fun KaizenCommands.openEditor(scope: Scope, sender: CommandSender): OpenedEditor =
    kaizen.editor.open(
        scope,
        kaizen.settings.sessionTtl.seconds.toInt(),
        kaizen.settings.redaction,
        kaizen.settings.reloadCommands,
        kaizen.serverInfo,
        sender.name,
    )
