/*
 * Runs as a Kotlin coroutine body that checks whether the owner's recovery generation still equals
 * the wake token it was created with. If it does, the body logs the timeout, clears the owner's
 * last-online time and resets recovery with the current interactive state. A different generation
 * means another recovery has taken over, so the body does nothing.
 */
package app.sync;

import app.chat.AppLog;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.coroutines.Continuation;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class GraceWakeRecovery extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WorkspaceSync owner;
    /**
     * Generation captured when this body was created; it is compared against
     * owner.recoveryGeneration when the body runs.
     */
    public final long wakeToken;

    public GraceWakeRecovery(long wakeToken, Continuation continuation, WorkspaceSync owner) {
        super(2, continuation);
        this.owner = owner;
        this.wakeToken = wakeToken;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each start gets a fresh instance carrying the same token and owner, so separate runs
        // share no state.
        GraceWakeRecovery graceWakeRecovery = (GraceWakeRecovery) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        graceWakeRecovery.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new GraceWakeRecovery(this.wakeToken, continuation, this.owner);
    }

    // Recaptures the screen state when the grace wake for this token was never confirmed.
    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        WorkspaceSync workspaceSync = this.owner;
        long token = this.wakeToken;
        long generation;
        synchronized (workspaceSync) {
            generation = workspaceSync.recoveryGeneration;
        }
        if (generation == token) {
            AppLog.log("recovery: grace wake not confirmed in time, screen recaptured");
            workspaceSync.lastOnlineAt = 0L;
            workspaceSync.resetRecovery(workspaceSync.isInteractive());
        }
        return Unit.INSTANCE;
    }
}
