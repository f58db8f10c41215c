/*
 * Resolves a requested path under the server root, and every failed check ends resolve through
 * reject, which always throws. Checks run from the lexical ones to those touching the filesystem:
 * policy scope, escape from the root, a symlink on any hop, the parent's real location, then the
 * target's file type. A target that does not exist yet passes and is returned.
 */
package dev.brimedor.kaizen.core.files

import dev.brimedor.kaizen.core.protocol.ProtocolException
import dev.brimedor.kaizen.core.protocol.ProtocolPaths
import dev.brimedor.kaizen.core.protocol.Reason
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * Turns a relative path string into a path to open. The scope rules are checked first, then
 * traversal out of the root, symbolic links on the way, and whether the target is a regular
 * file. Any violation is rejected with a [ProtocolException].
 */
internal class PathGuard(root: Path, val policy: FilePolicy) {
    /**
     * Absolute and normalized, so that startsWith and relativize in resolve compare like with
     * like.
     */
    val root: Path = root.toAbsolutePath().normalize()

    /** Where the root actually lives, for catching a symlinked server folder. */
    private val realRoot: Path by lazy { this.root.toRealPath() }

    fun resolve(relative: String): Path {
        if (!policy.inScope(relative)) reject(relative, "is not an editable config file")

        val target = root.resolve(relative).normalize()
        if (!target.startsWith(root) || target == root) reject(relative, "escapes the server folder")

        // No hop may be a symlink.
        var current = root
        // Walks each name from the root down to the target itself, so a symlinked final file is
        // refused too.
        for (part in root.relativize(target)) {
            current = current.resolve(part)
            if (Files.isSymbolicLink(current)) reject(relative, "passes through a symbolic link")
        }

        val parent = target.parent ?: reject(relative, "has no parent folder")
        val realParent =
            try {
                parent.toRealPath()
            } catch (e: IOException) {
                reject(relative, "its folder does not exist", e)
            }
        // The real folder must be exactly the one under the real root.
        val expectedParent = realRoot.resolve(root.relativize(parent).toString()).normalize()
        // The check compares against realRoot rather than root. A server folder that is itself
        // reached through a link still passes, while a parent whose real location differs is
        // refused.
        if (realParent != expectedParent) reject(relative, "resolves outside its expected folder")

        // NOFOLLOW_LINKS keeps a link from being judged by what it points to.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !Files.readAttributes(target, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS).isRegularFile) {
            reject(relative, "is not a regular file")
        }
        return target
    }

    /** The path as the user knows it, from an absolute path under the root. */
    fun relativize(path: Path): String = root.relativize(path.toAbsolutePath().normalize()).joinToString("/")

    private fun reject(
        relative: String,
        why: String,
        cause: Throwable? = null,
    ): Nothing = throw ProtocolException(Reason.PATH, "${ProtocolPaths.printable(relative)} $why", cause)
}
