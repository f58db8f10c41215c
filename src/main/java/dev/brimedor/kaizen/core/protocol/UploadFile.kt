/*
 * Serializable record of one uploaded file with its path, language, hash, content and secret
 * references.
 */
package dev.brimedor.kaizen.core.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Plugin and secrets are encoded even when left at their null or empty defaults.
 */
@Serializable
data class UploadFile(
    val path: String,
    @EncodeDefault val plugin: String? = null,
    val lang: Lang,
    val sha256: String,
    val content: String,
    @EncodeDefault val secrets: List<SecretRef> = emptyList(),
)
