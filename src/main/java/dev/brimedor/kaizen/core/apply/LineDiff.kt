/*
 * Counts added and removed lines between two texts. The shared leading and trailing lines are
 * dropped, and the differing middle goes to the Myers search, whose LCS length yields both counts.
 * An order-blind count is used instead when that search gives up.
 */
package dev.brimedor.kaizen.core.apply

/**
 * `+x -y` line deltas via the Myers LCS edit distance, on the
 * common prefix/suffix-stripped region. Hunks needing more than [MAX_D]
 * edit steps fall back to a multiset approximation.
 */
object LineDiff {

    private const val MAX_D = 4000

    fun stat(before: String, after: String): DiffStat {
        val a = lines(before)
        val b = lines(after)
        var start = 0
        while (start < a.size && start < b.size && a[start] == b[start]) start++
        var endA = a.size
        var endB = b.size
        while (endA > start && endB > start && a[endA - 1] == b[endB - 1]) {
            endA--
            endB--
        }
        val x = a.subList(start, endA)
        val y = b.subList(start, endB)
        // With one side empty, the middle is a pure insertion or deletion, so the sizes are
        // returned directly.
        if (x.isEmpty() || y.isEmpty()) return DiffStat(y.size, x.size)
        val lcs = myersLcs(x, y) ?: return multisetStat(x, y)
        return DiffStat(added = y.size - lcs, removed = x.size - lcs)
    }

    /**
     * Drops one trailing newline and each line's trailing carriage return, so CRLF text matches LF
     * text.
     */
    private fun lines(text: String): List<String> =
        if (text.isEmpty()) emptyList() else text.removeSuffix("\n").split('\n').map { it.removeSuffix("\r") }

    /** LCS length via Myers' O(ND) forward search; null past [MAX_D] d. */
    private fun myersLcs(a: List<String>, b: List<String>): Int? {
        val n = a.size
        val m = b.size
        val max = minOf(n + m, MAX_D)
        val offset = max + 1
        val v = IntArray(2 * max + 3)
        for (d in 0..max) {
            var k = -d
            while (k <= d) {
                var x = if (k != -d && (k == d || v[offset + k - 1] >= v[offset + k + 1])) {
                    v[offset + k - 1] + 1
                } else {
                    v[offset + k + 1]
                }
                var y = x - k
                while (x < n && y < m && a[x] == b[y]) {
                    x++
                    y++
                }
                v[offset + k] = x
                // Reaching both ends after d edits means d = (n - lcs) + (m - lcs). For example,
                // [b] against [x] ends at d = 2, giving lcs 0, so one line is added and one
                // removed.
                if (x >= n && y >= m) return (n + m - d) / 2
                k += 2
            }
        }
        return null
    }

    /**
     * Ignores order, so [p, q] against [q, p] counts two common lines and no changes, where the
     * LCS would give one of each.
     */
    private fun multisetStat(a: List<String>, b: List<String>): DiffStat {
        val counts = HashMap<String, Int>()
        for (line in a) counts.merge(line, 1, Int::plus)
        var common = 0
        for (line in b) {
            val c = counts.getOrDefault(line, 0)
            if (c > 0) {
                counts[line] = c - 1
                common++
            }
        }
        return DiffStat(added = b.size - common, removed = a.size - common)
    }
}
