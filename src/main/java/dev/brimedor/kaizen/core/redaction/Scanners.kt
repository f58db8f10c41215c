/*
 * Finds the character spans of secret values in config text so they can be scrubbed. `scan` picks
 * a scanner by `Lang`. The YAML and JSON scanners walk the document structure with a stack of
 * container contexts. Each context tracks whether the next token is a key, the dotted path so far,
 * and whether a secret key above has made everything below it sensitive. Those two scanners return
 * null when the structure breaks, and `scan` then falls back to the line-based `Lines`. Every
 * scanner reports offsets into the raw content, including any leading byte-order mark.
 */
package dev.brimedor.kaizen.core.redaction

import dev.brimedor.kaizen.core.protocol.Lang
import org.snakeyaml.engine.v2.api.LoadSettings
import org.snakeyaml.engine.v2.api.lowlevel.Parse
import org.snakeyaml.engine.v2.common.ScalarStyle
import org.snakeyaml.engine.v2.events.AliasEvent
import org.snakeyaml.engine.v2.events.MappingEndEvent
import org.snakeyaml.engine.v2.events.MappingStartEvent
import org.snakeyaml.engine.v2.events.ScalarEvent
import org.snakeyaml.engine.v2.events.SequenceEndEvent
import org.snakeyaml.engine.v2.events.SequenceStartEvent
import org.snakeyaml.engine.v2.exceptions.YamlEngineException

/**
 * Locates secrets per language. Each scanner returns absolute spans (over the *raw*
 * content) for values to scrub.
 */
object Scanners {

    fun scan(content: String, lang: Lang, rules: RedactionRules): List<SecretSpan> = when (lang) {
        // YAML/JSON fall back to the line-based scanner when the structural scan gives up.
        Lang.YAML -> Yaml.scan(content, rules) ?: Lines.scan(content, rules)
        Lang.JSON -> Json.scan(content, rules) ?: Lines.scan(content, rules)
        // Properties, TOML and HOCON scanners never return null, so they have no fallback; TEXT
        // has no keys, so its spans carry an empty key.
        Lang.PROPERTIES -> Properties.scan(content, rules)
        Lang.TOML -> Toml.scan(content, rules)
        Lang.CONF -> Hocon.scan(content, rules)
        Lang.TEXT -> valueMatches(content, rules)
    }

    /** No structure: any value pattern matching the text. */
    fun valueMatches(content: String, rules: RedactionRules): List<SecretSpan> =
        rules.valuePatterns.flatMap { p ->
            p.findAll(content).map { m ->
                // extend the match to the end of its token
                var end = m.range.last + 1
                // Grows the span up to whitespace, a quote, a backtick, an angle bracket or a
                // comma. For example, a match of `sk_ab` inside `token=sk_abcdef,` becomes
                // `sk_abcdef`. Spans from different patterns are not merged, so they may overlap.
                while (end < content.length && !content[end].isWhitespace() &&
                    content[end] !in "\"'`<>,"
                ) end++
                SecretSpan(m.range.first, end, key = "")
            }.toList()
        }

    /** YAML via the SnakeYAML event parser. */
    private object Yaml {

