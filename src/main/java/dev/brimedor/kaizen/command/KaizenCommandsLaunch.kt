package dev.brimedor.kaizen.command

import java.util.concurrent.CancellationException
import java.util.logging.Level

import kotlinx.coroutines.CoroutineScope

import org.bukkit.command.CommandSender

/**
 * Runs [block] inside [scope] and always frees the busy [key] when it finishes,
 * logging any failure and reporting it to [sender].
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun KaizenCommands.runLaunched(
    scope: CoroutineScope,
    block: suspend CoroutineScope.() -> Unit,
    sender: CommandSender,
    key: String,
) {
    try {
        // Calls block directly with scope as receiver, so this suspends until the block returns or
        // throws.
        scope.block()
    } catch (e: CancellationException) {
        // Never swallow cancellation — let structured concurrency shut the scope down cleanly.
        throw e
    } catch (e: Exception) {
        kaizen.logger.log(Level.SEVERE, "Error while running a Kaizen command", e)
        // The sender gets only the generic message key; the stack trace goes to the log.
        messenger.send(sender, "command.error")
    } finally {
        busy.remove(key) // always free the busy key
    }
}
