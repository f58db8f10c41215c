package dev.brimedor.kaizen.platform

import java.util.logging.Level
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.bukkit.plugin.Plugin

/**
 * A long-lived [CoroutineScope] for fire-and-forget background work. Uncaught failures are logged
 * instead of vanishing, and [shutdown] cancels everything when the plugin disables.
 */
class PluginScope(plugin: Plugin) : CoroutineScope {
    private val handler = CoroutineExceptionHandler { _, throwable ->
        plugin.logger.log(Level.SEVERE, "Unhandled error in a background task", throwable)
    }

    /**
     * SupervisorJob keeps one failed task from cancelling its siblings or the scope. No dispatcher
     * is given, so work runs on Dispatchers.Default unless a launch supplies one.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + handler

    /**
     * Anything launched after this is cancelled immediately.
     */
    fun shutdown() = cancel("Kaizen is disabling")
}
