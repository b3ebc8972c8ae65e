package system;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import app.json.HerdUtils;

import org.json.JSONObject;

/**
 * Adapter in front of another function: kind 0 turns an exit code into a
 * success flag; any other kind passes on a deep copy of a JSON object.
 */
public final class ResultConverter implements Function1 {
    public final int kind;
    public final Function1 next;

    public ResultConverter(int kind, Function1 next) {
        this.kind = kind;
        this.next = next;
    }

    @Override public final Object invoke(Object p1) {
        switch (kind) {
        case 0:
            // Exit code 0 becomes true; anything else, including the -1 RootShell returns on
            // timeout or failure, becomes false.
            int exitCode = ((Integer)p1).intValue();
            boolean ok = exitCode == 0;
            {
            next.invoke(Boolean.valueOf(ok));
            return Unit.INSTANCE;
            }
        default:
            JSONObject bodyData = (JSONObject)p1;
            Intrinsics.checkNotNullParameter(bodyData, "it");
            {
        // next gets the same copy that is returned, never the caller's original object.
        JSONObject deepCopyJson = HerdUtils.deepCopyJson(bodyData);
        next.invoke(deepCopyJson);
        return deepCopyJson;
            }
        }
    }
}
