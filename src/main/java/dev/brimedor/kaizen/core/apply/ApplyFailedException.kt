package dev.brimedor.kaizen.core.apply

/**
 * Thrown by [ApplyTransaction.execute] when the apply could not complete.
 * [rolledBack] says whether the working copy is back in its pre-apply state; when it is
 * false, [notRestored] lists the files the recorded backup has to be copied back over.
 */
class ApplyFailedException(
    message: String,
    val rolledBack: Boolean,
    val notRestored: List<String>,
    val backupId: String?,
    cause: Throwable?,
) : Exception(message, cause)