        /**
         * Returns secret spans, or `null` on a SnakeYAML parse error (caller falls back
         * to [Lines]).
         */
        fun scan(content: String, rules: RedactionRules): List<SecretSpan>? {
            val bom = content.startsWith("\uFEFF")
            val text = if (bom) content.substring(1) else content
            // Offsets are built over the BOM-free text because that is the string SnakeYAML parses
            // and its marks index into it.
            val offsets = CodePointOffsets(text)
            val base = if (bom) 1 else 0 // SnakeYAML offsets are BOM-free; shift back
            val out = mutableListOf<SecretSpan>()
            // One entry per open mapping or sequence; the top entry decides whether the next
            // scalar is a key or a value.
            val stack = ArrayDeque<Ctx>()
            try {
                // Marks must be on: without start and end marks on scalar events, `spanOf` returns
                // null and no YAML span is ever recorded.
                val settings = LoadSettings.builder()
                    .setUseMarks(true).setAllowDuplicateKeys(true).build()
                // Events are pulled lazily, so a parse error can surface mid-stream; the catch
                // then discards every span collected so far.
                for (ev in Parse(settings).parseString(text)) {
                    when (ev) {
                        is MappingStartEvent -> push(stack, rules, sensitiveSelf = false, isMap = true)
                        is SequenceStartEvent -> push(stack, rules, sensitiveSelf = false, isMap = false)
                        is MappingEndEvent, is SequenceEndEvent -> {
                            // A closed container was the value of its parent's pending key, so
                            // once it is popped the parent mapping goes back to expecting a key.
                            stack.removeLastOrNull()
                            valueDone(stack)
                        }
                        is AliasEvent -> {
                            // An alias in key position stands in for the key; in value
                            // position it completes the value.
                            val ctx = stack.lastOrNull()
                            // The `*` sentinel becomes the key, so later values are checked with
                            // `isSecretKey("*")` and their path ends in `*`.
                            if (ctx is Ctx.Map && ctx.expectKey) {
                                ctx.expectKey = false
                                ctx.key = "*" // unresolved-alias sentinel
                            } else valueDone(stack)
                        }
                        is ScalarEvent -> {
                            val ctx = stack.lastOrNull()
                            // A scalar in key position only records the key; it is never itself
                            // tested as a secret.
                            if (ctx is Ctx.Map && ctx.expectKey) {
                                ctx.key = ev.value
                                ctx.expectKey = false
                            } else {
                                // Sequences add no index to the path, so every item of a list
                                // under `db.hosts` reports path `db.hosts`.
                                val path = when (ctx) {
                                    null -> ""
                                    is Ctx.Map -> scanKeyPath(ctx)
                                    is Ctx.Seq -> ctx.path
                                }
                                // Sensitivity is inherited from the container or comes from the
                                // current key. A top-level scalar with no container is flagged
                                // only by a value pattern.
                                val siteSensitive = when (ctx) {
                                    null -> false
                                    is Ctx.Map -> ctx.sensitive || rules.isSecretKey(ctx.key)
                                    is Ctx.Seq -> ctx.sensitive
                                }
                                val value = ev.value
                                // Empty values are skipped. When `spanOf` yields null, for example
                                // because the marks are missing or the trimmed body is empty, the
                                // value is silently not reported.
                                if (value.isNotEmpty() && (siteSensitive || rules.isSecretValue(value))) {
                                    spanOf(ev, text, offsets)?.let { (s, e) ->
                                        out.add(SecretSpan(s + base, e + base, path))
                                    }
                                }
                                // Any value, whether flagged or not, completes the pending key so
                                // the next scalar is read as a key.
                                valueDone(stack)
                            }
                        }
                        else -> {}
                    }
                }
            } catch (e: YamlEngineException) {
                // Null tells `scan` to rerun the content through `Lines`.
                return null
            }
            return out
        }

        /** Value-content span from the scalar's start/end marks. */
        private fun spanOf(ev: ScalarEvent, text: String, offsets: CodePointOffsets): Pair<Int, Int>? {
            // Marks are Optional; either one missing means the scalar cannot be located.
            val s0 = ev.startMark.orElse(null) ?: return null
            val e0 = ev.endMark.orElse(null) ?: return null
            // Marks are in code points; converting keeps spans right after emoji or other
            // surrogate pairs.
            var s = offsets.charIndex(s0.index)
            var e = offsets.charIndex(e0.index)
            when (ev.scalarStyle) {
                ScalarStyle.SINGLE_QUOTED, ScalarStyle.DOUBLE_QUOTED -> {
                    // Quoted marks include the quote characters. The span covers the raw text
                    // between them, escapes and all, not the decoded `ev.value`.
                    s++; e-- // exclude quotes
                }
                ScalarStyle.LITERAL, ScalarStyle.FOLDED -> {
                    // skip the block header line and the body's indent
                    val nl = text.indexOf('\n', s)
                    // No newline before the end mark means there is no body to cover.
                    if (nl in 0 until e) {
                        s = nl + 1
                        while (s < e && text[s] == ' ') s++
                        // strip trailing whitespace, including the final newline
                        while (e > s && text[e - 1].isWhitespace()) e--
                    } else return null
                }
                else -> {}
            }
            // An inverted or zero-length span, such as `""` after removing the quotes, is reported
            // as null.
            return if (e > s) s to e else null
        }

