/*
 * Serializable pair of two strings, the software and kaizen fields.
 */
package dev.brimedor.kaizen.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(val software: String, val kaizen: String)
