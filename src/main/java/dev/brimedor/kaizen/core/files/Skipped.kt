package dev.brimedor.kaizen.core.files

/** A file the listing omitted, and why. */
internal data class Skipped(val path: String, val reason: SkipReason)
