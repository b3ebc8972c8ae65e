package app.actions;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import system.WakeLockController;

/**
 * One-argument failure and result handlers, chosen by kind.
 * <ul>
 * <li>2: clip recorder failure of a turn, reported on the turn tracker.</li>
 * <li>7, 8: a failed bridge request of the file browser or activity feed, shown as a toast.</li>
 * <li>10: config update that replaces the stored config with a prepared patch.</li>
 * <li>15: SMS part update: the part takes the delivery state of a delivery report.</li>
 * <li>16: result of the root "sleep" key event; when it failed, the screen is locked through
 * the device admin instead.</li>
 * </ul>
 */
public final class FailureHandler implements Function1 {
    public final int kind;
    public final Object target;

    public FailureHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 2:
                ((app.actions.TurnTracker) this.target).reportError(messageOf(arg, "Recording failed"));
                return Unit.INSTANCE;
            case 7:
            case 8: {
                Activity activity = (Activity) this.target;
                String text = messageOf(arg, "Request failed");
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing()) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                });
                return Unit.INSTANCE;
            }
            case 10:
                // The new config was built by the caller; the update just installs it.
                return this.target;
            case 15:
                // One part of a sent message: its delivery report state becomes the target state.
                return ((sms.MessageItem) arg).withDelivery((sms.DeliveryState) this.target);
            default: {
                // 16: arg is whether the root sleep key event succeeded.
                if (Boolean.TRUE.equals(arg)) return Unit.INSTANCE;
                WakeLockController controller = (WakeLockController) this.target;
                DevicePolicyManager policy = controller.policyManager;
                if (policy != null && policy.isAdminActive(controller.adminComponent)) {
                    policy.lockNow();
                }
                return Unit.INSTANCE;
            }
        }
    }

    private static String messageOf(Object arg, String fallback) {
        if (arg instanceof Throwable) {
            String message = ((Throwable) arg).getMessage();
            return message == null || message.isEmpty() ? fallback : message;
        }
        return arg == null ? fallback : String.valueOf(arg);
    }
}
