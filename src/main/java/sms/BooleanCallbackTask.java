package sms;

import app.drawer.AnswerListener;

/**
 * When run, this passes one stored boolean to the AnswerListener, boxed for onResult.
 */
public final class BooleanCallbackTask implements Runnable {
    public final AnswerListener target;
    public final boolean value;

    public BooleanCallbackTask(AnswerListener target, boolean value) {
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        Boolean boxed = this.value;
        target.onResult(boxed);
    }
}
