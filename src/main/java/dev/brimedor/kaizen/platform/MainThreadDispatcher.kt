package dev.brimedor.kaizen.platform

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.bukkit.Bukkit
import org.bukkit.plugin.IllegalPluginAccessException
import org.bukkit.plugin.Plugin

/**
 * A [CoroutineDispatcher] that runs work on the Bukkit main thread.
 */
class MainThreadDispatcher(private val plugin: Plugin) : CoroutineDispatcher() {
    /**
     * Code already on the main thread runs immediately instead of waiting for a scheduled task on
     * a later tick.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = !Bukkit.isPrimaryThread()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Normally this schedules onto the server main thread. If the scheduler refuses the submission
        // (IllegalPluginAccessException, e.g. once the plugin is disabled), the block runs inline instead.
        try {
            Bukkit.getScheduler().runTask(plugin, block)
        } catch (_: IllegalPluginAccessException) {
            block.run()
        }
    }

    override fun toString() = "Bukkit.Main"
}
