package dev.brimedor.kaizen.core.http

import dev.brimedor.kaizen.core.protocol.Envelope

/** A claimed change set together with the SID it belongs to. */
class ClaimedChanges(
    val sid: String,
    val envelope: Envelope,
)
