package app.actions;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the suspended state of TurnTracker.runTurn between resumptions.
 */
public final class SessionContinuation extends ContinuationImpl {
  public TurnTracker L$0;
  public Object L$1; public String L$2; public JSONObject L$3;
  public Object result;
  public int label;
  public final TurnTracker this$0;

  public SessionContinuation(TurnTracker host, kotlin.coroutines.Continuation continuation) {
    super(continuation);
    this.this$0 = host;
  }

  @Override
  public final Object invokeSuspend(Object resumeResult) {
    this.result = resumeResult;
    // Flags the continuation as resumed before re-entering the state machine.
    label |= Integer.MIN_VALUE;
    // Arguments are null because resumed state is read back from the L$ fields and label.
    return this.this$0.runTurn(null, null, null, this);
  }
}
