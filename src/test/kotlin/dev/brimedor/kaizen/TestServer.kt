package dev.brimedor.kaizen

import dev.brimedor.kaizen.standin.StandInServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.fail
import org.bukkit.ChatColor
import org.bukkit.command.CommandSender

/** A stand-in server in a temporary folder with the built plugin jar in its plugins folder. */
class TestServer(prepare: (Path) -> Unit = {}) : AutoCloseable {
    val root: Path = Files.createTempDirectory("kaizen-server")
    val data: Path = root.resolve("plugins/Kaizen")
    val lines = CopyOnWriteArrayList<String>()
    private var mark = 0
    private var running = false
    lateinit var server: StandInServer

    private val handler = object : Handler() {
        override fun publish(record: LogRecord) { lines += record.message + (record.thrown?.let { " $it" } ?: "") }
        override fun flush() {}
        override fun close() {}
    }

    init {
        Files.createDirectories(root.resolve("plugins"))
        Files.copy(Path.of(System.getProperty("kaizen.jar")), root.resolve("plugins/Kaizen.jar"))
        prepare(root)
        start()
    }

    fun start() {
        server = StandInServer(root.toFile())
        Logger.getLogger("Minecraft").addHandler(handler)
        server.start()
        running = true
    }

    /** Types [line] as [sender]; [expect] then looks at what came after it. */
    fun run(line: String, sender: CommandSender = server.consoleSender) {
        mark = lines.size
        server.dispatch(sender, line)
    }

    /** Waits for a line after the last [run] that contains [text], and returns it. */
    fun expect(text: String, from: List<String> = lines): String {
        val start = if (from === lines) mark else 0
        repeat(200) {
            from.drop(start).firstOrNull { text in it }?.let { return it }
            Thread.sleep(50)
        }
        fail("no line with \"$text\" in:\n" + from.drop(start).joinToString("\n"))
    }

    /** Runs [line] and waits for [text]. */
    fun ask(line: String, text: String): String {
        run(line)
        return expect(text)
    }

    fun editConfig(edit: (String) -> String) {
        val file = data.resolve("config.yml")
        file.writeText(edit(file.readText()))
    }

    fun stop() {
        if (running) server.stop()
        running = false
        Logger.getLogger("Minecraft").removeHandler(handler)
    }

    override fun close() {
        stop()
        root.toFile().deleteRecursively()
    }
}

/** A sender other than the console, with every permission or none; what it is sent is kept without colour codes. */
class Sender(private val name: String, private val op: Boolean) : CommandSender {
    val received = CopyOnWriteArrayList<String>()
    override fun sendMessage(message: String) { received += ChatColor.stripColor(message) }
    override fun getName() = name
    override fun isPermissionSet(name: String) = op
    override fun hasPermission(name: String) = op
}

/** Runs [block] against a fresh [TestServer], which [prepare] may fill before it starts. */
fun withServer(prepare: (Path) -> Unit = {}, block: (TestServer) -> Unit) = TestServer(prepare).use(block)