        /**
         * Joins path and key with a dot and omits an empty path or a null key. Path `db` with key
         * `password` gives `db.password`; path `` with key `a` gives `a`.
         */
        private fun scanKeyPath(ctx: Ctx.Map): String =
            listOfNotNull(ctx.path.ifEmpty { null }, ctx.key).joinToString(".")

        /**
         * Only mappings alternate between keys and values; a sequence on top is left unchanged.
         */
        private fun valueDone(stack: ArrayDeque<Ctx>) {
            (stack.lastOrNull() as? Ctx.Map)?.expectKey = true
        }

        /**
         * Both callers pass `sensitiveSelf = false`, so a new container's sensitivity comes only
         * from its parent.
         */
        private fun push(stack: ArrayDeque<Ctx>, rules: RedactionRules, sensitiveSelf: Boolean, isMap: Boolean) {
            val parent = stack.lastOrNull()
            val (inherited, path) = when (parent) {
                null -> false to ""
                is Ctx.Map -> {
                    // A container in key position is a complex key: consume the pending key.
                    // In value position it nests under the current key.
                    if (parent.expectKey) {
                        // The `?` sentinel stands in for the key; a complex key never inherits
                        // sensitivity.
                        parent.expectKey = false
                        parent.key = "?" // complex-key sentinel
                        (false to scanKeyPath(parent))
                    } else (parent.sensitive || rules.isSecretKey(parent.key)) to scanKeyPath(parent)
                }
                is Ctx.Seq -> parent.sensitive to parent.path
            }
            stack.addLast(
                if (isMap) Ctx.Map(inherited || sensitiveSelf, path)
                else Ctx.Seq(inherited || sensitiveSelf, path)
            )
        }

        /**
         * Context for one open YAML container. `sensitive` and `path` are fixed at push time,
         * while a mapping's `expectKey` and `key` change as events arrive.
         */
        private sealed class Ctx(val sensitive: Boolean, val path: String) {
            class Map(sensitive: Boolean, path: String) : Ctx(sensitive, path) {
                var expectKey = true
                var key: String? = null
            }
            class Seq(sensitive: Boolean, path: String) : Ctx(sensitive, path)
        }
    }

    /**
     * SnakeYAML reports offsets in **Unicode code points**; the JVM [String] indexes UTF-16
     * `char` units. They differ exactly when a supplementary-plane scalar precedes the
     * offset (a surrogate pair = 2 chars, 1 code point). This maps code-point indices →
     * char indices, with an O(n) short-circuit for the overwhelmingly common all-BMP file.
     */
    private class CodePointOffsets(private val text: String) {
        /**
         * A single scan for surrogates lets all-BMP text skip code-point arithmetic. For example,
         * in `😀a`, code point 1 maps to char index 2.
         */
        private val hasSupplementary: Boolean = text.any { it.isSurrogate() }

        /** Char index corresponding to the [codePointIndex]-th code point. */
        fun charIndex(codePointIndex: Int): Int =
            if (!hasSupplementary) codePointIndex.coerceAtMost(text.length)
            else text.offsetByCodePoints(0, codePointIndex.coerceAtMost(text.codePointCount(0, text.length)))
    }

