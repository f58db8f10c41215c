/*
 * Turns a typed apply code into written file changes in two steps. prepare normalizes the code and
 * claims the encrypted envelope from the API. It then checks that the local session record is open
 * and unexpired, decrypts the envelope with keys built from the stored session key, and plans the
 * changes. commit re-reads the session, writes the planned files through the transaction, marks
 * the session applied locally and then tells the API. The session store is the shared state both
 * steps check, and the PreparedApply returned by prepare is what commit consumes.
 */
package dev.brimedor.kaizen.core.service

import dev.brimedor.kaizen.core.apply.ApplyPlanner
import dev.brimedor.kaizen.core.apply.ApplyTransaction
import dev.brimedor.kaizen.core.apply.BackupManifest
import dev.brimedor.kaizen.core.crypto.OwnerSecret
import dev.brimedor.kaizen.core.crypto.SessionKeys
import dev.brimedor.kaizen.core.encoding.Base64Url
import dev.brimedor.kaizen.core.files.PathGuard
import dev.brimedor.kaizen.core.http.ApiException
import dev.brimedor.kaizen.core.http.KaizenApi
import dev.brimedor.kaizen.core.protocol.ApplyCode
import dev.brimedor.kaizen.core.protocol.EnvelopeCodec
import dev.brimedor.kaizen.core.protocol.Kind
import dev.brimedor.kaizen.core.protocol.PayloadCodec
import dev.brimedor.kaizen.core.redaction.RedactionRules
import dev.brimedor.kaizen.core.session.SessionRecord
import dev.brimedor.kaizen.core.session.SessionStore
import java.time.Clock

/**
 * Claims an apply code, decrypts the staged changes and plans them; on commit writes
 * them through the apply transaction and marks the session as applied.
 */
class ApplyService internal constructor(
    private val api: KaizenApi,
    private val sessions: SessionStore,
    private val owner: OwnerSecret,
    private val guard: PathGuard,
    private val transaction: ApplyTransaction,
    private val clock: Clock = Clock.systemUTC(),
) {
    /** Claim the code and build a plan. Nothing is written until [commit] is called. */
    suspend fun prepare(input: String, rules: RedactionRules): PreparedApply {
        // ApplyCode.normalize returns null for input it cannot accept, which becomes a bad-code
        // error.
        val code = ApplyCode.normalize(input)
            ?: throw KaizenException("apply.bad-code", "that is not an apply code; it looks like K7M2QX9P")
        // The claim is made before any local check, so the code is claimed even if this server
        // then rejects the session.
        val claim = api.claim(code, owner.bearer)

        val record = sessions.load(claim.sid)
            ?: throw KaizenException("apply.unknown-session", "this server has no record of that editor session")
        // APPLIED is tested before the open and expiry check, so a reused code gets this specific
        // error rather than "expired".
        if (record.status == SessionRecord.Status.APPLIED) {
            throw KaizenException("apply.already-applied", "these changes were already applied")
        }
        if (record.status != SessionRecord.Status.OPEN || record.expired(clock.instant())) {
            throw KaizenException("apply.expired", "that editor session has expired; open a new one with /kaizen editor")
        }
        // A missing key and one that fails Base64Url decoding both end in the unknown-session
        // error.
        val key = record.key?.let(Base64Url::decodeOrNull)
            ?: throw KaizenException("apply.unknown-session", "this server no longer has the key for that session")

        // The session id goes into the keys and again into decodeChanges alongside the decrypted
        // bytes.
        val keys = SessionKeys(key, record.sid)
        val plaintext = EnvelopeCodec.open(keys, Kind.CHANGES, claim.envelope)
        val changes = PayloadCodec.decodeChanges(plaintext, record.sid)

        return PreparedApply(record, ApplyPlanner.plan(record, changes, guard, rules))
    }

    /** Apply a prepared plan and finalise the session. */
    suspend fun commit(prepared: PreparedApply, actor: String): BackupManifest {
        // The status is read again because prepare and commit are separate calls. A missing record
        // or any status other than OPEN stops the write.
        val current = sessions.load(prepared.record.sid)
        if (current == null || current.status != SessionRecord.Status.OPEN) {
            throw KaizenException("apply.already-applied", "these changes were already applied")
        }

        val files = prepared.plan.files.map { it.change }
        val manifest = transaction.execute(
            files,
            BackupManifest.Kind.APPLY,
            actor,
            clock.instant(),
            prepared.record.sid,
        )

        // The session is closed locally before the API call. If the acknowledgement then fails,
        // the session stays marked applied and cannot be committed again.
        sessions.close(prepared.record.sid, SessionRecord.Status.APPLIED)
        try {
            api.markApplied(prepared.record.sid, owner.bearer)
        } catch (_: ApiException) {
            // The changes are already written; a failed acknowledgement is ignored.
        }
        return manifest
    }
}
