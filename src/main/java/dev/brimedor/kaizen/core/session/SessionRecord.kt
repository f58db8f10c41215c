/*
 * Holds one session's serializable metadata and lifecycle status, and checks expiry against a
 * timestamp stored as a string.
 */
package dev.brimedor.kaizen.core.session

import java.time.Instant
import kotlinx.serialization.Serializable

/** Persistent metadata for one session. */
@Serializable
data class SessionRecord(
    val sid: String,
    val key: String?,
    val tag: String,
    val scope: String,
    val createdAt: String,
    val expiresAt: String,
    val uploadSha256: String,
    val files: Map<String, String>,
    val openedBy: String,
    val status: Status = Status.OPEN,
) {
    /**
     * Returns true at the exact expiry instant too; Instant.parse throws if expiresAt is not an
     * ISO-8601 instant.
     */
    fun expired(now: Instant): Boolean = !now.isBefore(Instant.parse(expiresAt))

    @Serializable
    enum class Status {
        OPEN,
        APPLIED,
        DISCARDED,
    }
}
