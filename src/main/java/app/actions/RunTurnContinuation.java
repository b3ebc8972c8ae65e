package app.actions;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the suspended state of TurnTracker.runTurn between resumptions.
 */
public final class RunTurnContinuation extends ContinuationImpl {
  public TurnTracker tracker;
  public Object context; public String text; public JSONObject attachment;
  public Object result;
  public int label;
  public final TurnTracker outer;

  public RunTurnContinuation(TurnTracker host, kotlin.coroutines.Continuation continuation) {
    super(continuation);
    this.outer = host;
  }

  @Override
  public final Object invokeSuspend(Object resumeResult) {
    this.result = resumeResult;
    // Flags the continuation as resumed before re-entering the state machine.
    label |= Integer.MIN_VALUE;
    // Arguments are null because resumed state is read back from the saved fields and label.
    return this.outer.runTurn(null, null, null, this);
  }
}
