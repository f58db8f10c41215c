package dev.brimedor.kaizen.command

import dev.brimedor.kaizen.core.service.UndoPlan

/**
 * Passes id straight to kaizen.undo.plan and returns its plan unmodified.
 */
internal suspend fun KaizenCommands.undoPlan(id: String): UndoPlan = kaizen.undo.plan(id)
