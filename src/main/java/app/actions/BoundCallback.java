/*
 * One class stands in for several bound method references, with kind choosing which receiver
 * method runs. The no-argument invoke forwards to invoke(null), so zero-argument kinds work
 * through either interface. Only the kinds whose targets take a value read the argument. Every
 * path returns Unit.
 */
package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound method reference (as Kotlin's {@code receiver::method}), with the kind selecting the
 * method:
 * <ul>
 * <li>1: PowerStateDispatcher.reboot(), 2: PowerStateDispatcher.powerOff();</li>
 * <li>6: the changes screen's review result, ChangesActivity.onFeedbackResult(receipt);</li>
 * <li>10: VoiceSession.fail(message);</li>
 * <li>11: TurnRunner.onLiveReady(), 12: TurnRunner.onLiveNotice(message) (live talk).</li>
 * </ul>
 */
public final class BoundCallback extends FunctionReferenceImpl implements Function0, Function1 {
    public final int kind;

    /**
     * The first six arguments go to FunctionReferenceImpl, which keeps the receiver that invoke
     * casts per kind.
     */
    public BoundCallback(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return invoke(null);
    }

    @Override
    public final Object invoke(Object arg) {
        Object receiver = this.receiver;
        switch (this.kind) {
            case 1:
                ((system.PowerStateDispatcher) receiver).reboot();
                break;
            case 2:
                ((system.PowerStateDispatcher) receiver).powerOff();
                break;
            case 6:
                dev.dalsavik.herdr.ui.ChangesActivity.onFeedbackResult(
                        (dev.dalsavik.herdr.ui.ChangesActivity) receiver, (app.terminal.Receipt) arg);
                break;
            case 11:
                ((TurnRunner) receiver).onLiveReady();
                break;
            case 12:
                ((TurnRunner) receiver).onLiveNotice((String) arg);
                break;
            // Kind 10 and any unlisted kind land here, so the receiver must be a VoiceSession or
            // the cast throws.
            default:
                ((realtime.VoiceSession) receiver).fail((String) arg);
        }
        return Unit.INSTANCE;
    }
}
