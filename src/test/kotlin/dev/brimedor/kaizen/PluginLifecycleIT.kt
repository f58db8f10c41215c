/*
 * Starts the plugin in a test server and checks it from the console: first start, broken config
 * and messages, reload, start-up housekeeping, shutdown and command errors. Each test gets a fresh
 * server through withServer. Its prepare hook writes files before the plugin loads, so a test can
 * plant bad settings, expired sessions or old backups.
 */
package dev.brimedor.kaizen

import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Jobs 1, 2, 3, 11, 12 and 13: the plugin in the stand-in server, driven from its console. */
class PluginLifecycleIT {

    @Test
    fun `first start writes the files, registers the commands and logs ready`() = withServer { s ->
        s.expect("Kaizen 1.0.0 ready · editor: https://edit.example")
        assertTrue(Files.isRegularFile(s.data.resolve("config.yml")))
        assertTrue(Files.isRegularFile(s.data.resolve("messages.yml")))
        // The owner secret is stored as base64url text that decodes to 32 bytes.
        assertEquals(32, java.util.Base64.getUrlDecoder().decode(Files.readString(s.data.resolve("data/owner.secret"))).size)
        s.ask("kz history", "No backups yet.")
        // The full command name kaizen works the same as kz.
        s.ask("kaizen cancel abcdef", "No pending changes for that token.")
    }

    @Test
    fun `every problem in config and messages is logged and the plugin disables itself`() = withServer(prepare = { root ->
        val data = root.resolve("plugins/Kaizen").createDirectories()
        data.resolve("config.yml").writeText("web-url: http://example.com\nbackups:\n  keep: 0\nhttp:\n  timeout: 1x\n")
        data.resolve("messages.yml").writeText("nope: hi\nreload:\n  done: \"<green>unclosed\"\n")
    }) { s ->
        s.expect("Fix them and restart the server")
        // Every problem is logged, not just the first. They are looked for in all lines, since no
        // command has been run to set a mark.
        listOf("web-url: must start with https://", "backups.keep: must be from 1 to 10000", "http.timeout: expected a duration",
            "messages.yml → nope: unknown message key", "messages.yml → reload.done: invalid MiniMessage").forEach { s.expect(it, s.lines) }
        s.expect("Disabling Kaizen", s.lines)
        assertFalse(s.server.getPluginManager().getPlugin("Kaizen").isEnabled)
        // Once the plugin is disabled its commands are gone, so kz is unknown.
        s.ask("kz history", "Unknown command")
    }

    @Test
    fun `reload applies good files and keeps the old settings on errors`() = withServer { s ->
        s.editConfig { it.replace("keep: 50", "keep: 0").replace("https://edit.example", "ftp://x") }
        // keep 0 and a non-https URL are two problems, so neither change is used.
        s.ask("kz reload", "The reload found 2 problem(s); the old settings stay.")
        s.expect("backups.keep: must be from 1 to 10000")
        s.editConfig { it.replace("keep: 0", "keep: 5").replace("ftp://x", "http://127.0.0.1:1") }
        // With both values fixed the reload succeeds.
        s.ask("kz reload", "Reloaded config.yml and messages.yml.")
        s.run("kz editor server")
        // There is no server.properties here, so the server scope finds no files.
        s.expect("No editable config files were found for server.")
    }

    /**
     * The session expired two hours ago, and the three backups are 40, 35 and 1 day old.
     */
    @Test
    fun `housekeeping prunes expired sessions and old backups on start`() = withServer(prepare = { root ->
        val data = root.resolve("plugins/Kaizen")
        val sessions = data.resolve("data/sessions").createDirectories()
        val expired = Instant.now().minus(2, ChronoUnit.HOURS)
        sessions.resolve("AAAAAAAAAAAAAAAAAAAAAA.json").writeText(
            """{"sid":"AAAAAAAAAAAAAAAAAAAAAA","key":null,"tag":"abcd","scope":"all","createdAt":"$expired",""" +
                """"expiresAt":"$expired","uploadSha256":"${"0".repeat(64)}","files":{},"openedBy":"CONSOLE"}""",
        )
        for ((id, age) in listOf("20260101-000000-aaaa" to 40L, "20260102-000000-bbbb" to 35L, "20260103-000000-cccc" to 1L)) {
            val dir = data.resolve("backups/$id").createDirectories()
            dir.resolve("manifest.json").writeText(
                """{"id":"$id","createdAt":"${Instant.now().minus(age, ChronoUnit.DAYS)}","kind":"APPLY","actor":"CONSOLE","files":[]}""",
            )
        }
    }) { s ->
        val backups = s.data.resolve("backups")
        // Housekeeping finishes after start, so the test polls for up to 100 × 50 ms until the
        // oldest backup is gone.
        repeat(100) { if (backups.resolve("20260101-000000-aaaa").exists()) Thread.sleep(50) }
        assertFalse(backups.resolve("20260101-000000-aaaa").exists())
        assertFalse(backups.resolve("20260102-000000-bbbb").exists())
        // The 40- and 35-day-old backups are pruned, and the 1-day-old one stays.
        assertTrue(backups.resolve("20260103-000000-cccc").exists())
        // The expired session file is deleted too.
        assertFalse(s.data.resolve("data/sessions/AAAAAAAAAAAAAAAAAAAAAA.json").exists())
    }

    @Test
    fun `stop disables the plugin cleanly`() = withServer { s ->
        s.stop()
        s.expect("Disabling Kaizen v1.0.0", s.lines)
        // Shutdown must log no severe record and no exception.
        assertTrue(s.lines.none { "SEVERE" in it || "Exception" in it }, s.lines.joinToString("\n"))
    }

    @Test
    fun `command errors each get their message`() = withServer(prepare = { it.resolve("server.properties").writeText("motd=Hi\n") }) { s ->
        s.ask("kz apply", "Usage: /kaizen apply <code>")
        s.ask("kz history two", "'two' is not a valid number")
        // History pages start at 1, so 0 is out of range.
        s.ask("kz history 0", "'0' is not a valid number in the range 1")
        val guest = Sender("guest", op = false)
        // A sender with no permission is refused.
        s.run("kz reload", guest)
        s.expect("You don't have permission to do that.", guest.received)
        // An editor that takes the connection and never answers keeps the first command running.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            s.editConfig { it.replace("https://edit.example", "http://127.0.0.1:${silent.localPort}").replace("timeout: 15s", "timeout: 3s") }
            // The 3s timeout keeps the wait short.
            s.ask("kz reload", "Reloaded")
            s.run("kz editor")
            // kz editor is still waiting on the silent socket, so this second command is refused.
            s.run("kz history")
            s.expect("Your previous command is still running.")
            // The first command ends with TIMEOUT once the 3s have passed.
            s.expect("Could not open the editor: the editor at http://127.0.0.1:${silent.localPort} did not answer within 3s")
        }
    }
}
