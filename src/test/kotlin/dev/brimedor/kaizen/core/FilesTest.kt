/*
 * Tests path admission and collection in a temporary root. PathGuard resolves a relative path only
 * if the policy admits it. ConfigCollector walks the root through the same guard and returns the
 * sorted files and, separately, the skipped files with a SkipReason.
 */
package dev.brimedor.kaizen.core

import dev.brimedor.kaizen.core.files.ConfigCollector
import dev.brimedor.kaizen.core.files.FilePolicy
import dev.brimedor.kaizen.core.files.PathGuard
import dev.brimedor.kaizen.core.files.Scope
import dev.brimedor.kaizen.core.files.SkipReason
import dev.brimedor.kaizen.core.protocol.ProtocolException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FilesTest {
    private val root: Path = Files.createTempDirectory("kaizen-files")
    /**
     * A 64-byte limit makes the 100-byte big.yml too large.
     */
    private val guard = PathGuard(root, FilePolicy(maxFileBytes = 64))

    private fun file(path: String, text: String) = root.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    @Test
    fun `the guard admits server files and plugin configs only, inside the root and without links`() {
        file("server.properties", "a=1\n")
        file("plugins/Foo/config.yml", "a: 1\n")
        file("outside/x.yml", "a: 1\n")
        // The link points inside the root, so it must be refused for being a link, not for its
        // target.
        Files.createSymbolicLink(root.resolve("plugins/Link"), root.resolve("outside"))
        assertEquals(root.resolve("server.properties"), guard.resolve("server.properties"))
        assertEquals(root.resolve("plugins/Foo/config.yml"), guard.resolve("plugins/Foo/config.yml"))
        // Each path breaks one rule: an unknown top-level file, a file under data, Kaizen's own
        // folder, a '..' step, the link and a .sh file.
        for (refused in listOf("notes.yml", "plugins/Foo/data/x.yml", "plugins/Kaizen/config.yml", "plugins/../server.properties",
            "plugins/Link/x.yml", "plugins/Foo/run.sh")) {
            assertFailsWith<ProtocolException>(refused) { guard.resolve(refused) }
        }
    }

    @Test
    fun `collect takes the files in scope and says why it skipped the others`() {
        file("server.properties", "motd=Hi\n")
        file("bukkit.yml", "a: 1\n")
        file("plugins/Foo/config.yml", "a: 1\n")
        file("plugins/Foo/lang/en.yml", "b: 2\n")
        file("plugins/Foo/big.yml", "x".repeat(100))
        root.resolve("plugins/Foo/bin.yml").writeBytes(byteArrayOf(0, 1, 2))
        file("plugins/Foo/players/p.yml", "c: 3\n")
        file("plugins/Bar/config.yml", "d: 4\n")
        val collector = ConfigCollector(guard)

        val all = collector.collect(Scope.All)
        // players/p.yml appears in neither list: it is dropped silently rather than reported as
        // skipped.
        assertEquals(
            listOf("bukkit.yml", "plugins/Bar/config.yml", "plugins/Foo/config.yml", "plugins/Foo/lang/en.yml", "server.properties"),
            all.files.map { it.path },
        )
        assertEquals(mapOf("plugins/Foo/big.yml" to SkipReason.TOO_LARGE, "plugins/Foo/bin.yml" to SkipReason.NOT_TEXT),
            all.skipped.associate { it.path to it.reason })
        assertEquals(listOf("bukkit.yml", "server.properties"), collector.collect(Scope.Server).files.map { it.path })
        assertEquals(listOf("plugins/Bar/config.yml"), collector.collect(Scope.Plugin("Bar")).files.map { it.path })
        // A nested folder name does not count as a plugin, so nothing is collected.
        assertTrue(collector.collect(Scope.Plugin("Foo/lang")).files.isEmpty())
        assertEquals(listOf("Bar", "Foo"), collector.pluginFolders())
        // With room for one file, the sorted walk takes bukkit.yml and skips server.properties.
        val limited = ConfigCollector(PathGuard(root, FilePolicy(maxFiles = 1))).collect(Scope.Server)
        assertEquals(listOf("server.properties" to SkipReason.LIMIT_REACHED), limited.skipped.map { it.path to it.reason })
    }
}
