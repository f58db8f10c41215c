/*
 * Half-open range [start, end) of content flagged as secret, with its key.
 */
package dev.brimedor.kaizen.core.redaction

data class SecretSpan(val start: Int, val end: Int, val key: String)
