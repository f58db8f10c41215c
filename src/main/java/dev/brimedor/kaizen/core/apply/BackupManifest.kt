/*
 * Serializable record of one backup: its files, actor, and whether an apply or an undo made it.
 */
package dev.brimedor.kaizen.core.apply

import kotlinx.serialization.Serializable

@Serializable
data class BackupManifest(
    val id: String,
    val createdAt: String,
    val kind: Kind,
    val actor: String,
    val files: List<BackupFile>,
    val sid: String? = null,
    val undoOf: String? = null,
    val status: Status = Status.APPLIED,
) {
    @Serializable
    enum class Kind { APPLY, UNDO }

    /**
     * A manifest is APPLIED by default, and ROLLED_BACK is the only other state.
     */
    @Serializable
    enum class Status { APPLIED, ROLLED_BACK }
}
