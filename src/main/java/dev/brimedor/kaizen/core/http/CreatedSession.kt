package dev.brimedor.kaizen.core.http

import kotlinx.serialization.Serializable

/** The result of creating a session: its SID and lifetime. */
@Serializable
data class CreatedSession(
    val sid: String,
    val expiresAt: String,
    val ttlSeconds: Int,
)
