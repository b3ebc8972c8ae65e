/*
 * Dispatches one setup action per kind. Kinds 0, 2 and 3 build and return a view object. The other
 * kinds act on SetupActivity (changing the step, opening the herd, or launching settings,
 * Tailscale or the scanner) and return Unit. Scanner results come back through
 * startActivityForResult under SCAN_REQUEST.
 */
package app.drawer;

import dev.dalsavik.R;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;

import dev.dalsavik.herdr.ui.QrScanActivity;
import dev.dalsavik.herdr.ui.SetupActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The setup screen's lazy parts and actions: 0 the view kit, 1 back to the network step, 2 the
 * address field, 3 the code field, 4 go to the herd, 5 Wi-Fi settings, 6 open (or get) Tailscale,
 * 7 scan a pairing code, 8 cancel the found bridge.
 */
public final class SetupAction implements Function0<Object> {
    /** Request code of the QR scanner, matched in SetupActivity.onActivityResult. */
    public static final int SCAN_REQUEST = 7303;

    private final SetupActivity activity;
    private final int kind;

    public SetupAction(SetupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Any kind outside 0–7 lands in default, so kind 8 and unknown values both clear the found
        // bridge.
        switch (kind) {
            case 0:
                return new ViewFactory(activity);
            case 1:
                activity.setStep(SetupStep.NETWORK);
                break;
            case 2:
                return field("http://100.x.y.z:8787", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            case 3:
                return field("One-time code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            case 4:
                activity.openHerd();
                break;
            case 5:
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case 6: {
                // A null launch intent means Tailscale isn't installed, so its store page opens
                // instead.
                Intent open = activity.getPackageManager().getLaunchIntentForPackage("com.tailscale.ipn");
                activity.startActivity(open != null ? open
                        : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tailscale.ipn")));
                break;
            }
            case 7:
                activity.startActivityForResult(new Intent(activity, QrScanActivity.class), SCAN_REQUEST);
                break;
            default:
                // The bridge is cleared before stepping back, so the network step starts without a
                // found bridge.
                activity.bridge = null;
                activity.setStep(SetupStep.NETWORK);
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * Builds a new single-line field on each call, so each caller gets its own view; text and hint
     * colours come from the app's colour resources.
     */
    private EditText field(String hint, int inputType) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setTextColor(activity.getColor(R.color.text));
        field.setHintTextColor(activity.getColor(R.color.text_secondary));
        return field;
    }
}
