/*
 * Wires the plugin together. Construction builds the owner secret and the session, backup and
 * confirmation stores, which live for the plugin's lifetime. load() parses both YAML files,
 * collects every parse or validation error, and calls apply only when there are none. apply then
 * swaps in the new settings and messages and rebuilds the path guard, collector, HTTP client and
 * the three services. load must succeed before startHousekeeping or anything that reads settings
 * runs, since reading an unset lateinit property throws.
 */
package dev.brimedor.kaizen

import dev.brimedor.kaizen.config.ConfigError
import dev.brimedor.kaizen.config.ConfigException
import dev.brimedor.kaizen.config.Messages
import dev.brimedor.kaizen.config.Settings
import dev.brimedor.kaizen.core.apply.ApplyTransaction
import dev.brimedor.kaizen.core.apply.AtomicFiles
import dev.brimedor.kaizen.core.apply.BackupStore
import dev.brimedor.kaizen.core.crypto.OwnerSecret
import dev.brimedor.kaizen.core.files.ConfigCollector
import dev.brimedor.kaizen.core.files.PathGuard
import dev.brimedor.kaizen.core.http.KaizenApi
import dev.brimedor.kaizen.core.protocol.ServerInfo
import dev.brimedor.kaizen.core.service.ApplyService
import dev.brimedor.kaizen.core.service.EditorService
import dev.brimedor.kaizen.core.service.UndoService
import dev.brimedor.kaizen.core.session.SessionStore
import dev.brimedor.kaizen.platform.MainThreadDispatcher
import dev.brimedor.kaizen.platform.Messenger
import dev.brimedor.kaizen.platform.PluginScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.bukkit.Bukkit
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Everything the plugin is made of. [owner], [sessions], [backups] and [confirmations] are built
 * once; [settings], [messenger] and the services are (re)built by [load].
 */
class Kaizen(val plugin: KaizenPlugin) {

    val logger: Logger = plugin.logger
    val scope = PluginScope(plugin)
    val main = MainThreadDispatcher(plugin)

    /**
     * Declared before owner on purpose, because loadOwnerSecret runs during construction and reads
     * dataDir and logger; moving owner above them would make it see them uninitialized.
     */
    private val dataDir: Path = plugin.dataFolder.toPath()

    /** Server root: two levels above the plugin's data folder. */
    val serverRoot: Path = plugin.dataFolder.absoluteFile.toPath().parent.parent

    /**
     * Generated or read once per instance; a reload keeps the same secret, so editor links stay
     * valid across reloads.
     */
    val owner: OwnerSecret = loadOwnerSecret()
    val sessions = SessionStore(dataDir.resolve("data").resolve("sessions"))
    val backups = BackupStore(dataDir.resolve("backups"))
    val confirmations = Confirmations()

    val serverInfo: ServerInfo by lazy {
        ServerInfo(
            "${Bukkit.getName()} ${Bukkit.getBukkitVersion().substringBefore('-')}",
            plugin.description.version,
        )
    }

    /**
     * Volatile because load can replace these on a reload while the housekeeping coroutine on an
     * IO thread reads settings.backupKeep and backupMaxAge.
     */
    @Volatile
    lateinit var settings: Settings
        private set
    @Volatile
    lateinit var messenger: Messenger
        private set
    @Volatile
    internal lateinit var guard: PathGuard
        private set
    @Volatile
    lateinit var collector: ConfigCollector
        private set
    @Volatile
    lateinit var editor: EditorService
        private set
    @Volatile
    lateinit var applier: ApplyService
        private set
    @Volatile
    lateinit var undo: UndoService
        private set

