/*
 * Pairs a file change with its plugin, line counts and removed secrets.
 */
package dev.brimedor.kaizen.core.apply

class PlannedFile(
    val change: FileChange,
    val plugin: String?,
    val stat: DiffStat,
    val removedSecrets: List<String>,
) {
    val path: String get() = change.path
}
