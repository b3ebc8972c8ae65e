/*
 * Runs AgentCompanion.runCalls with a stored config and ClipResult against the CallRegistry it is
 * invoked with, and returns that result.
 */
package app.actions;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import agent.AgentCompanion;
import app.chat.ChatConfig;
import realtime.CallRegistry;
import audio.ClipResult;

public final class RunCallsFunction implements Function1 {
    public final int kind;
    public final TurnRunner runner;
    public final ChatConfig config;
    public final ClipResult sink;

    public RunCallsFunction(TurnRunner runner, ChatConfig config, ClipResult clipResult, int kind) {
        this.kind = kind;
        this.runner = runner;
        this.config = config;
        this.sink = clipResult;
    }

    @Override
    public final Object invoke(Object arg) {
        int i = this.kind;
        CallRegistry calls = (CallRegistry) arg;
        // Both branches run the same steps, so kind does not change the result.
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(calls, "calls");
                // Fails with a NullPointerException when tracker is null; otherwise it has no
                // effect before the call.
                this.runner.tracker.getClass();
                return AgentCompanion.runCalls(this.config, this.sink, calls);
            default:
                Intrinsics.checkNotNullParameter(calls, "calls");
                this.runner.tracker.getClass();
                return AgentCompanion.runCalls(this.config, this.sink, calls);
        }
    }
}
