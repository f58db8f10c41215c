/*
 * Tests configuration and the editor client. Settings.load must report every bad value at once
 * with its path, and must normalise the good ones. ConfigReader parses and formats durations.
 * KaizenApi is aimed at a loopback JDK HttpServer and at a closed port to produce each ApiFailure.
 * KaizenCommands.ago shortens timestamps.
 */
package dev.brimedor.kaizen.core

import com.sun.net.httpserver.HttpServer
import dev.brimedor.kaizen.command.KaizenCommands
import dev.brimedor.kaizen.config.ConfigException
import dev.brimedor.kaizen.config.ConfigReader
import dev.brimedor.kaizen.config.Settings
import dev.brimedor.kaizen.core.http.ApiException
import dev.brimedor.kaizen.core.http.ApiFailure
import dev.brimedor.kaizen.core.http.KaizenApi
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.bukkit.configuration.file.YamlConfiguration

class ConfigAndApiTest {

    @Test
    fun `settings read every key and report each bad value`() {
        // Four values are bad: the second server file, the absolute exclude, the invalid regex '('
        // and Bar's empty command.
        val yaml = YamlConfiguration().apply {
            loadFromString("web-url: http://localhost:8080/\nfiles:\n  server-files: [server.properties, plugins/x.yml]\n" +
                "  exclude: ['/abs']\nredaction:\n  extra-key-patterns: ['(']\nreload-commands:\n  Foo: ' /foo reload '\n  Bar: ''\n")
        }
        val errors = assertFailsWith<ConfigException> { Settings.load(yaml) }.errors.map { it.path }
        // All four arrive in one exception in key order, and the regex error carries no index.
        assertEquals(listOf("files.server-files[1]", "files.exclude[0]", "redaction", "reload-commands.Bar"), errors)

        val good = Settings.load(YamlConfiguration().apply { loadFromString("web-url: http://localhost:8080/\nreload-commands:\n  Foo: ' /foo reload '\n") })
        // The trailing slash goes, ' /foo reload ' becomes 'foo reload' and the absent TTL
        // defaults to one hour.
        assertEquals("http://localhost:8080", good.webUrl)
        assertEquals(mapOf("Foo" to "foo reload"), good.reloadCommands)
        assertEquals(Duration.ofHours(1), good.sessionTtl)
        assertNull(Settings.validateWebUrl("https://edit.example"))
        // These are rejected in turn: http to a non-local host, user info, a query, another scheme
        // and no scheme at all.
        for (bad in listOf("http://example.com", "https://u:p@edit.example", "https://edit.example?x=1", "ftp://edit.example", "edit")) {
            assertEquals(true, Settings.validateWebUrl(bad) != null, bad)
        }
    }

    @Test
    fun `durations are numbers of seconds or summed units`() {
        assertEquals(Duration.ofSeconds(90), ConfigReader.parseDuration("90"))
        // Units add up, so 1h plus 30m is 90 minutes, while a bare number counts as seconds.
        assertEquals(Duration.ofMinutes(90), ConfigReader.parseDuration("1h 30m"))
        assertNull(ConfigReader.parseDuration("1x"))
        assertNull(ConfigReader.parseDuration("1h!"))
        assertEquals("7d", ConfigReader.format(Duration.ofDays(7)))
        // Formatting keeps a single unit, so 90 minutes is 90m, not 1h 30m.
        assertEquals("90m", ConfigReader.format(Duration.ofMinutes(90)))
    }

    @Test
    fun `the api maps each kind of failure`() {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/api/v1/info") { ex ->
            val body = "not json".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
        }
        http.createContext("/api/v1/claim") { ex ->
            val body = """{"error":"forbidden","message":"not the owner"}""".toByteArray()
            ex.sendResponseHeaders(403, body.size.toLong()); ex.responseBody.write(body); ex.close()
        }
        http.start()
        try {
            val api = KaizenApi("http://127.0.0.1:${http.address.port}", "Kaizen/test", Duration.ofSeconds(3))
            val refused = assertFailsWith<ApiException> { api.claim("K7M2QX9P", "bearer") }
            // The error keeps status 403 and the body's code, and its message joins the status
            // with the body's message.
            assertEquals(Triple(ApiFailure.HTTP, 403, "forbidden"), Triple(refused.failure, refused.status, refused.code))
            assertEquals("the editor answered 403: not the owner", refused.message)
            // Status 200 with a body that is not JSON counts as a protocol failure, not an HTTP
            // one.
            assertEquals(ApiFailure.PROTOCOL, assertFailsWith<ApiException> { api.info() }.failure)
        } finally {
            http.stop(0)
        }
        // Nothing is expected to listen on loopback port 1, so the call fails before any HTTP
        // exchange.
        val closed = KaizenApi("http://127.0.0.1:1", "Kaizen/test", Duration.ofSeconds(3))
        assertEquals(ApiFailure.UNREACHABLE, assertFailsWith<ApiException> { closed.info() }.failure)
    }

    @Test
    fun `history ages are compact`() {
        val now = Instant.parse("2026-06-10T12:00:00Z")
        // 30 seconds is just now, 90 minutes rounds down to 1h and 6.5 days to 6d. At 9.5 days the
        // plain date is shown, and garbage comes back unchanged.
        assertEquals("just now", KaizenCommands.ago("2026-06-10T11:59:30Z", now))
        assertEquals("1h ago", KaizenCommands.ago("2026-06-10T10:30:00Z", now))
        assertEquals("6d ago", KaizenCommands.ago("2026-06-04T00:00:00Z", now))
        assertEquals("2026-06-01", KaizenCommands.ago("2026-06-01T00:00:00Z", now))
        assertEquals("garbage", KaizenCommands.ago("garbage", now))
    }
}
