package dev.brimedor.kaizen.core.http

import kotlinx.serialization.Serializable

/**
 * Editor server description: its name, supported protocol versions, TTL bounds and size limits.
 */
@Serializable
data class EditorServerInfo(
    val name: String,
    val protocols: List<Int>,
    val ttl: Ttl,
    val limits: Limits,
) {
    /**
     * Nothing here checks that min <= default <= max.
     */
    @Serializable
    data class Ttl(
        val min: Int,
        val default: Int,
        val max: Int,
    )

    /**
     * Long lets limits exceed Int.MAX_VALUE bytes.
     */
    @Serializable
    data class Limits(
        val uploadBytes: Long,
        val changesBytes: Long,
    )
}
