package dev.brimedor.kaizen.core.service

/** A failure the sender is told about: [key] names its message in messages.yml. */
class KaizenException(val key: String, message: String) : Exception(message)
