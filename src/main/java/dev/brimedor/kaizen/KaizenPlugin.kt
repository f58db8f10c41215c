package dev.brimedor.kaizen

import dev.brimedor.kaizen.command.KaizenCommands
import dev.brimedor.kaizen.config.ConfigException
import org.bukkit.plugin.java.JavaPlugin

/**
 * Entry point. Deliberately thin: everything of substance lives in [Kaizen], which the commands
 * receive as a plain dependency.
 */
class KaizenPlugin : JavaPlugin() {

    private var kaizen: Kaizen? = null

    override fun onEnable() {
        val instance = Kaizen(this)
        try {
            // Only ConfigException is handled here, and any other failure propagates out of
            // onEnable.
            instance.load()
        } catch (e: ConfigException) {
            // Refuse to run with an invalid config.
            logger.severe("Kaizen can't start because of problems in its config:")
            e.errors.forEach { logger.severe("  • $it") }
            logger.severe("Fix them and restart the server (or reload the plugin).")
            instance.shutdown()
            server.pluginManager.disablePlugin(this)
            // This returns before kaizen is set, so onDisable finds null and doesn't shut down a
            // second time.
            return
        }
        kaizen = instance
        KaizenCommands(instance).register()
        // Housekeeping starts only after a successful load, because it reads settings.
        instance.startHousekeeping()
        logger.info("Kaizen ${description.version} ready · editor: ${instance.settings.webUrl}")
    }

    override fun onDisable() {
        kaizen?.shutdown()
        kaizen = null
    }
}
