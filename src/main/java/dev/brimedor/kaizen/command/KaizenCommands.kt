/*
 * Exposes a `/kaizen` command tree whose handlers validate a sender, fetch or plan changes off the
 * main thread, and print the results through the messenger. Apply and undo both run in two steps:
 * the first step stores a prepared change in `kaizen.confirmations` and shows a token, and a later
 * confirm or cancel with that token consumes it. Commits share one mutex, so two confirmed writes
 * never overlap, and a per-sender busy set refuses a new command while that sender's previous one
 * is still running. History paging and relative ages are computed locally from the manifests that
 * the undo service returns.
 */
package dev.brimedor.kaizen.command

import dev.brimedor.kaizen.Kaizen
import dev.brimedor.kaizen.config.ConfigException
import dev.brimedor.kaizen.core.apply.ApplyFailedException
import dev.brimedor.kaizen.core.apply.BackupManifest
import dev.brimedor.kaizen.core.apply.LineDiff
import dev.brimedor.kaizen.core.http.ApiException
import dev.brimedor.kaizen.core.protocol.ProtocolException
import dev.brimedor.kaizen.core.protocol.Reason
import dev.brimedor.kaizen.core.service.KaizenException
import dev.brimedor.kaizen.core.service.PreparedApply
import dev.brimedor.kaizen.core.service.UndoPlan
import org.incendo.cloud.bukkit.CloudBukkitCapabilities
import org.incendo.cloud.exception.ArgumentParseException
import org.incendo.cloud.exception.CommandExecutionException
import org.incendo.cloud.exception.InvalidSyntaxException
import org.incendo.cloud.exception.NoPermissionException
import org.incendo.cloud.execution.ExecutionCoordinator
import org.incendo.cloud.paper.LegacyPaperCommandManager
import org.incendo.cloud.parser.standard.IntegerParser
import org.incendo.cloud.parser.standard.StringParser
import org.incendo.cloud.suggestion.SuggestionProvider
import dev.brimedor.kaizen.platform.Messenger
import dev.brimedor.kaizen.platform.Messenger.Companion.arg
import dev.brimedor.kaizen.platform.Messenger.Companion.tag

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * The `/kaizen` command tree (alias `/kz`): editor, apply, confirm, cancel, history, undo and reload.
 * Service calls run on the IO dispatcher; chat output happens on the main dispatcher.
 */
