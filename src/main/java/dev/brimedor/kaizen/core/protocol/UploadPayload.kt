/*
 * Defines the serializable upload payload, in which @EncodeDefault makes format, version and
 * reload hints appear in encoded output even when they hold their default values.
 */
package dev.brimedor.kaizen.core.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * `kaizen.upload` v1 payload.
 */
@Serializable
data class UploadPayload(
    @EncodeDefault val format: String = FORMAT,
    @EncodeDefault val v: Int = 1,
    val sid: String,
    val createdAt: String,
    val expiresAt: String,
    val server: ServerInfo,
    val scope: String,
    val files: List<UploadFile>,
    @EncodeDefault val reloadHints: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * Supplies the default for the format field.
         */
        const val FORMAT: String = "kaizen.upload"
    }
}
