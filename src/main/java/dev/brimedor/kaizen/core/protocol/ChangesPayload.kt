package dev.brimedor.kaizen.core.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * kaizen.changes payload: a set of changed files.
 *
 * [uploadSha256] is the SHA-256 of the upload the changes were made against.
 */
@Serializable
data class ChangesPayload(
    @EncodeDefault val format: String = FORMAT,
    @EncodeDefault val v: Int = 1,
    val sid: String,
    val uploadSha256: String,
    val createdAt: String,
    val files: List<ChangedFile>,
) {
    companion object {
        const val FORMAT = "kaizen.changes"
    }
}
