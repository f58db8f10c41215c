package dev.brimedor.kaizen.platform

import dev.brimedor.kaizen.config.Messages
import net.kyori.adventure.platform.bukkit.BukkitAudiences
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.plugin.Plugin

/**
 * All user-facing feedback goes through MiniMessage (rich text: colour, gradients, hover,
 * `<copy:>`, …) with placeholder substitution, rendered via adventure-platform-bukkit.
 */
class Messenger(
    plugin: Plugin,
    @Volatile var messages: Messages,
) {
    private val mm: MiniMessage = MiniMessage.miniMessage()
    private val audiences: BukkitAudiences = BukkitAudiences.create(plugin)

    /** The rendered component for [key], or null if unconfigured (blank) - callers can branch on that. */
    fun component(key: String, vararg tags: TagResolver): Component? {
        val raw = messages.raw(key)
        if (raw.isBlank()) return null
        // Every template can use <prefix>, which is parsed, so tags inside the configured prefix
        // render.
        return mm.deserialize(raw, TagResolver.resolver(Placeholder.parsed("prefix", messages.prefix), *tags))
    }

    fun send(sender: CommandSender, key: String, vararg tags: TagResolver) {
        // A blank or unconfigured message sends nothing.
        component(key, *tags)?.let { audiences.sender(sender).sendMessage(it) }
    }

    /**
     * Sends the console-tailored variant (`<key>-console`) when the recipient is the console and the
     * variant is configured; otherwise the regular [key] text.
     */
    fun sendFor(sender: CommandSender, key: String, vararg tags: TagResolver) {
        val consoleKey = "$key-console"
        // An unset console variant is recognised by the "<red>Missing message" text it yields. A
        // blank variant still counts as set, so the console then gets no message.
        val useConsole = sender is ConsoleCommandSender && !messages.raw(consoleKey).startsWith("<red>Missing message")
        send(sender, if (useConsole) consoleKey else key, *tags)
    }

    fun close() = audiences.close()

    companion object {
        // The value is inserted as literal text, so any tags in it show as typed rather than
        // render.
        fun tag(name: String, value: Any): TagResolver = Placeholder.unparsed(name, value.toString())

        /**
         * A user-supplied value (player name, reason, …) safe to splice into a MiniMessage template. Strips
         * every MiniMessage-control character - quotes (arg terminators), `<`/`>` (tag delimiters), backslash
         * (escape char), and any other ISO control char - so the value can never inject rich-text tags.
         */
        fun arg(name: String, value: String): TagResolver {
            // Example: "<b>Bob's" becomes "bBobs" before it is parsed.
            val safe = value.filterNot { it == '\'' || it == '"' || it == '<' || it == '>' || it == '\\' || it.isISOControl() }
            return Placeholder.parsed(name, safe)
        }
    }
}
