/*
 * Names what a request covers, and wire gives its string form, with a Plugin sent as its bare
 * name.
 */
package dev.brimedor.kaizen.core.files

/** A request's scope: everything, the server files, or one plugin. */
internal sealed interface Scope {
    /** The wire form: "all", "server", or a plugin's name. */
    val wire: String

    data object All : Scope { override val wire = "all" }

    data object Server : Scope { override val wire = "server" }

    data class Plugin(val name: String) : Scope { override val wire get() = name }
}