    /** JSON (lenient: comments + trailing commas tolerated). */
    private object Json {
        /**
         * A hand-written tokenizer over the raw content, so indices are already absolute. Null
         * means the structure could not be trusted: an unterminated string or comment, an
         * unbalanced bracket, or an unknown character.
         */
        fun scan(text: String, rules: RedactionRules): List<SecretSpan>? {
            val out = mutableListOf<SecretSpan>()
            val stack = ArrayDeque<Ctx>()
            // Skipping the BOM by index rather than by substring keeps every offset relative to
            // the raw content.
            var i = if (text.startsWith("\uFEFF")) 1 else 0
            while (i < text.length) {
                val c = text[i]
                when {
                    // Commas are ignored outright, which is what lets trailing commas through.
                    c.isWhitespace() || c == ',' -> i++
                    c == ':' -> { stack.lastOrNull()?.expectKey = false; i++ }
                    c == '/' && text.startsWith("//", i) -> {
                        // A `//` comment runs to the newline, or to the end of the text if there
                        // is none.
                        val nl = text.indexOf('\n', i); i = if (nl < 0) text.length else nl
                    }
                    c == '/' && text.startsWith("/*", i) -> {
                        // an unterminated block comment makes the structure untrustworthy
                        val close = text.indexOf("*/", i + 2)
                        if (close < 0) return null
                        i = close + 2
                    }
                    c == '{' || c == '[' -> {
                        val parent = stack.lastOrNull()
                        // A nested container is sensitive if its parent is, or if its parent is an
                        // object whose pending key is secret. This covers arrays too, so every
                        // string inside `"tokens": [...]` is flagged.
                        val sensitive = parent != null &&
                            (parent.sensitive || (parent.isObject && rules.isSecretKey(parent.key)))
                        stack.addLast(Ctx(c == '{', sensitive, if (parent == null) "" else selfPath(parent)))
                        i++
                    }
                    c == '}' || c == ']' -> {
                        // a close without an open → drop
                        if (stack.removeLastOrNull() == null) return null
                        stack.lastOrNull()?.let { if (it.isObject) it.expectKey = true }
                        i++
                    }
                    c == '"' -> {
                        // Returns the index of the closing quote; `raw` is everything between the
                        // quotes, still escaped.
                        val end = endOfString(text, i) ?: return null
                        val raw = text.substring(i + 1, end)
                        val ctx = stack.lastOrNull()
                        // Keys are stored unescaped so `isSecretKey` sees the logical name.
                        if (ctx != null && ctx.isObject && ctx.expectKey) {
                            ctx.key = unescape(raw)
                        } else {
                            // Inside arrays `ctx.key` stays null, so only inherited sensitivity or
                            // a value pattern can flag an array item.
                            val sensitive = ctx != null && (ctx.sensitive || (ctx.isObject && rules.isSecretKey(ctx.key)))
                            if (raw.isNotEmpty() && (sensitive || rules.isSecretValue(unescape(raw)))) {
                                // The span covers the raw escaped text between the quotes, even
                                // though the pattern test ran on the unescaped form.
                                out.add(SecretSpan(i + 1, end, if (ctx != null) selfPath(ctx) else ""))
                            }
                            if (ctx != null && ctx.isObject) ctx.expectKey = true
                        }
                        i = end + 1
                    }
                    else -> {
                        val start = i
                        // Numbers, booleans and `null` are consumed but never tested. The scan
                        // stops at a separator, whitespace or `/`, which may begin a comment.
                        while (i < text.length && text[i] !in ",}] \t\r\n/") i++
                        if (i == start) return null // unknown token → drop, don't loop forever
                        // a complete bare scalar is a consumed value
                        val ctx = stack.lastOrNull()
                        if (ctx != null && ctx.isObject) ctx.expectKey = true
                    }
                }
            }
            // unterminated containers → drop
            if (stack.isNotEmpty()) return null
            return out
        }

