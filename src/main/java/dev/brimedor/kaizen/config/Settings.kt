package dev.brimedor.kaizen.config

import dev.brimedor.kaizen.core.files.FilePolicy
import dev.brimedor.kaizen.core.files.Glob
import dev.brimedor.kaizen.core.protocol.ProtocolPaths
import dev.brimedor.kaizen.core.redaction.RedactionRules
import java.net.URI
import java.time.Duration
import org.bukkit.configuration.ConfigurationSection

/**
 * The validated, immutable view of `config.yml`.
 */
data class Settings internal constructor(
    /** Web editor origin, with any trailing `/` removed. */
    val webUrl: String,
    /** How long a session stays valid before it expires. */
    val sessionTtl: Duration,
    /** What may be collected, and how much. */
    internal val filePolicy: FilePolicy,
    val redaction: RedactionRules,
    val backupKeep: Int,
    val backupMaxAge: Duration,
    /** Batch reload command per plugin name (leading `/` stripped; blank entries dropped). */
    val reloadCommands: Map<String, String>,
    /** Timeout for one HTTP call. */
    val httpTimeout: Duration,
) {
    companion object {
        const val FILE = "config.yml"

        /**
         * Parse [root] (the top-level section of `config.yml`).
         * @throws ConfigException listing every problem found, when any value is unusable
         */
        fun load(root: ConfigurationSection): Settings {
            val r = ConfigReader(FILE, root)

            val webUrl = r.string("web-url", "https://edit.example").trim().trimEnd('/')
            validateWebUrl(webUrl)?.let { r.error("web-url", it) }

            val sessionTtl = r.duration("session.expire-after", Duration.ofHours(1), Duration.ofMinutes(5), Duration.ofDays(7))

            // Server files: an empty list falls back to the defaults, otherwise the entries replace them. Each entry
            // must be a valid protocol path outside plugins/.
            val serverFiles = r.stringList("files.server-files").ifEmpty { FilePolicy.DEFAULT_SERVER_FILES }
            serverFiles.forEachIndexed { i, path ->
                if (!(ProtocolPaths.isValid(path) && !path.startsWith("plugins/"))) {
                    r.error(
                        "files.server-files[$i]",
                        "\"$path\" is not a valid server config path (relative, with an allowed extension, not in plugins/)",
                    )
                }
            }

            // Excludes: only the glob syntax is checked here.
            val extraExcludes = r.stringList("files.exclude")
            extraExcludes.forEachIndexed { i, g -> Glob.validate(g)?.let { r.error("files.exclude[$i]", it) } }
            val defaults = if (r.bool("files.disable-default-excludes", false)) {
                listOf("plugins/Kaizen/**")
            } else {
                FilePolicy.DEFAULT_EXCLUDES
            }

            // Invalid paths and globs are filtered out so this construction cannot fail on them;
            // they were already recorded as errors above. 512 KB becomes 524288 bytes.
            val filePolicy = FilePolicy(
                serverFiles = serverFiles.filter(ProtocolPaths::isValid),
                excludes = (defaults + extraExcludes).filter { Glob.validate(it) == null },
                maxFileBytes = r.int("files.max-file-size-kb", 512, 1..4096) * 1024L,
                maxFiles = r.int("files.max-files", 2000, 1..10000),
            )

            // The default patterns are always included; configured patterns can only add to them.
            val redaction = RedactionRules.compile(
                keys = RedactionRules.DEFAULT_KEY_PATTERNS.map { it.pattern } + r.stringList("redaction.extra-key-patterns"),
                values = RedactionRules.DEFAULT_VALUE_PATTERNS.map { it.pattern } + r.stringList("redaction.extra-value-patterns"),
            ) { pattern, problem -> r.error("redaction", "invalid pattern \"$pattern\": $problem") }

            // Trim whitespace and a leading `/` so consumers can rely on the map being trimmed; a command that is
            // blank or spans several lines after trimming is reported.
            val reloadCommands = r.stringMap("reload-commands")
                .mapValues { (_, cmd) -> cmd.trim().removePrefix("/") }
                .onEach { (plugin, cmd) ->
                    if (cmd.isBlank()) r.error("reload-commands.$plugin", "the command is empty")
                    // Trimming has already removed line breaks at the ends, so this only catches
                    // breaks inside the command.
                    if (cmd.any { it == '\n' || it == '\r' }) {
                        r.error("reload-commands.$plugin", "the command must be on one line")
                    }
                }

            val backupKeep = r.int("backups.keep", 50, 1..10_000)
            val backupMaxAge = r.duration("backups.max-age", Duration.ofDays(30), Duration.ofHours(1), Duration.ofDays(3650))

            val httpTimeout = r.duration("http.timeout", Duration.ofSeconds(15), Duration.ofSeconds(3), Duration.ofMinutes(2))

            val settings = Settings(
                webUrl = webUrl,
                sessionTtl = sessionTtl,
                filePolicy = filePolicy,
                redaction = redaction,
                backupKeep = backupKeep,
                backupMaxAge = backupMaxAge,
                reloadCommands = reloadCommands.filterValues { it.isNotBlank() },
                httpTimeout = httpTimeout,
            )
            // Every reader call records its problem and keeps going, so one failed load reports
            // all bad values at once. The settings object is built first only from filtered
            // values, then discarded here when anything was recorded.
            if (r.errors.isNotEmpty()) throw ConfigException(r.errors)
            return settings
        }

        /**
         * @return null when [url] is acceptable, otherwise a plain-English reason
         *
         * `http://` is allowed only for loopback hosts.
         */
        fun validateWebUrl(url: String): String? {
            // The URI constructor throws on bad syntax; that is turned into a message instead of
            // an exception.
            val uri = runCatching { URI(url) }.getOrNull() ?: return "\"$url\" is not a valid URL"
            val host = uri.host ?: return "\"$url\" has no host name"
            // Credentials, a query or a fragment would be carried into every editor link, so only
            // a bare origin is accepted.
            if (uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null) {
                return "use just the address, like https://edit.example"
            }
            return when (uri.scheme?.lowercase()) {
                "https" -> null
                "http" -> when (host) {
                    "localhost", "[::1]", "127.0.0.1" -> null
                    else -> "must start with https:// (plain http:// is only allowed for localhost)"
                }

                else -> "must start with https://"
            }
        }
    }
}