    /**
     * Loads and validates config.yml + messages.yml. Every problem is collected before anything is
     * applied: either both files are valid or nothing changes.
     *
     * @throws ConfigException on any validation problem
     */
    fun load() {
        plugin.saveDefaultConfig()
        // replace is false, so an existing messages.yml is never overwritten with the bundled
        // copy.
        if (!File(plugin.dataFolder, Messages.FILE).exists()) {
            plugin.saveResource(Messages.FILE, /* replace = */ false)
        }

        val config = YamlConfiguration()
        val messagesYaml = YamlConfiguration()
        val parseErrors = mutableListOf<ConfigError>()
        // Both files are parsed before throwing, so a broken config.yml and a broken messages.yml
        // are reported together in one exception.
        try {
            config.load(File(plugin.dataFolder, Settings.FILE))
        } catch (e: Exception) {
            // Keeps only the first line of the parser's message; if the message is null, the text
            // reads "not valid YAML: null".
            parseErrors += ConfigError(Settings.FILE, "(file)", "not valid YAML: ${e.message?.lineSequence()?.firstOrNull()}")
        }
        try {
            messagesYaml.load(File(plugin.dataFolder, Messages.FILE))
        } catch (e: Exception) {
            parseErrors += ConfigError(Messages.FILE, "(file)", "not valid YAML: ${e.message?.lineSequence()?.firstOrNull()}")
        }
        if (parseErrors.isNotEmpty()) throw ConfigException(parseErrors)

        // runCatching lets both loaders run even if the first fails, so their error lists can be
        // merged.
        val newSettings = runCatching { Settings.load(config) }
        val newMessages = runCatching { Messages.load(messagesYaml, Messages.defaults()) }
        val errors = listOfNotNull(
            newSettings.exceptionOrNull(),
            newMessages.exceptionOrNull(),
        ).flatMap { (it as? ConfigException)?.errors ?: throw it }
        if (errors.isNotEmpty()) throw ConfigException(errors)

        apply(newSettings.getOrThrow(), newMessages.getOrThrow())
    }

    private fun apply(settings: Settings, messages: Messages) {
        this.settings = settings
        // On a reload the existing Messenger is kept and only its messages are swapped; a new one
        // is built only on the first load.
        if (::messenger.isInitialized) messenger.messages = messages else messenger = Messenger(plugin, messages)

        // The guard is built first because the collector, ApplyService and UndoService all take
        // it, so all of them enforce the same file policy.
        guard = PathGuard(serverRoot, settings.filePolicy)
        collector = ConfigCollector(guard)
        val api = KaizenApi(
            settings.webUrl,
            // Identifies the plugin, its version and source repo.
            "Kaizen/${plugin.description.version} (+https://github.com/example-dev/Kaizen)",
            settings.httpTimeout,
        )
        editor = EditorService(collector, api, sessions, owner, settings.webUrl)
        // A single transaction over the shared backup store is handed to both the applier and
        // undo.
        val transaction = ApplyTransaction(backups)
        applier = ApplyService(api, sessions, owner, guard, transaction)
        undo = UndoService(backups, guard, transaction)
    }

    /** Prunes sessions, backups and confirmations every ten minutes while the scope is active. */
    fun startHousekeeping() {
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Catching here keeps the loop alive, so one failed prune is logged and retried on
                // the next cycle.
                try {
                    val now = Instant.now()
                    sessions.prune(now)
                    backups.prune(now, settings.backupKeep, settings.backupMaxAge)
                    confirmations.prune(now)
                } catch (e: Exception) {
                    logger.log(Level.WARNING, "Housekeeping failed: ${e.message}")
                }
                // 10 × 60 × 1000 = 600,000 ms. The delay is cancellable, so shutting down the
                // scope ends the loop.
                delay(10 * 60 * 1000L)
            }
        }
    }

    fun shutdown() {
        scope.shutdown()
        // messenger may be unset if load threw before apply, which is exactly when onEnable calls
        // shutdown.
        if (::messenger.isInitialized) messenger.close()
    }

    /**
     * Returns the stored owner secret, creating one on first start. If the stored one can't be
     * parsed a new one replaces it, and open editor links stop working.
     */
    private fun loadOwnerSecret(): OwnerSecret {
        val file = dataDir.resolve("data").resolve("owner.secret")
        if (Files.isRegularFile(file)) {
            // When parse returns null, control falls through and a fresh secret overwrites the
            // file.
            OwnerSecret.parse(Files.readString(file))?.let { return it }
            logger.warning("data/owner.secret was unreadable; generating a new one (open editor links stop working)")
        }
        Files.createDirectories(file.parent)
        val secret = OwnerSecret.generate()
        AtomicFiles.write(file, secret.bearer.toByteArray(), true)
        return secret
    }
}
