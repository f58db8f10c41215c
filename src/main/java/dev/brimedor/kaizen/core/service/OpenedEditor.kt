package dev.brimedor.kaizen.core.service

import dev.brimedor.kaizen.core.files.Skipped

import java.time.Instant

/**
 * expiresAt is the server's value; skipped lists files the collector left out.
 */
public class OpenedEditor internal constructor(
    public val link: String,
    public val sid: String,
    public val expiresAt: Instant,
    public val fileCount: Int,
    public val secretCount: Int,
    internal val skipped: List<Skipped>,
)
