/*
 * Handles an editor request from a sender. It applies a ten-second cooldown per sender and turns
 * the target text into a scope. It then opens the session on the IO dispatcher and reports the
 * link, counts and skipped files. Failures from opening become messages and end the command early.
 */
package dev.brimedor.kaizen.command

import dev.brimedor.kaizen.core.files.Scope
import dev.brimedor.kaizen.core.service.KaizenException
import dev.brimedor.kaizen.core.http.ApiException
import dev.brimedor.kaizen.platform.Messenger.Companion.arg
import dev.brimedor.kaizen.platform.Messenger.Companion.tag
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender

internal suspend fun KaizenCommands.runEditor(sender: CommandSender, target: String) {
    val senderKey = KaizenCommands.senderKey(sender)
    val last = lastEditor[senderKey]
    if (last != null && Duration.between(last, Instant.now()) < Duration.ofSeconds(10)) {
        messenger.send(sender, "editor.cooldown")
        return
    }
    // The timestamp is stored before opening, so failed attempts also start the cooldown.
    lastEditor[senderKey] = Instant.now()

    val scope = when (target.lowercase()) {
        "server"  -> Scope.Server
        "all", "*" -> Scope.All
        else -> Scope.Plugin(kaizen.collector.pluginFolders().firstOrNull { it.equals(target, ignoreCase = true) } ?: target)
    }
    messenger.send(sender, "editor.opening", tag("scope", scope.wire))

    val editor = try {
        // Exceptions other than the two caught below propagate to the caller.
        withContext(Dispatchers.IO) { openEditor(scope, sender) }
    } catch (e: KaizenException) {
        if (e.key == "editor.nothing-found") messenger.send(sender, e.key, tag("scope", scope.wire))
        else messenger.send(sender, "editor.failed", tag("reason", e.message ?: e.key))
        return
    } catch (e: ApiException) {
        messenger.send(sender, "editor.failed", tag("reason", e.message ?: "network error"))
        return
    }

    // Remaining lifetime rounded up to whole minutes, at least one
    val minutes = ((Duration.between(Instant.now(), editor.expiresAt).seconds + 59) / 60).coerceAtLeast(1)
    messenger.sendFor(sender, "editor.ready", arg("link", editor.link), tag("minutes", minutes))
    messenger.send(sender, "editor.details", tag("files", editor.fileCount), tag("secrets", editor.secretCount))
    val skipped = editor.skipped
    if (skipped.isNotEmpty()) {
        val joiner = if (sender is ConsoleCommandSender) ", " else "\n"
        // At most 15 entries are listed, with an ellipsis added when more were skipped.
        val list = skipped.take(15).joinToString(joiner) { "${it.path} (${it.reason.description})" } +
            if (skipped.size > 15) " …" else ""
        messenger.sendFor(sender, "editor.skipped", tag("count", skipped.size), tag("list", list))
    }
    if (sender is ConsoleCommandSender) {
        kaizen.logger.info("The editor link above contains the session key and is also in the server log; it expires in $minutes minutes.")
    }
}
