package dev.brimedor.kaizen.core.files

import dev.brimedor.kaizen.core.protocol.Lang
import dev.brimedor.kaizen.core.protocol.ProtocolException
import dev.brimedor.kaizen.core.protocol.ProtocolPaths
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink

/**
 * Collects text configuration files from the server tree.
 *
 *  - We open by **relative path** and `resolve()` through [PathGuard] immediately
 *    before reading, so a symlink swap between walk and read cannot redirect us.
 *  - We check size *before* reading bytes (no alloc for oversize files).
 *  - Text classification is content-based (UTF-8 decode + NUL check), not just
 *    extension-based, so a binary disguised as `.yml` is still rejected.
 */
class ConfigCollector internal constructor(private val guard: PathGuard) {

    private val policy: FilePolicy get() = guard.policy
    private val root get() = guard.root

    /**
     * The names of plugins that have a config folder, for the plugin picker. A plugin
     * counts only if its name does not start with a dot and its `config.yml` is in scope.
     */
    fun pluginFolders(): List<String> {
        val plugins = root.resolve("plugins")
        if (!plugins.isDirectory(LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // Files.list holds a directory handle, and use closes it even on the early return.
        Files.list(plugins).use { entries ->
            return entries
                .filter { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }
                .map { it.fileName.toString() }
                .filter { name ->
                    !name.startsWith(".") && policy.inScope("plugins/$name/config.yml")
                }
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList()
        }
    }

    internal fun collect(scope: Scope): CollectedFiles {
        val candidates = ArrayList<Path>()
        val skipped = ArrayList<Skipped>()

        when (scope) {
            is Scope.All, is Scope.Server -> {
                // Root-level configs are taken from an explicit list, not walked, so an
                // unrelated text file at the server root is never collected.
                for (entry in policy.serverFiles) {
                    val path = root.resolve(entry)
                    if (path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) candidates.add(path)
                    else if (path.isSymbolicLink()) skipped += Skipped(entry, SkipReason.SYMLINK)
                }
            }
            else -> {}
        }
        when (scope) {
            is Scope.All -> walk(root.resolve("plugins"), candidates, skipped)
            is Scope.Plugin -> {
                // normalize() collapses "..", and the parent check then rejects names such as
                // "../x" or "a/b" that would leave or nest below plugins/.
                val start = root.resolve("plugins").resolve(scope.name).normalize()
                // Belt-and-braces: the directory itself must be a direct child of
                // plugins/ and must not be a symlink out of the root.
                if (start.parent == root.resolve("plugins").normalize() &&
                    start.isDirectory(LinkOption.NOFOLLOW_LINKS)
                ) walk(start, candidates, skipped)
            }
            is Scope.Server -> {}
        }

        val accepted = ArrayList<CollectedFile>()
        var totalBytes = 0L

        // Sorting by lowercase relative path makes the files cut by the limits the same from run
        // to run, whatever order the walk produced.
        for (path in candidates.sortedBy { guard.relativize(it).lowercase() }) {
            val rel = guard.relativize(path)

            val size = try {
                Files.size(path)
            } catch (_: IOException) {
                skipped += Skipped(rel, SkipReason.UNREADABLE); continue
            }
            if (size > policy.maxFileBytes) {
                skipped += Skipped(rel, SkipReason.TOO_LARGE); continue
            }
            // This is not a stop. Once the total budget is tight, a later smaller file can still
            // fit, but after maxFiles every remaining file is skipped.
            if (accepted.size >= policy.maxFiles || totalBytes + size > policy.maxTotalBytes) {
                skipped += Skipped(rel, SkipReason.LIMIT_REACHED); continue
            }

            // Re-validate immediately before the read.
            val safe = try { guard.resolve(rel) } catch (_: ProtocolException) {
                skipped += Skipped(rel, SkipReason.UNSAFE_PATH); continue
            }
            val bytes = try {
                Files.readAllBytes(safe)
            } catch (_: IOException) {
                skipped += Skipped(rel, SkipReason.UNREADABLE); continue
            }
            // Re-check against the bytes actually read — the file can grow between the
            // size probe above and this read.
            if (bytes.size > policy.maxFileBytes) {
                skipped += Skipped(rel, SkipReason.TOO_LARGE); continue
            }
            val text = decodeUtf8(bytes)
            // Valid UTF-8 can still contain NUL, so the decode alone does not reject binaries.
            if (text == null || text.contains('\u0000')) {
                skipped += Skipped(rel, SkipReason.NOT_TEXT); continue
            }

            // The budget counts the bytes actually read, not the earlier size probe.
            totalBytes += bytes.size
            accepted += CollectedFile(
                path = rel,
                plugin = pluginOf(rel),
                lang = Lang.forPath(rel),
                bytes = bytes,
                text = text,
            )
        }
        return CollectedFiles(accepted, skipped)
    }

    private fun walk(start: Path, candidates: MutableList<Path>, skipped: MutableList<Skipped>) {
        if (!start.isDirectory(LinkOption.NOFOLLOW_LINKS)) return
        val visitor = object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The start directory is always entered. Exclusion and symlink pruning apply only
                // below it.
                if (dir == start) return FileVisitResult.CONTINUE
                val rel = guard.relativize(dir)
                // Don't descend into excluded or symlinked directories at all.
                if (policy.isExcluded("$rel/x.yml") || attrs.isSymbolicLink || attrs.isOther) {
                    return FileVisitResult.SKIP_SUBTREE
                }
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                val rel = guard.relativize(file)
                val ext = ProtocolPaths.extensionOf(file.fileName.toString())
                if (ext !in ProtocolPaths.ALLOWED_EXTENSIONS || policy.isExcluded(rel)) {
                    return FileVisitResult.CONTINUE
                }
                when {
                    attrs.isSymbolicLink -> skipped += Skipped(rel, SkipReason.SYMLINK)
                    !attrs.isRegularFile -> {} // not a regular file
                    !policy.inScope(rel) -> skipped += Skipped(rel, SkipReason.UNSAFE_PATH)
                    else -> candidates.add(file)
                }
                return FileVisitResult.CONTINUE
            }

            // A failure on one entry is recorded and the walk continues instead of aborting the
            // whole collection.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                skipped += Skipped(guard.relativize(file), SkipReason.UNREADABLE)
                return FileVisitResult.CONTINUE
            }
        }
        Files.walkFileTree(
            start,
            emptySet<FileVisitOption>(),
            policy.maxDepth + 1,
            visitor,
        )
    }

    companion object {
        /** Top-level plugin name for a server-relative path: the segment after `plugins/`. */
        fun pluginOf(relative: String): String? {
            val segments = relative.split('/')
            // For example, "plugins/Foo/config.yml" gives "Foo". "plugins/a.yml" has only two
            // segments and gives null.
            return if (segments.size >= 3 && segments[0] == "plugins") segments[1] else null
        }

        /** Strict UTF-8 decode; null if the bytes are not valid UTF-8. */
        fun decodeUtf8(bytes: ByteArray): String? = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }
}
