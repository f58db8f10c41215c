/*
 * Drives the editor round trip from the server console. A real editor server listens on a free
 * port, and a test server holds a fixed set of config files. Commands then open an editor, save
 * edits through EditorPage as the browser would, and apply, confirm, cancel, list or undo them.
 * withEditor writes the files, points config.yml at the local editor, adds a reload command for
 * Foo and reloads before each block runs. Codes and tokens are cut out of the console lines that
 * ask and expect return.
 */
package dev.brimedor.kaizen

import dev.brimedor.kaizen.core.protocol.ApplyCode
import dev.brimedor.kaizen.standin.editor.EditorServer
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Jobs 4 to 10: the editor round trip through the stand-in editor and the stand-in server. */
class EditorFlowIT {
    /**
     * Each fixture holds one secret line, so the tests can check that secrets are hidden in the
     * upload and come back on apply.
     */
    private val properties = "motd=Hello\nrcon.password=hunter2\n"
    private val fooConfig = "database:\n  host: localhost\n  password: s3cr3t\ngreeting: hi\n"

    /**
     * The files written are server.properties, Foo's config.yml with a data/players.yml below it,
     * and an empty Empty folder. prepare runs after them, so a test can add or overwrite files.
     */
    private fun withEditor(prepare: (Path) -> Unit = {}, block: (TestServer) -> Unit) {
        // Port 0 makes the system pick a free port, which is then written into config.yml through
        // editor.port().
        val editor = EditorServer(0).apply { start() }
        try {
            withServer(prepare = { root ->
                root.resolve("server.properties").writeText(properties)
                root.resolve("plugins/Foo/data").createDirectories().resolve("players.yml").writeText("a: 1\n")
                root.resolve("plugins/Foo/config.yml").writeText(fooConfig)
                root.resolve("plugins/Empty").createDirectories()
                prepare(root)
            }) { s ->
                s.editConfig {
                    it.replace("https://edit.example", "http://127.0.0.1:${editor.port()}")
                        .replace("reload-commands: {}", "reload-commands:\n  Foo: /foo reload")
                }
                // The config edits only take effect with this reload, so the block starts with the
                // plugin already pointed at the local editor.
                s.ask("kz reload", "Reloaded")
                block(s)
            }
        } finally {
            // The editor is stopped in finally, even when the server or the test fails.
            editor.stop()
        }
    }

    /**
     * The link is the first word after "Editor ready: ".
     */
    private fun TestServer.openEditor(): EditorPage =
        EditorPage(ask("kz editor", "Editor ready: ").substringAfter("Editor ready: ").substringBefore(" "))

    /**
     * The confirmation token is the word after "kaizen confirm " in the apply answer.
     */
    private fun TestServer.apply(code: String): String = ask("kz apply $code", "kaizen confirm ").substringAfter("kaizen confirm ").substringBefore(" ")

    @Test
    fun `editor uploads the files in scope with secrets locked and reports what it skipped`() = withEditor(prepare = { root ->
        root.resolve("plugins/Foo/big.yml").writeText("x: " + "y".repeat(2048) + "\n")
    }) { s ->
        s.editConfig { it.replace("max-file-size-kb: 512", "max-file-size-kb: 1") }
        // A size limit of 1 KB leaves out big.yml, which is over 2 KB, while the two small files
        // stay in scope; players.yml is not among the uploaded files.
        s.ask("kz reload", "Reloaded")
        s.ask("kz editor", "(expires in 60 min)")
        // Two files with one secret each give "2 file(s), 2 secret(s) locked".
        s.expect("2 file(s), 2 secret(s) locked")
        s.expect("1 file(s) skipped: plugins/Foo/big.yml (larger than the size limit)")
        // A second editor right away from the same sender is refused by a cooldown.
        s.ask("kz editor", "Please wait a few seconds before opening another editor.")

        // A different sender is not under the console's cooldown, and op gives it every
        // permission.
        val operator = Sender("operator", op = true)
        s.run("kz editor empty", operator)
        s.expect("No editable config files were found for Empty.", operator.received)
        // Completion offers all and server, then the plugin folders, Empty included even though it
        // has no files.
        assertEquals(listOf("all", "server", "Empty", "Foo"), s.server.commandMap.tabComplete(operator, "kz editor "))

        // Nothing listens on loopback port 1, so opening fails as UNREACHABLE, with the API's own
        // message.
        s.editConfig { it.replace(Regex("web-url: .*"), "web-url: \"http://127.0.0.1:1\"") }
        s.ask("kz reload", "Reloaded")
        // A further sender avoids the operator's cooldown.
        val other = Sender("other", op = true)
        s.run("kz editor server", other)
        s.expect("Could not open the editor: could not reach the editor at http://127.0.0.1:1", other.received)
    }

