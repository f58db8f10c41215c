package dev.brimedor.kaizen.core.protocol

import kotlinx.serialization.Serializable

/**
 * A changed file: its [path], the SHA-256 of its base version ([baseSha256]) and its new [content].
 */
@Serializable
data class ChangedFile(
    val path: String,
    val baseSha256: String,
    val content: String,
)
