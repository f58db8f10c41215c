/*
 * Holds what opening an editor returns: link, session id, server expiry, counts, and
 * module-internal skipped files.
 */
package dev.brimedor.kaizen.core.service

import dev.brimedor.kaizen.core.files.Skipped

import java.time.Instant

class OpenedEditor internal constructor(
    val link: String,
    val sid: String,
    val expiresAt: Instant,
    val fileCount: Int,
    val secretCount: Int,
    internal val skipped: List<Skipped>,
)
