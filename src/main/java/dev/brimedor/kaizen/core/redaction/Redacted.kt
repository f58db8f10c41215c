/*
 * Holds redact's output text, its SecretRefs, and the placeholder-to-original text map.
 */
package dev.brimedor.kaizen.core.redaction

import dev.brimedor.kaizen.core.protocol.SecretRef

class Redacted(
    val content: String,
    val secrets: List<SecretRef>,
    val originals: Map<String, String>,
)
