/*
 * Serializable record of an id, a key and an integer line.
 */
package dev.brimedor.kaizen.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SecretRef(val id: String, val key: String, val line: Int)
