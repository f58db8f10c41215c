/*
 * Replaces secret spans found by Scanners with numbered placeholders built from a tag, and maps
 * each placeholder back to its original text. restore later puts the originals back into edited
 * content. The tag and originals map from one redact call must be passed to restore. restore
 * rejects a placeholder seen twice or missing from the map, and lists the ones that vanished.
 */
package dev.brimedor.kaizen.core.redaction

import dev.brimedor.kaizen.core.protocol.Lang
import dev.brimedor.kaizen.core.protocol.Placeholders
import dev.brimedor.kaizen.core.protocol.ProtocolException
import dev.brimedor.kaizen.core.protocol.Reason
import dev.brimedor.kaizen.core.protocol.SecretRef

object Redactor {
    fun redact(content: String, lang: Lang, rules: RedactionRules, tag: String): Redacted {
        require(Placeholders.isValidTag(tag)) { "invalid placeholder tag" }
        // normalize leaves spans sorted and non-overlapping, so cursor only moves forward.
        val spans = normalize(Scanners.scan(content, lang, rules))
        if (spans.isEmpty()) return Redacted(content, emptyList(), emptyMap())
        val out = StringBuilder(content.length)
        val secrets = ArrayList<SecretRef>()
        val originals = LinkedHashMap<String, String>()
        var cursor = 0
        spans.forEachIndexed { i, s ->
            val id = Placeholders.id(i + 1, tag)
            out.append(content, cursor, s.start).append(id)
            originals[id] = content.substring(s.start, s.end)
            secrets.add(SecretRef(id, s.key, lineOf(content, s.start)))
            cursor = s.end
        }
        out.append(content, cursor, content.length)
        return Redacted(out.toString(), secrets, originals)
    }

    fun restore(content: String, tag: String, originals: Map<String, String>): Restored {
        val re = placeholderPattern(tag)
        val found = re.findAll(content).map { it.value }.toList()
        val duplicate = found.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
        if (duplicate.isNotEmpty()) {
            throw ProtocolException(Reason.PLACEHOLDER, "a locked secret appears more than once: ${duplicate.first()}")
        }
        // Both checks run before replace, so getValue below cannot miss.
        val unknown = found.firstOrNull { it !in originals }
        if (unknown != null) {
            throw ProtocolException(Reason.PLACEHOLDER, "unknown secret placeholder: $unknown")
        }
        val restored = re.replace(content) { originals.getValue(it.value) }
        // These are map keys absent from the content: with placeholders P1 and P2, content holding
        // only P1 gives removed [P2].
        val removed = originals.keys.filter { it !in found }
        return Restored(restored, removed)
    }

    fun collides(content: String, tag: String): Boolean = placeholderPattern(tag).containsMatchIn(content)

    /**
     * The lookarounds stop a match inside a longer word, so a tag of x does not match the start of
     * a token ending in _xy.
     */
    private fun placeholderPattern(tag: String): Regex =
        Regex("""(?<![A-Za-z0-9_])KAIZEN_SECRET_[1-9][0-9]*_${Regex.escape(tag)}(?![A-Za-z0-9_])""")

    // Drops empty spans and any span inside an earlier one; a span that overlaps an earlier one and
    // runs past it extends it.
    private fun normalize(spans: List<SecretSpan>): List<SecretSpan> {
        val out = ArrayList<SecretSpan>()
        // Same start sorts longer first: [0,10) and [0,4) keep only [0,10), a later [2,5) is
        // dropped and a later [8,12) makes it [0,12).
        for (s in spans.filter { it.end > it.start }.sortedWith(compareBy({ it.start }, { -it.end }))) {
            if (out.isEmpty() || s.start >= out.last().end) out.add(s)
            else if (s.end > out.last().end) out[out.size - 1] = out.last().copy(end = s.end)
        }
        return out
    }

    private fun lineOf(content: String, index: Int): Int {
        var line = 1
        // The result is 1-based and counts newlines before index, scanning from the start on each
        // call.
        for (i in 0 until index) if (content[i] == '\n') line++
        return line
    }
}
