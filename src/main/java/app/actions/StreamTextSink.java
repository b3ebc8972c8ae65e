/*
 * Updates the active turn's TurnState from a stream of strings, with tag choosing how. Tags 0, 1
 * and any other value put the string into the state's status text. Tag 2 appends a reply delta to
 * the transcript and state as StreamEventHandler's tag 0 branch does, but without speech. Every
 * tag ignores strings for a turn that is no longer runner.activeTurn.
 */
package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class StreamTextSink implements Function1 {
    public final int tag;
    public final TurnRunner runner;
    public final ConversationTurn turn;

    public StreamTextSink(TurnRunner runner, ConversationTurn turn, int tag) {
        this.tag = tag;
        this.runner = runner;
        this.turn = turn;
    }

    @Override
    public final Object invoke(Object p) {
        ConversationTurn conversationTurn = this.turn;
        TurnRunner runner = this.runner;
        String s = (String) p;
        // Cases 0, 1 and default run the same update and differ only in the name used in the
        // null-check message.
        switch (this.tag) {
            case 0:
                Intrinsics.checkNotNullParameter(s, "s");
                // The identity check drops updates from a turn that is no longer active. The
                // compare-and-set loop rebuilds the copy from the latest value whenever another
                // writer got in first.
                if (runner.activeTurn == conversationTurn) {
                    MutableStateFlow statusNotifier = runner.statusNotifier;
                    while (true) {
                        Object current = statusNotifier.getValue();
                        if (statusNotifier.compareAndSet(current, TurnState.copy((TurnState) current, null, 0.0f, null, null, s, false, 47))) {
                            break;
                        }
                    }
                }
                return Unit.INSTANCE;
            case 1:
                Intrinsics.checkNotNullParameter(s, "status");
                if (runner.activeTurn == conversationTurn) {
                    MutableStateFlow statusNotifier = runner.statusNotifier;
                    while (true) {
                        Object current = statusNotifier.getValue();
                        if (statusNotifier.compareAndSet(current, TurnState.copy((TurnState) current, null, 0.0f, null, null, s, false, 47))) {
                            break;
                        }
                    }
                }
                return Unit.INSTANCE;
            case 2:
                Intrinsics.checkNotNullParameter(s, "d");
                if (runner.activeTurn == conversationTurn) {
                    // The first-reply metric is logged only while the transcript is still empty.
                    // The reply is extended in the state and the slot after it gets "", but
                    // nothing is spoken.
                    if (conversationTurn.transcript.length() == 0) {
                        Metrics.INSTANCE.logEvent("first_reply", conversationTurn.turnId);
                    }
                    conversationTurn.transcript.append(s);
                    MutableStateFlow statusNotifier = runner.statusNotifier;
                    while (true) {
                        Object current = statusNotifier.getValue();
                        TurnState state = (TurnState) current;
                        if (statusNotifier.compareAndSet(current, TurnState.copy(state, VoiceState.ANSWERING, 0.0f, null, state.reply + s, "", false, 38))) {
                            break;
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullParameter(s, "s");
                if (runner.activeTurn == conversationTurn) {
                    MutableStateFlow statusNotifier = runner.statusNotifier;
                    while (true) {
                        Object current = statusNotifier.getValue();
                        if (statusNotifier.compareAndSet(current, TurnState.copy((TurnState) current, null, 0.0f, null, null, s, false, 47))) {
                            break;
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