    @Test
    fun `the link opens the page, which holds placeholders instead of secrets and saves to an apply code`() = withEditor { s ->
        val page = s.openEditor()
        assertTrue("<title>Kaizen editor" in page.get("/e/${page.sid}"))
        val (upload, _) = page.upload()
        // The upload lists only the two files in scope, sorted by path.
        assertEquals(listOf("plugins/Foo/config.yml", "server.properties"), upload.files.map { it.path })
        val text = upload.files.joinToString { it.content }
        assertFalse("hunter2" in text || "s3cr3t" in text)
        // A secret is replaced by KAIZEN_SECRET_, a counter and four lowercase letters or digits.
        assertTrue(Regex("rcon.password=KAIZEN_SECRET_1_[a-z0-9]{4}").containsMatchIn(text))
        // Returning null leaves config.yml out of the saved changes.
        val code = page.save { path, content -> if (path == "server.properties") content.replace("Hello", "Hi") else null }
        // The editor hands out the code already in normalized form.
        assertEquals(code, ApplyCode.normalize(code))
    }

    @Test
    fun `apply shows the changes, and confirm writes them with the secrets back and a backup`() = withEditor { s ->
        val code = s.openEditor().save { path, content ->
            when (path) {
                "server.properties" -> content.replace("Hello", "Hi")
                else -> content.replace(Regex("  password: .*\n"), "")
            }
        }
        // The code is typed in lowercase, in dash-separated groups of four, and apply must take it
        // as the same code.
        val token = s.apply(code.lowercase().chunked(4).joinToString("-"))
        // server.properties has one line replaced (+1 -1) and config.yml one line removed (+0 -1),
        // so the totals are +1 -2.
        s.expect("2 file(s) to change +1 -2")
        s.expect(" • plugins/Foo/config.yml +0 -1")
        s.expect("removes the secret database.password")
        s.expect(" • server.properties +1 -1")
        // Apply only previews; nothing is written before confirm.
        assertEquals(properties, s.root.resolve("server.properties").readText())

        val operator = Sender("operator", op = true)
        // A token belongs to the sender it was given to, so another sender's confirm finds
        // nothing.
        s.run("kz confirm $token", operator)
        s.expect("No pending changes for that token.", operator.received)
        s.ask("kz confirm $token", "Wrote 2 file(s). Backup: ")
        s.expect("CONSOLE applied editor changes to 2 file(s)")
        s.expect(" • Foo: run foo reload")
        s.expect("Server files changed: restart the server to use them.")
        // The placeholder is written back as the original secret, while the removed password stays
        // removed.
        assertEquals("motd=Hi\nrcon.password=hunter2\n", s.root.resolve("server.properties").readText())
        assertEquals("database:\n  host: localhost\ngreeting: hi\n", s.root.resolve("plugins/Foo/config.yml").readText())
        // A token works once, and the editor hands out a code's changes only once.
        s.ask("kz confirm $token", "No pending changes for that token.")
        s.ask("kz apply $code", "this code was already used")
    }

    @Test
    fun `apply refuses a malformed code, an unknown code and files changed on disk since`() = withEditor { s ->
        s.ask("kz apply K7M2", "that is not an apply code")
        // A well-formed code that the editor does not know fails with the API's HTTP message.
        s.ask("kz apply 00000000", "the editor answered 404")
        val code = s.openEditor().save { path, content -> if (path == "server.properties") content.replace("Hello", "Hi") else null }
        // After this hand edit, the file's hash no longer matches the hash the saved change
        // carries, so apply refuses.
        s.root.resolve("server.properties").writeText("motd=Edited by hand\n")
        s.ask("kz apply $code", "changed on disk since the editor was opened: server.properties")
    }

