/*
 * Tests Redactor with the default RedactionRules and the fixed suffix ab12. Redact swaps each
 * secret for a numbered placeholder and keeps the originals in a map. Restore puts them back into
 * edited text, lists placeholders the edit removed and refuses duplicated or unknown ones.
 */
package dev.brimedor.kaizen.core

import dev.brimedor.kaizen.core.protocol.Lang
import dev.brimedor.kaizen.core.protocol.ProtocolException
import dev.brimedor.kaizen.core.protocol.Reason
import dev.brimedor.kaizen.core.redaction.RedactionRules
import dev.brimedor.kaizen.core.redaction.Redactor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RedactionTest {
    private val rules = RedactionRules()

    /**
     * Returns only the captured secrets, in the map's order.
     */
    private fun secrets(content: String, lang: Lang) = Redactor.redact(content, lang, rules, "ab12").originals.values.toList()

    @Test
    fun `each language's scanner finds the secrets by key and by value`() {
        // Only the value under a secret-looking key is taken, while host and name stay.
        assertEquals(listOf("s3cr3t"), secrets("db:\n  host: h\n  password: s3cr3t\nname: x\n", Lang.YAML))
        assertEquals(listOf("hunter2"), secrets("motd=Hi\nrcon.password=hunter2\n", Lang.PROPERTIES))
        assertEquals(listOf("tok"), secrets("""{"bot": {"token": "tok"}, "name": "n"}""", Lang.JSON))
        assertEquals(listOf("k"), secrets("[auth]\napi_key = \"k\"\nport = 1\n", Lang.TOML))
        // In plain text a webhook URL is caught by its value alone, with no key.
        assertEquals(
            listOf("https://discord.com/api/webhooks/1/abc"),
            secrets("see https://discord.com/api/webhooks/1/abc now", Lang.TEXT),
        )
        // A broken YAML file falls back to the line scanner rather than leaking the secret.
        assertEquals(listOf("s3cr3t"), secrets("password: s3cr3t\n  bad: [\n", Lang.YAML).map { it.trim() })
        // The same with a byte-order mark before the first key.
        assertEquals(listOf("s3cr3t"), secrets("\uFEFFpassword: s3cr3t\n  bad: [\n", Lang.YAML).map { it.trim() })
    }

    @Test
    fun `partly overlapping spans are locked as one secret`() {
        // 'secret-' ends exactly where 'key 1234' begins, and the two matches become one
        // placeholder, numbered 1.
        val overlapping = RedactionRules(valuePatterns = listOf(Regex("secret-"), Regex("key [0-9]+")))
        val redacted = Redactor.redact("x secret-key 1234 y", Lang.TEXT, overlapping, "ab12")
        assertEquals("x KAIZEN_SECRET_1_ab12 y", redacted.content)
        assertEquals(listOf("secret-key 1234"), redacted.originals.values.toList())
    }

    @Test
    fun `restore puts the originals back and reports removed placeholders`() {
        // password and token become placeholders 1 and 2.
        val redacted = Redactor.redact("a: 1\npassword: one\ntoken: two\n", Lang.YAML, rules, "ab12")
        assertFalse("one" in redacted.content || "two" in redacted.content)
        // The edit changes a and deletes the token line.
        val edited = redacted.content.replace("a: 1", "a: 2").lines().filterNot { it.startsWith("token") }.joinToString("\n")
        val restored = Redactor.restore(edited, "ab12", redacted.originals)
        assertEquals("a: 2\npassword: one\n", restored.content)
        // Placeholder 2 is gone from the edit, so it is reported and its secret is not written
        // back.
        assertEquals(listOf("KAIZEN_SECRET_2_ab12"), restored.removed)
    }

    @Test
    fun `restore refuses a duplicated or unknown placeholder`() {
        val redacted = Redactor.redact("password: one\n", Lang.YAML, rules, "ab12")
        // The same placeholder appearing twice cannot be restored.
        val duplicate = assertFailsWith<ProtocolException> { Redactor.restore(redacted.content + redacted.content, "ab12", redacted.originals) }
        assertEquals(Reason.PLACEHOLDER, duplicate.reason)
        // Placeholder 9 was never issued.
        val unknown = assertFailsWith<ProtocolException> { Redactor.restore("x: KAIZEN_SECRET_9_ab12", "ab12", redacted.originals) }
        assertTrue("unknown" in unknown.message!!)
    }
}
