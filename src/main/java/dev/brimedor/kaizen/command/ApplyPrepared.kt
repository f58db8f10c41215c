package dev.brimedor.kaizen.command

import dev.brimedor.kaizen.core.service.PreparedApply

/**
 * Preparation only takes the configured redaction; the result is later passed to commit in
 * commitApply.
 */
internal suspend fun KaizenCommands.preparedApply(code: String): PreparedApply = kaizen.applier.prepare(code, kaizen.settings.redaction)
