package dev.brimedor.kaizen.core.apply

/**
 * Everything the panel needs to show *before* anything is written: the byte-exact plan
 * plus the display data (plugin groups, server-file warning).
 */
class ApplyPlan(
    val sid: String,
    val files: List<PlannedFile>,
) {
    /**
     * Distinct plugin names in sorted order; files that belong to no plugin add no entry here.
     */
    val plugins: List<String>
        get() = files.mapNotNull { it.plugin }.distinct().sorted()

    /** True when any planned file belongs to no plugin. */
    val touchesServerFiles: Boolean
        get() = files.any { it.plugin == null }
}
