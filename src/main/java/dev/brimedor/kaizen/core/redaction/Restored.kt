package dev.brimedor.kaizen.core.redaction

/**
 * content has every placeholder replaced by its original text.
 */
class Restored(
    val content: String,
    /** Placeholders held by `redact` but absent from the edited content — i.e. removed. */
    val removed: List<String>,
)
