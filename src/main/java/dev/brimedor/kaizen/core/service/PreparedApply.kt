package dev.brimedor.kaizen.core.service

import dev.brimedor.kaizen.core.apply.ApplyPlan
import dev.brimedor.kaizen.core.session.SessionRecord

/** A session record paired with the apply plan built for it. */
class PreparedApply(val record: SessionRecord, val plan: ApplyPlan)
