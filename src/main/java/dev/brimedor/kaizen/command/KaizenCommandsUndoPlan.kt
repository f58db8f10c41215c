package dev.brimedor.kaizen.command

import dev.brimedor.kaizen.core.service.UndoPlan

/**
 * Passes id straight to k.undo.plan and returns its plan unmodified.
 */
internal suspend fun KaizenCommands.undoPlan(id: String): UndoPlan = k.undo.plan(id)
