package dev.brimedor.kaizen.core.protocol

object ProtocolPaths {
    const val MAX_LENGTH: Int = 512
    val ALLOWED_EXTENSIONS: Set<String> = setOf("yml", "yaml", "json", "properties", "toml", "conf", "txt")

    /**
     * Valid if: 1-512 chars, no NUL/control chars, no backslash, no
     * colon, no leading slash, no empty/./.. segment, and the
     * last (filename) segment has an allowed extension.
     */
    fun isValid(path: String): Boolean {
        if (path.isEmpty() || path.length > MAX_LENGTH) return false
        if (path.startsWith("/")) return false
        if (path.any { it == '\\' || it == ':' || it.isISOControl() }) return false
        val segments = path.split('/')
        // A trailing slash or "//" leaves an empty segment, rejecting "conf/" and "a//b.yml".
        if (segments.any { it.isEmpty() || it == "." || it == ".." }) return false
        val filename = segments.last()
        return extensionOf(filename) in ALLOWED_EXTENSIONS
    }

    /**
     * No dot gives "", which matches no allowed extension; "App.YML" yields "yml".
     */
    fun extensionOf(name: String): String =
        name.substringAfterLast('.', "").lowercase()

    /**
     * Failures use Reason.PATH with a truncated, control-free copy of the path.
     */
    fun require(path: String) {
        if (!isValid(path)) fail(Reason.PATH, "invalid path: ${printable(path)}")
    }

    /** Truncate to 120 chars and replace control chars with '?' for safe display. */
    fun printable(path: String): String =
        path.take(120).map { if (it.isISOControl()) '?' else it }.joinToString("")
}