    @Test
    fun `cancel drops the pending apply`() = withEditor { s ->
        val token = s.apply(s.openEditor().save { path, content -> if (path == "server.properties") content.replace("Hello", "Hi") else null })
        s.ask("kz cancel $token", "The changes were dropped.")
        s.ask("kz confirm $token", "No pending changes for that token.")
        assertEquals(properties, s.root.resolve("server.properties").readText())
    }

    @Test
    fun `history lists the backups newest first, eight a page`() = withServer(prepare = { root ->
        for (i in 1..9) {
            // Backup i was created 10 - i hours ago, so backup 9 is 1h old and the only UNDO,
            // while backup 1 is 9h old.
            val id = "202601%02d-000000-aaaa".format(i)
            val dir = root.resolve("plugins/Kaizen/backups/$id").createDirectories()
            val kind = if (i == 9) "UNDO" else "APPLY"
            dir.resolve("manifest.json").writeText(
                """{"id":"$id","createdAt":"${Instant.now().minus(10L - i, ChronoUnit.HOURS)}","kind":"$kind","actor":"Alex",""" +
                    """"files":[{"path":"server.properties","before":"${"0".repeat(64)}","after":"${"1".repeat(64)}"}]}""",
            )
        }
    }) { s ->
        s.ask("kz history", "Backups, newest first:")
        s.expect(" • 20260109-000000-aaaa 1h ago · undo by Alex · 1 file(s): server.properties")
        s.expect("More: kaizen history 2")
        // The eight lines after the header must be backups 9 down to 2: a page holds eight, newest
        // first.
        val page = s.lines.drop(s.lines.indexOfFirst { "Backups, newest first" in it } + 1).take(8)
        assertEquals((9 downTo 2).map { "2026010$it" }, page.map { it.substringAfter("• ").take(8) })
        // Page 2 holds the one backup left.
        s.ask("kz history 2", " • 20260101-000000-aaaa 9h ago · apply by Alex · 1 file(s)")
        // The pause lets any late lines arrive before the test checks that the last page has no
        // "More:" hint.
        Thread.sleep(200)
        assertTrue(s.lines.takeLastWhile { "Backups, newest first" !in it }.none { "More:" in it })
    }

    @Test
    fun `undo restores the files of the newest apply and records an undo backup`() = withEditor { s ->
        s.ask("kz undo", "There is nothing to undo yet.")
        s.ask("kz undo 20260101-000000-zzzz", "There is no backup called 20260101-000000-zzzz.")
        val token = s.apply(s.openEditor().save { path, content -> if (path == "server.properties") content.replace("Hello", "Hi") else null })
        // The backup id is the rest of the confirm line after "Backup: ".
        val backup = s.ask("kz confirm $token", "Backup: ").substringAfter("Backup: ").trim()
        // This edit after the apply is what undo must warn will be lost.
        s.root.resolve("server.properties").writeText("motd=Hi again\nrcon.password=hunter2\n")

        val undo = s.ask("kz undo", "Undo $backup: 1 file(s) to restore")
        s.expect("Changed since then (these edits will be lost): server.properties")
        // The undo's own token is read from the most recent "kaizen confirm " line.
        s.ask("kz confirm " + s.expect("kaizen confirm ").substringAfter("kaizen confirm ").substringBefore(" "), "Restored the files of $backup.")
        assertEquals(properties, s.root.resolve("server.properties").readText())
        // The undo is itself recorded as a backup, of kind undo, by console.
        s.ask("kz history", " · undo by console · 1 file(s)")
        // A second undo of the same backup finds nothing to restore.
        s.ask("kz undo $backup", "The files already match how they were before $backup.")
        // The undone backup's directory is kept.
        assertTrue(undo.isNotEmpty() && Files.isDirectory(s.data.resolve("backups/$backup")))
    }
}
