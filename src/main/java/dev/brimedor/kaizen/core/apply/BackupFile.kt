package dev.brimedor.kaizen.core.apply

import kotlinx.serialization.Serializable

// Per-file record in a backup.
@Serializable
data class BackupFile(
    val path: String,
    val before: String,
    val after: String,
)