        /**
         * A backslash skips the next character, so `\"` does not close the string. A raw newline
         * or the end of the text means the string is unterminated.
         */
        private fun endOfString(text: String, open: Int): Int? {
            var i = open + 1
            while (i < text.length) {
                when (text[i]) {
                    '\\' -> i += 2
                    '"' -> return i
                    '\n' -> return null // unterminated string
                    else -> i++
                }
            }
            return null
        }

        /**
         * The result is used only for key matching and value-pattern tests, never for span
         * offsets.
         */
        private fun unescape(raw: String): String =
            // only `\"` and `\\` are resolved; other escapes stay as written
            raw.replace("\\\"", "\"").replace("\\\\", "\\")

        private fun selfPath(c: Ctx): String = listOfNotNull(c.path.ifEmpty { null }, c.key).joinToString(".")

        /**
         * `expectKey` starts true for objects and false for arrays; array contexts never change
         * it.
         */
        private class Ctx(val isObject: Boolean, val sensitive: Boolean, val path: String) {
            var expectKey: Boolean = isObject
            var key: String? = null
        }
    }

    /** `.properties`: backslash line continuations + all three key/value separators. */
    private object Properties {
        /**
         * Works over logical lines, so a value continued with trailing backslashes is found as one
         * span.
         */
        fun scan(text: String, rules: RedactionRules): List<SecretSpan> {
            val out = mutableListOf<SecretSpan>()
            var pos = if (text.startsWith("\uFEFF")) 1 else 0
            while (pos < text.length) {
                // find a logical line end that is NOT escaped by a trailing odd backslash
                var end = pos
                while (end < text.length) {
                    if (text[end] == '\n') {
                        var bs = 0
                        var k = end - 1
                        // Skipping a `\r` first lets CRLF files count the backslashes that precede
                        // the line break.
                        if (k >= pos && text[k] == '\r') k--
                        while (k >= pos && text[k] == '\\') { bs++; k-- }
                        // An even count means the backslashes escape each other. `a=b\\` ends the
                        // line, while `a=b\` continues onto the next one.
                        if (bs % 2 == 0) break
                    }
                    end++
                }
                // A continued value's span runs across the backslash, the newline and the next
                // line's indent, all as raw text.
                parseLine(text, pos, end, rules)?.let(out::add)
                // Moves past the newline, or one past the end when the text has none, which ends
                // the loop.
                pos = end + 1
            }
            return out
        }

        private fun parseLine(text: String, from: Int, to: Int, rules: RedactionRules): SecretSpan? {
            var i = from
            // Leading space, tab and form feed are insignificant before a key.
            while (i < to && (text[i] == ' ' || text[i] == '\t' || text[i] == '\u000c')) i++
            if (i >= to || text[i] == '#' || text[i] == '!' || text[i] == '\r') return null
            val keyStart = i
            // The key ends at the first unescaped `=`, `:`, space, tab or CR; a backslash makes
            // the next character part of the key.
            while (i < to && text[i] !in "=: \t\r") {
                if (text[i] == '\\') i++ // literal char after a backslash
                i++
            }
            // All backslashes are dropped, so `my\ key` is matched as `my key`.
            val key = text.substring(keyStart, i.coerceAtMost(to)).replace("\\", "")
            // Whitespace, at most one `=` or `:`, then whitespace again. This accepts `k=v`, `k :
            // v` and `k v`.
            while (i < to && (text[i] == ' ' || text[i] == '\t')) i++
            if (i < to && (text[i] == '=' || text[i] == ':')) i++
            while (i < to && (text[i] == ' ' || text[i] == '\t')) i++
            val vEnd = if (to > i && text[to - 1] == '\r') to - 1 else to
            if (vEnd <= i) return null
            val value = text.substring(i, vEnd)
            // The key is the bare property name with no path; the span covers the raw value up to
            // any CR.
            return if (rules.isSecretKey(key) || rules.isSecretValue(value)) SecretSpan(i, vEnd, key) else null
        }
    }

