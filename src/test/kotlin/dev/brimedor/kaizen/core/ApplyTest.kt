/*
 * Unit tests for the apply machinery in a temporary folder. They cover ApplyTransaction writing
 * planned FileChanges with a BackupStore behind it, BackupStore pruning, LineDiff counts and
 * Confirmations tokens. Every test uses one fixed instant as now, so ages and expiries come out
 * exact.
 */
package dev.brimedor.kaizen.core

import dev.brimedor.kaizen.Confirmations
import dev.brimedor.kaizen.core.apply.ApplyFailedException
import dev.brimedor.kaizen.core.apply.ApplyTransaction
import dev.brimedor.kaizen.core.apply.BackupManifest
import dev.brimedor.kaizen.core.apply.BackupStore
import dev.brimedor.kaizen.core.apply.FileChange
import dev.brimedor.kaizen.core.apply.LineDiff
import dev.brimedor.kaizen.core.apply.DiffStat
import java.io.IOException
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ApplyTest {
    private val root = Files.createTempDirectory("kaizen-apply")
    private val store = BackupStore(root.resolve("backups"))
    private val now = Instant.parse("2026-06-01T12:00:00Z")

    /**
     * The before text is written to disk first, so the file matches what the plan expects.
     */
    private fun change(name: String, before: String, after: String): FileChange {
        val target = root.resolve(name).also { it.writeText(before) }
        return FileChange(name, target, before.toByteArray(), after.toByteArray())
    }

    @Test
    fun `a failed write restores every file and marks the backup rolled back`() {
        val changes = listOf(change("a.yml", "a: 1\n", "a: 2\n"), change("b.yml", "b: 1\n", "b: 2\n"))
        var writes = 0
        // The writer fails on the second write, after a.yml has changed, so rollback has a written
        // file to undo.
        val failing = ApplyTransaction(store) { path, bytes ->
            if (++writes == 2) throw IOException("disk full")
            path.writeText(String(bytes))
        }
        val e = assertFailsWith<ApplyFailedException> { failing.execute(changes, BackupManifest.Kind.APPLY, "Alex", now) }
        assertTrue(e.rolledBack)
        // a.yml is back to its before text, and the backup is marked ROLLED_BACK.
        assertEquals("a: 1\n", root.resolve("a.yml").readText())
        assertEquals(BackupManifest.Status.ROLLED_BACK, store.get(e.backupId!!)!!.status)

        // After the rollback both files hold their before text again, so the same plan now goes
        // through with the default writer.
        val manifest = ApplyTransaction(store).execute(changes, BackupManifest.Kind.APPLY, "Alex", now)
        assertEquals("b: 2\n", root.resolve("b.yml").readText())
        // The backup keeps b.yml's original bytes under its name.
        assertEquals("b: 1\n", String(store.original(manifest.id, "b.yml")))
    }

    @Test
    fun `nothing is written when a file changed since the plan`() {
        val changes = listOf(change("a.yml", "a: 1\n", "a: 2\n"))
        // The file changes after the plan, so execute stops before taking any backup: backupId
        // stays null and the hand edit is kept.
        root.resolve("a.yml").writeText("a: 9\n")
        val e = assertFailsWith<ApplyFailedException> { ApplyTransaction(store).execute(changes, BackupManifest.Kind.APPLY, "Alex", now) }
        assertTrue(e.rolledBack)
        assertNull(e.backupId)
        assertEquals("a: 9\n", root.resolve("a.yml").readText())
    }

    @Test
    fun `prune drops backups past the count or the age but keeps the newest`() {
        // Four backups, 0, 10, 20 and 30 days old.
        val ids = (0L..3L).map { days -> store.create(BackupManifest.Kind.APPLY, "Alex", emptyList(), now.minus(Duration.ofDays(days * 10))).id }
        // A count of 3 drops the oldest, the 30-day-old one.
        assertEquals(listOf(ids[3]), store.prune(now, 3, Duration.ofDays(365)))
        // A 15-day age limit drops the 20-day-old one.
        assertEquals(listOf(ids[2]), store.prune(now, 10, Duration.ofDays(15)))
        // 100 days later all are past 15 days, yet the newest (ids[0]) is kept, so only ids[1]
        // goes.
        assertEquals(listOf(ids[1]), store.prune(now.plus(Duration.ofDays(100)), 10, Duration.ofDays(15)))
        assertEquals(listOf(ids[0]), store.list().map { it.id })
    }

    @Test
    fun `line diff counts added and removed lines`() {
        assertEquals(DiffStat(1, 1), LineDiff.stat("a\nb\nc\n", "a\nx\nc\n"))
        assertEquals(DiffStat(2, 0), LineDiff.stat("a\n", "a\nb\nc\n"))
        // CRLF and LF line ends count as the same lines.
        assertEquals(DiffStat(0, 0), LineDiff.stat("a\r\nb\r\n", "a\nb\n"))
        // Swapping two lines counts as one added and one removed.
        assertEquals(DiffStat(1, 1), LineDiff.stat("p\nq\n", "q\np\n"))
    }

    @Test
    fun `a confirmation token is taken once, by its owner, before it expires`() {
        val confirmations = Confirmations(Duration.ofMinutes(2))
        val token = confirmations.put("console:CONSOLE", "plan", now)
        // A different owner gets null.
        assertNull(confirmations.take<String>("player", token, now))
        assertEquals("plan", confirmations.take<String>("console:CONSOLE", token, now))
        // A token can only be taken once.
        assertNull(confirmations.take<String>("console:CONSOLE", token, now))
        val late = confirmations.put("console:CONSOLE", "plan", now)
        // Exactly at put time plus the two-minute lifetime, the token has already expired.
        assertNull(confirmations.take<String>("console:CONSOLE", late, now.plus(Duration.ofMinutes(2))))
        val replaced = confirmations.put("console:CONSOLE", "first", now)
        confirmations.put("console:CONSOLE", "second", now)
        // A second put for the same owner replaces the earlier token.
        assertFalse(confirmations.take<String>("console:CONSOLE", replaced, now) != null)
    }
}
