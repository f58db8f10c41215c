/*
 * Decides which server-relative paths the agent may read: inScope refuses anything
 * ProtocolPaths.isValid rejects or any exclude glob matches. It then admits exact allowlist
 * entries, or files up to maxDepth below a plugin folder. The byte and count limits are only
 * carried here; ConfigCollector enforces them.
 */
package dev.brimedor.kaizen.core.files

import dev.brimedor.kaizen.core.protocol.ProtocolPaths

/**
 * What the agent will read. Allowlist, minus an exclusion list that backstops it: plugin data
 * folders vary and a plugin can write things that merely look like configs, so everything
 * plugin-owned under a known data folder is refused.
 *
 * The limits bound how many files, how large each one, and how deep below a plugin folder a
 * listing may go.
 */
internal data class FilePolicy(
    val serverFiles: List<String> = DEFAULT_SERVER_FILES,
    val excludes: List<String> = DEFAULT_EXCLUDES,
    val maxFileBytes: Long = 512 * 1024,
    val maxFiles: Int = 2_000,
    val maxTotalBytes: Long = 24 * 1024 * 1024,
    val maxDepth: Int = 8,
) {
    private val excludeMatchers = excludes.map(Glob::compile)

    fun isExcluded(relative: String): Boolean = excludeMatchers.any { it.matches(relative) }

    /**
     * The whole gate, in one place: path-valid, not excluded, and either in the allowlist or
     * depth-legal under a plugin folder.
     */
    fun inScope(relative: String): Boolean {
        if (!ProtocolPaths.isValid(relative) || isExcluded(relative)) return false
        // This comparison is exact and case-sensitive, unlike the excludes. A server file reaching
        // this line has already passed the exclude check.
        if (relative in serverFiles) return true
        // Example: plugins/Foo/config.yml gives 3 segments and depth 1, while plugins/Foo alone
        // gives 2 segments and is refused. With maxDepth 8, at most 10 segments pass.
        val segments = relative.split('/')
        // plugins/<X>/<...>, at most maxDepth below the plugin folder.
        return segments.size >= 3 && segments[0] == PLUGINS && segments.size - 2 <= maxDepth
    }

    companion object {
        const val PLUGINS = "plugins"

        val DEFAULT_SERVER_FILES =
            listOf(
                "server.properties",
                "bukkit.yml",
                "spigot.yml",
                "commands.yml",
                "help.yml",
                "permissions.yml",
                // Old and new Paper layouts both.
                "config/paper-global.yml",
                "config/paper-world-defaults.yml",
                "paper.yml",
                "purpur.yml",
                "pufferfish.yml",
            )

        val DEFAULT_EXCLUDES =
            listOf(
                "plugins/.*/**",                  // dotfolders
                "plugins/*/userdata/**",
                "plugins/*/playerdata/**",
                "plugins/*/players/**",
                "plugins/*/data/**",
                "plugins/*/storage/**",
                "plugins/*/database/**",
                "plugins/*/cache/**",
                "plugins/*/tmp/**",
                "plugins/*/temp/**",
                "plugins/*/logs/**",
                "plugins/*/libs/**",
                "plugins/*/lib/**",
                "plugins/*/libraries/**",
                "plugins/*/backups/**",
                "plugins/*/backup/**",
                "plugins/*/yaml-storage/**",
                "plugins/*/json-storage/**",
                "plugins/*/usercache.json",
                // Our own folder.
                "plugins/Kaizen/**",
            )
    }
}