    /** TOML: tables, key/value lines, strings, arrays and inline tables. */
    private object Toml {
        /**
         * Matches `[table]` and `[[array]]` headers with an optional trailing comment and captures
         * the trimmed name.
         */
        private val TABLE = Regex("""^\s*\[\[?\s*([^\]]+?)\s*]]?\s*(#.*)?$""")

        fun scan(text: String, rules: RedactionRules): List<SecretSpan> {
            val out = mutableListOf<SecretSpan>()
            var table = ""
            var pos = if (text.startsWith("\uFEFF")) 1 else 0
            while (pos < text.length) {
                val nl = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
                val line = text.substring(pos, nl)
                val tbl = TABLE.matchEntire(line.trimEnd('\r'))
                if (tbl != null) {
                    // Quotes are removed, so `[a."b.c"]` becomes `a.b.c`, the same as three
                    // separate levels.
                    table = tbl.groupValues[1].replace("\"", "").replace("'", "")
                    pos = nl + 1; continue
                }
                val eq = keyValueSplit(line)
                if (eq == null) { pos = nl + 1; continue }
                val key = line.substring(0, eq).trim().replace("\"", "").replace("'", "")
                // For example, table `db` and key `password` give `db.password`; keys before any
                // header use the bare key.
                val full = (listOf(table, key).filter { it.isNotEmpty() }).joinToString(".")
                val sensitive = rules.isSecretKey(full)
                // `eq` is relative to the line, so adding `pos` makes it absolute.
                var i = pos + eq + 1
                while (i < text.length && (text[i] == ' ' || text[i] == '\t')) i++
                val vEnd = scanValue(text, i, sensitive, full, rules, out)
                // Resumes at the line after the value ended, so a multi-line array or string is
                // not re-read line by line. An unterminated string returns the text length, which
                // ends the scan.
                pos = (text.indexOf('\n', vEnd).let { if (it < 0) text.length else it }) + 1
            }
            return out
        }

        /** Index of the key/value `=` (quote-aware so `=` inside a quoted key isn't the split). */
        private fun keyValueSplit(line: String): Int? {
            // Blank lines and comment lines have no key/value split.
            if (line.trimStart().isEmpty() || line.trimStart().startsWith("#")) return null
            var quote: Char? = null
            // Returns the first `=` outside quotes; a `#` outside quotes before any `=` makes the
            // line a comment.
            for (i in line.indices) {
                val c = line[i]
                if (quote != null) { if (c == quote) quote = null }
                else when (c) {
                    '"', '\'' -> quote = c
                    '=' -> return i
                    '#' -> return null
                }
            }
            return null
        }

        /**
         * Records spans for any strings in the value and returns the index just past it, which
         * `scan` uses to find the next line.
         */
        private fun scanValue(
            text: String, i: Int, sensitive: Boolean, key: String,
            rules: RedactionRules, out: MutableList<SecretSpan>,
        ): Int {
            if (i >= text.length) return i
            // Triple-quoted multiline strings: the inner content is the value.
            if (text.startsWith("\"\"\"", i) || text.startsWith("'''", i)) {
                val delim = text.substring(i, i + 3)
                val close = text.indexOf(delim, i + 3)
                // unterminated: skip to the end of the text
                if (close < 0) return text.length
                val inner = text.substring(i + 3, close)
                // Whitespace-only bodies are skipped.
                if (inner.isNotBlank() && (sensitive || rules.isSecretValue(inner))) {
                    out.add(SecretSpan(i + 3, close, key))
                }
                return close + 3
            }
            when (text[i]) {
                '"', '\'' -> {
                    // A missing close quote also returns the text length, which stops the whole
                    // scan.
                    val close = closingQuote(text, i) ?: return text.length
                    val value = text.substring(i + 1, close)
                    if (value.isNotEmpty() && (sensitive || rules.isSecretValue(value))) {
                        out.add(SecretSpan(i + 1, close, key))
                    }
                    return close + 1
                }
                '[' -> {
                    // Strings inside the array are scanned with the array's own key and
                    // sensitivity. Other characters are stepped over, and the loop may cross
                    // newlines.
                    var j = i + 1
                    while (j < text.length && text[j] != ']') {
                        if (text[j] == '"' || text[j] == '\'') {
                            j = scanValue(text, j, sensitive, key, rules, out)
                        } else j++
                    }
                    return j + 1
                }
                '{' -> {
                    // An inline table must stay on one line. Each `sub = value` is scanned with
                    // the path `key.sub`, and it is sensitive if the outer key or the sub-key is.
                    var j = i + 1
                    while (j < text.length && text[j] != '}' && text[j] != '\n') {
                        val eq = text.indexOf('=', j)
                        if (eq < 0) break
                        val subKey = text.substring(j, eq).trim().trim(',', ' ').replace("\"", "")
                        var v = eq + 1
                        while (v < text.length && text[v] == ' ') v++
                        j = scanValue(text, v, sensitive || rules.isSecretKey(subKey), "$key.$subKey", rules, out)
                        while (j < text.length && (text[j] == ',' || text[j] == ' ')) j++
                    }
                    return j + 1
                }
                else -> return i // bare scalars are not scanned
            }
        }