class KaizenCommands(
    internal val kaizen: Kaizen
) {
    /**
     * With the simple coordinator, command handlers run on whichever thread dispatched the
     * command; each handler then hands its real work to `launch` or finishes synchronously, as
     * `cancel` does.
     */
    private val manager =
        LegacyPaperCommandManager.createNative(kaizen.plugin, ExecutionCoordinator.simpleCoordinator())

    /** Senders whose previous command is still running. */
    internal val busy = ConcurrentHashMap.newKeySet<String>()

    /** Per-sender timestamps for the editor command. */
    internal val lastEditor = ConcurrentHashMap<String, Instant>()

    /** Serialises config writes: a second apply or undo waits for the first to finish. */
    private val writeLock = Mutex()

    /**
     * The getter reads `kaizen.messenger` on every access, so whatever instance the plugin
     * currently holds is used rather than one captured at construction.
     */
    internal val messenger: Messenger
        get() = kaizen.messenger

    fun register() {
        // Brigadier registration may fail on some server builds; that must not take the plugin down,
        // so a failure is ignored. Without Brigadier, asynchronous completions are used when available.
        if (manager.hasCapability(CloudBukkitCapabilities.NATIVE_BRIGADIER)) {
            runCatching { manager.registerBrigadier() }
        } else if (manager.hasCapability(CloudBukkitCapabilities.ASYNCHRONOUS_COMPLETION)) {
            // Runs only when native Brigadier is absent; if Brigadier is present but
            // `registerBrigadier` throws, this branch is skipped anyway.
            manager.registerAsynchronousCompletions()
        }
        registerExceptionHandlers()
        // Every leaf below starts from this builder, so each subcommand answers under both
        // `/kaizen` and `/kz`.
        val root = manager.commandBuilder("kaizen", "kz")

        // /kz editor [all|server|<folder>] — open the file editor for the chosen target.
        manager.command(
            root.literal("editor")
                .permission("kaizen.command.editor")
                .optional(
                    "target",
                    StringParser.quotedStringParser(),
                    SuggestionProvider.blockingStrings { _, _ ->
                        val folders = runCatching { kaizen.collector.pluginFolders() }.getOrElse { emptyList() }
                        // The two fixed words always come first; if listing plugin folders throws,
                        // the suggestions fall back to just these two.
                        listOf("all", "server") + folders
                    }
                )
                .handler { ctx -> editor(ctx.sender(), ctx.getOrDefault("target", "all")) }
        )

        // Each leaf declares its own `kaizen.command.*` node.
        manager.command(
            root.literal("apply")
                .permission("kaizen.command.apply")
                .required("code", StringParser.stringParser())
                .handler { ctx -> apply(ctx.sender(), ctx.get("code")) }
        )
        // Confirm and cancel are gated by the apply node, yet they settle both kinds of pending
        // entry, apply and undo alike.
        manager.command(
            root.literal("confirm")
                .permission("kaizen.command.apply")
                .required("token", StringParser.stringParser())
                .handler { ctx -> confirm(ctx.sender(), ctx.get("token")) }
        )
        manager.command(
            root.literal("cancel")
                .permission("kaizen.command.apply")
                .required("token", StringParser.stringParser())
                .handler { ctx -> cancel(ctx.sender(), ctx.get("token")) }
        )
        // The parser's minimum of 1 rejects zero or negative pages before the handler runs; larger
        // pages are clamped later, in `history`.
        manager.command(
            root.literal("history")
                .permission("kaizen.command.history")
                .optional("page", IntegerParser.integerParser(1))
                .handler { ctx -> history(ctx.sender(), ctx.getOrDefault("page", 1)) }
        )
        // Suggests at most 10 ids, taken only from manifests still marked APPLIED, in the order
        // `history()` returns them.
        manager.command(
            root.literal("undo")
                .permission("kaizen.command.undo")
                .optional(
                    "id",
                    StringParser.stringParser(),
                    SuggestionProvider.blockingStrings { _, _ ->
                        runCatching { kaizen.undo.history().filter { it.status == BackupManifest.Status.APPLIED }.take(10).map { it.id } }
                            .getOrElse { emptyList() }
                    }
                )
                .handler { ctx -> undo(ctx.sender(), ctx.optional<String>("id").orElse(null)) }
        )
        manager.command(
            root.literal("reload")
                .permission("kaizen.command.reload")
                .handler { ctx -> reload(ctx.sender()) }
        )
    }

    // --- /kz editor ---------------------------------------------------------------------------

    private fun editor(sender: CommandSender, target: String) {
        // All of the editor's work happens in `runEditor`; this wrapper only adds the busy check
        // and the error handling from `launch`.
        launch(sender) { runEditor(sender, target) }
    }

    // --- /kz apply ----------------------------------------------------------------------------

    private fun apply(sender: CommandSender, code: String) {
        launch(sender) {
            messenger.send(sender, "apply.fetching")
            val prepared = try {
                // Fetching and preparing the change can block, so it runs on IO; the coroutine
                // then resumes on the main dispatcher before any chat output is sent.
                withContext(Dispatchers.IO) { preparedApply(code) }
            } catch (e: Exception) {
                // Cancellation must propagate so the coroutine stops, instead of being reported to
                // the sender as an apply failure.
                if (e is CancellationException) throw e
                messenger.send(sender, "apply.failed", tag("reason", describe(e)))
                return@launch
            }
            // The entry is keyed by sender, so only the same player or console can later confirm
            // or cancel it with the returned token.
            val token = kaizen.confirmations.put(senderKey(sender), prepared)
            val plan = prepared.plan
            // Totals are summed over all files: two files with +3/−1 and +2/−0 give "2 files, 5
            // added, 1 removed".
            messenger.send(sender, "apply.header", tag("files", plan.files.size), tag("added", plan.files.sumOf { it.stat.added }), tag("removed", plan.files.sumOf { it.stat.removed }))
            plan.files.forEach { file ->
                messenger.send(sender, "apply.file", tag("path", file.path), tag("added", file.stat.added), tag("removed", file.stat.removed))
                file.removedSecrets.forEach { key -> messenger.send(sender, "apply.removed-secret", tag("key", key)) }
            }
            messenger.sendFor(sender, "apply.buttons", arg("token", token))
        }
    }

    /** Commits the pending apply or undo stored under [token] for this sender, if there is one. */
    private fun confirm(sender: CommandSender, token: String) {
        launch(sender) {
            // `remove` consumes the entry and is given the current time along with the key and
            // token, so a token can settle at most one commit; any other result leads to
            // `apply.no-pending`.
            when (val pending = kaizen.confirmations.remove(senderKey(sender), token, Instant.now())) {
                is PreparedApply -> commitApply(sender, pending)
                is UndoPlan -> commitUndo(sender, pending)
                else -> messenger.send(sender, "apply.no-pending")
            }
        }
    }

    private suspend fun commitApply(sender: CommandSender, prepared: PreparedApply) {
        messenger.send(sender, "apply.writing")
        val manifest = try {
            // The lock is taken before switching to IO and held for the whole write, so a second
            // confirmed apply or undo waits here. Exceptions other than the two caught below reach
            // `launch` and produce `command.error`.
            writeLock.withLock { withContext(Dispatchers.IO) { kaizen.applier.commit(prepared, sender.name) } }
        } catch (e: ApplyFailedException) {
            reportFailure(sender, "Apply", e)
            return
        } catch (e: KaizenException) {
            messenger.send(sender, "apply.failed", tag("reason", e.message ?: e.key))
            return
        }
        messenger.send(sender, "apply.done", tag("files", manifest.files.size), arg("backup", manifest.id))
        kaizen.logger.info("${sender.name} applied editor changes to ${manifest.files.size} file(s): ${manifest.files.joinToString { it.path }} (backup ${manifest.id})")
        reloadReminders(sender, prepared.plan.plugins, prepared.plan.touchesServerFiles)
    }

    private suspend fun commitUndo(sender: CommandSender, plan: UndoPlan) {
        messenger.send(sender, "apply.writing")
        val manifest = try {
            // Only `ApplyFailedException` is handled here; any other failure from the undo commit
            // falls through to the generic handler in `launch`.
            writeLock.withLock { withContext(Dispatchers.IO) { kaizen.undo.commit(plan, sender.name) } }
        } catch (e: ApplyFailedException) {
            reportFailure(sender, "Undo", e)
            return
        }
        messenger.send(sender, "undo.done", tag("id", plan.target.id))
        kaizen.logger.info("${sender.name} undid ${plan.target.id}, restoring ${manifest.files.size} file(s): ${manifest.files.joinToString { it.path }} (backup ${manifest.id})")
        reloadReminders(sender, plan.plugins, plan.touchesServerFiles)
    }

    private fun reportFailure(sender: CommandSender, what: String, e: ApplyFailedException) {
        kaizen.logger.log(Level.WARNING, "$what failed: ${e.message}", e.cause)
        // The underlying cause's message is preferred because it usually says more than the
        // wrapper's; if both are missing, the reason is empty.
        val reason = e.cause?.message ?: e.message.orEmpty()
        // A rolled-back failure means the files were put back; otherwise the sender is shown which
        // paths could not be restored. Either message shows "-" when no backup id exists.
        if (e.rolledBack) {
            messenger.send(sender, "apply.rolled-back", tag("reason", reason), tag("backup", e.backupId ?: "-"))
        } else {
            messenger.send(sender, "apply.not-restored", tag("reason", reason), tag("files", e.notRestored.joinToString()), tag("backup", e.backupId ?: "-"))
        }
    }

    // --- /kz history · /kz undo ---------------------------------------------------------------

    private fun history(sender: CommandSender, page: Int) {
        launch(sender) {
            val all = withContext(Dispatchers.IO) { kaizen.undo.history() }
            if (all.isEmpty()) {
                messenger.send(sender, "history.empty")
                return@launch
            }
            // Ceiling division: 17 entries at 8 per page gives (17 + 7) / 8 = 3 pages. The empty
            // check above guarantees at least one page.
            val pages = (all.size + HISTORY_PAGE - 1) / HISTORY_PAGE
            // Requests past the end are clamped: page 5 of 3 shows page 3.
            val current = page.coerceIn(1, pages)
            val now = Instant.now()
            messenger.send(sender, "history.header")
            // On page 2 this drops the first 8 entries and shows entries 9 to 16.
            all.drop((current - 1) * HISTORY_PAGE).take(HISTORY_PAGE).forEach { m ->
                val kind = messenger.messages.raw("words.${if (m.kind == BackupManifest.Kind.UNDO) "undo" else "apply"}")
                // The literal actor "CONSOLE" is replaced by the localized word; player names are
                // shown as stored.
                val actor = if (m.actor == "CONSOLE") messenger.messages.raw("words.console") else m.actor
                val tags = arrayOf(
                    arg("id", m.id), tag("when", ago(m.createdAt, now)), tag("kind", kind),
                    tag("actor", actor), tag("files", m.files.joinToString("\n") { it.path }), tag("count", m.files.size)
                )
                if (m.status == BackupManifest.Status.ROLLED_BACK) {
                    // Rolled-back entries get their own message.
                    messenger.send(sender, "history.entry-rolled-back", *tags)
                } else {
                    messenger.sendFor(sender, "history.entry", *tags)
                }
            }
            // The next-page button appears only when a later page exists, so the last page ends
            // without one.
            if (current < pages) messenger.sendFor(sender, "history.more", arg("page", (current + 1).toString()))
        }
    }

    private fun undo(sender: CommandSender, id: String?) {
        launch(sender) {
            val plan = try {
                withContext(Dispatchers.IO) { kaizen.undo.plan(id) }
            } catch (e: KaizenException) {
                // Known keys are sent as their own messages; "the last change" stands in for the
                // id when none was given. Any other key is wrapped in `undo.failed`.
                when (e.key) {
                    "undo.rolled-back", "undo.nothing" -> messenger.send(sender, e.key)
                    "undo.identical", "undo.not-found" -> messenger.send(sender, e.key, tag("id", id ?: "the last change"))
                    else -> messenger.send(sender, "undo.failed", tag("reason", e.message ?: e.key))
                }
                return@launch
            }
            val token = kaizen.confirmations.put(senderKey(sender), plan)
            messenger.send(sender, "undo.confirm", tag("id", plan.target.id), tag("files", plan.changes.size))
            plan.changes.forEach { change ->
                val stat = LineDiff.stat(change.before.toString(Charsets.UTF_8), change.after.toString(Charsets.UTF_8))
                messenger.send(sender, "apply.file", tag("path", change.path), tag("added", stat.added), tag("removed", stat.removed))
            }
            // Lists the files that have been edited since the target change, so the sender sees
            // them before confirming.
            if (plan.changedSince.isNotEmpty()) messenger.send(sender, "undo.changed-since", tag("files", plan.changedSince.joinToString()))
            messenger.sendFor(sender, "apply.buttons", arg("token", token))
        }
    }

    /** Shared by apply and undo: the changed plugins need a reload, the server files need a restart. */
    fun reloadReminders(sender: CommandSender, plugins: List<String>, serverFiles: Boolean) {
        if (plugins.isNotEmpty()) {
            messenger.send(sender, "apply.reload-header")
            plugins.forEach { plugin ->
                val command = kaizen.settings.reloadCommands.entries.firstOrNull { it.key.equals(plugin, ignoreCase = true) }?.value
                // The exact name "Kaizen" always gets the manual message, even when a reload
                // command is configured for it.
                if (command == null || plugin == "Kaizen") {
                    messenger.send(sender, "apply.reload-manual", tag("plugin", plugin))
                } else {
                    messenger.sendFor(sender, "apply.reload-button", tag("plugin", plugin), arg("command", command))
                }
            }
        }
        if (serverFiles) messenger.send(sender, "apply.restart-server")
    }

    private fun cancel(sender: CommandSender, token: String) {
        // Cancel runs synchronously outside `launch`, so it is not refused while the same sender
        // has another command busy.
        val key = when (kaizen.confirmations.remove(senderKey(sender), token, Instant.now())) {
            is PreparedApply -> "apply.cancelled"
            is UndoPlan -> "undo.cancelled"
            else -> "apply.no-pending"
        }
        messenger.send(sender, key)
    }

    // --- /kz reload ---------------------------------------------------------------------------

    private fun reload(sender: CommandSender) {
        launch(sender) {
            try {
                // `launch` runs on the main dispatcher, so the reload runs there as well. Only
                // `ConfigException` gets a specific message; any other error becomes
                // `command.error`.
                kaizen.load()
                messenger.send(sender, "reload.done")
            } catch (e: ConfigException) {
                // Each config error goes to the log, while the sender only sees how many there
                // were.
                e.errors.forEach { err -> kaizen.logger.warning("  • $err") }
                messenger.send(sender, "reload.failed", tag("count", e.errors.size))
            }
        }
    }

    // --- plumbing -----------------------------------------------------------------------------

    /**
     * Runs [block] for [sender] on the main dispatcher, refusing while the same sender's previous
     * command is still running.
     */
    fun launch(sender: CommandSender, block: suspend CoroutineScope.() -> Unit) {
        // The same key is used for confirmations, so a player's busy state and pending tokens
        // follow their UUID.
        val key = senderKey(sender)
        // `add` returns false when the key is already present, so a second command from the same
        // sender is refused, not queued.
        if (!busy.add(key)) {
            messenger.send(sender, "command.busy")
            return
        }
        kaizen.scope.launch(kaizen.main) {
            try {
                block()
            } catch (e: Exception) {
                // Cancellation is rethrown, but the `finally` below still runs, so the sender is
                // never left marked busy.
                if (e is CancellationException) throw e // cancellation is not an error
                kaizen.logger.log(Level.SEVERE, "Editor command crashed", e)
                messenger.send(sender, "command.error")
            } finally {
                // Removing the key here, rather than after `block` returns, also clears it after a
                // crash or a cancellation.
                busy.remove(key)
            }
        }
    }

    /** Turns a failure into a short reason for the `apply.failed` message. */
    private fun describe(e: Exception): String = when (e) {
        is KaizenException -> e.message ?: "unknown error"
        is ApiException -> e.message ?: "unknown error"
        is ProtocolException -> when (e.reason) {
            // Authentication failures get a fixed explanation; other reasons use the message, or
            // the reason's wire name when there is no message.
            Reason.AUTH -> "the changes failed verification (wrong key or tampered data)"
            else -> e.message ?: e.reason.wire
        }
        else -> e.message ?: e.javaClass.simpleName
    }

    private fun registerExceptionHandlers() {
        val controller = manager.exceptionController()
        // The sender is shown the correct syntax with a leading slash.
        controller.registerHandler(InvalidSyntaxException::class.java) { ctx ->
            messenger.send(ctx.context().sender(), "command.invalid-syntax", tag("syntax", "/" + ctx.exception().correctSyntax()))
        }
        controller.registerHandler(NoPermissionException::class.java) { ctx ->
            messenger.send(ctx.context().sender(), "command.no-permission")
        }
        // Falls back to "?" when the parse exception has no cause message.
        controller.registerHandler(ArgumentParseException::class.java) { ctx ->
            val message = ctx.exception().cause?.message ?: "?"
            // Parse failures reuse the invalid-syntax message, with the parser's explanation as {syntax}.
            messenger.send(ctx.context().sender(), "command.invalid-syntax", tag("syntax", message))
        }
        controller.registerHandler(CommandExecutionException::class.java) { ctx ->
            val cause = ctx.exception().cause ?: ctx.exception()
            kaizen.logger.log(Level.SEVERE, "Error while running a Kaizen command", cause)
            messenger.send(ctx.context().sender(), "command.error")
        }
    }

    companion object {
        /**
         * The page size is used both for the page count and for the drop/take slicing in
         * `history`.
         */
        private const val HISTORY_PAGE = 8

        /** Stable per-sender key for confirmations and the busy set. */
        fun senderKey(sender: CommandSender): String =
            (sender as? Player)?.uniqueId?.toString() ?: "console:${sender.name}"

        /**
         * Compact relative age for the history listing ("3h ago"). Unparsable stamps fall back to the
         * stamp itself.
         */
        fun ago(iso: String, now: Instant): String {
            // A stamp that `Instant.parse` rejects is returned unchanged.
            val then = runCatching { Instant.parse(iso) }.getOrNull() ?: return iso
            // Stamps in the future are clamped to zero seconds and show as "just now".
            val s = Duration.between(then, now).seconds.coerceAtLeast(0)
            return when {
                s < 60 -> "just now"
                // Integer division truncates: 7,500 s is 7,500 / 3,600 = 2, giving "2h ago" in the
                // next branch, and 150 s gives "2m ago" here.
                s < 3_600 -> "${s / 60}m ago"
                s < 86_400 -> "${s / 3_600}h ago"
                // 604,800 s is seven days. From there on, the first 10 characters of the parsed
                // ISO-8601 stamp, its date part, are shown.
                s < 604_800 -> "${s / 86_400}d ago" // past a week, the date itself is shown
                else -> iso.substring(0, 10)
            }
        }
    }
}