        /**
         * Returns the index of the matching quote, or null if the line or the text ends first.
         */
        private fun closingQuote(text: String, open: Int): Int? {
            val q = text[open]
            var j = open + 1
            while (j < text.length) {
                // TOML *basic* strings interpret `\\`/`\"`; literal (single-quoted) strings do not.
                if (q == '"' && text[j] == '\\') { j += 2; continue }
                if (text[j] == q) return j
                if (text[j] == '\n') return null // unterminated single-line string
                j++
            }
            return null
        }
    }

    /** HOCON `.conf` — brace/path structured. */
    private object Hocon {
        /**
         * Matches a line that only opens an object, such as `name {`, `name = {` or `"name": {`,
         * optionally followed by a comment, and captures the name.
         */
        private val OPEN = Regex("""^\s*"?([^"={:\s]+)"?\s*[=:]?\s*\{\s*(#.*|//.*)?$""")
        /**
         * Matches the start of a `key = value` or `key: value` line. The match ends where the
         * value starts, so `m.range.last + 1` is the value's first character.
         */
        private val PAIR = Regex("""^(\s*)"?([^"=:{}\s#]+)"?\s*[=:]\s*""")

        fun scan(text: String, rules: RedactionRules): List<SecretSpan> {
            val out = mutableListOf<SecretSpan>()
            val path = ArrayDeque<String>()
            var pos = if (text.startsWith("\uFEFF")) 1 else 0
            while (pos < text.length) {
                val nl = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
                val line = text.substring(pos, nl).trimEnd('\r')
                val trimmed = line.trim()
                // Blank lines and `#` or `//` comment lines are skipped.
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("//")) {
                    pos = nl + 1; continue
                }
                when {
                    // `OPEN` is checked before `PAIR`, so `a = {` pushes a path level instead of
                    // being read as a pair.
                    OPEN.matches(line) -> path.addLast(OPEN.matchEntire(line)?.groupValues?.get(1) ?: "?")
                    // A line beginning with `}` closes one level; extra closers do nothing,
                    // because an empty stack returns null.
                    trimmed.startsWith("}") -> path.removeLastOrNull()
                    else -> PAIR.find(line)?.let { m ->
                        val key = (path + m.groupValues[2]).joinToString(".")
                        // `vStart` is absolute because `pos` is where the line starts in the raw
                        // text.
                        val vStart = pos + m.range.last + 1
                        valueSpan(text, vStart, pos + line.length)?.let { (s, e) ->
                            val value = text.substring(s, e)
                            if (value.isNotEmpty() && (rules.isSecretKey(key) || rules.isSecretValue(value))) {
                                out.add(SecretSpan(s, e, key))
                            }
                        }
                    }
                }
                pos = nl + 1
            }
            return out
        }

        /**
         * Returns the value span on the line that begins at `start`, or null when there is no
         * scalar.
         */
        private fun valueSpan(text: String, start: Int, lineEnd: Int): Pair<Int, Int>? {
            if (start >= lineEnd) return null
            // HOCON multiline: `"""…"""` may span lines — close on the next `"""`.
            if (text[start] == '"' && text.startsWith("\"\"\"", start)) {
                val close = text.indexOf("\"\"\"", start + 3)
                // Only a triple-quoted string may close on a later line.
                return if (close < 0) null else (start + 3 to close)
            }
            if (text[start] == '"') {
                // closing quote must sit on this line
                var j = start + 1
                while (j < lineEnd) {
                    if (text[j] == '\\') { j += 2; continue }
                    // For example, `url = "a\"b"` gives the span of `a\"b`; the escaped quote is
                    // stepped over.
                    if (text[j] == '"') return start + 1 to j
                    j++
                }
                return null
            }
            // `{` or `[` after the separator starts an aggregate, which has no scalar span.
            if (text[start] == '{' || text[start] == '[') return null // aggregate, not a scalar
            var end = start
            // An unquoted value ends at a comma, a `}`, a `#` or a `//`, and trailing whitespace
            // is then trimmed. For example, `port = 8080 # x` gives `8080`.
            while (end < lineEnd && text[end] != ',' && text[end] != '}' && text[end] != '#' &&
                !text.startsWith("//", end)
            ) end++
            while (end > start && text[end - 1].isWhitespace()) end--
            return if (end > start) start to end else null
        }
    }

    /**
     * Line-based fallback when a structural scan gives up: every `key: value` / `key = value`
     * line is checked by key name and value patterns.
     */
    private object Lines {
        /**
         * Accepts an optional byte-order mark, an optional `- ` list marker and optional quotes
         * around the key. The key may hold letters, digits, `_`, `.`, `-` and spaces, and the value
         * group is trimmed.
         */
        private val PAIR = Regex("""^\uFEFF?\s*(?:-\s+)?["']?([A-Za-z0-9_.\- ]+?)["']?\s*[:=]\s*(.*?)\s*$""")

        /**
         * Each line is matched alone, so no path is kept; the key is just the name on that line.
         */
        fun scan(text: String, rules: RedactionRules): List<SecretSpan> {
            val out = mutableListOf<SecretSpan>()
            // `pos` is the start offset of the current raw line. Each step adds the line length
            // plus one for the `\n` removed by `split`.
            var pos = 0
            for (raw in text.split('\n')) {
                val line = raw.trimEnd('\r')
                // The optional BOM in `PAIR` keeps a BOM-prefixed first line matching, and offsets
                // stay correct because groups index into the same line.
                PAIR.matchEntire(line)?.let { m ->
                    val vg = m.groups[2]
                    if (vg != null && vg.value.isNotEmpty()) {
                        var s = vg.range.first
                        var e = vg.range.last + 1
                        // a ` #` comment ends an unquoted value
                        val v = line.substring(s, e)
                        val cmt = v.indexOf(" #")
                        // A ` #` inside a quoted value is kept as part of the value.
                        if (cmt >= 0 && v.first() != '"' && v.first() != '\'') e = s + cmt
                        // drop trailing commas and spaces
                        while (e > s && (line[e - 1] == ',' || line[e - 1] == ' ')) e--
                        // strip one matching quote pair
                        if (e - s >= 2 && (line[s] == '"' || line[s] == '\'') && line[e - 1] == line[s]) { s++; e-- }
                        val value = line.substring(s, e)
                        val key = m.groupValues[1]
                        if (value.isNotEmpty() &&
                            (rules.isSecretKey(key) || rules.isSecretValue(value))
                        ) {
                            // The end equals `pos + e`, since `value` is exactly `line[s, e)`.
                            out.add(SecretSpan(pos + s, pos + s + value.length, key))
                        }
                    }
                }
                pos += raw.length + 1
            }
            return out
        }
    }
}
