/*
 * Flow collector that reacts to three kinds of emissions, chosen by mode. Mode 0 treats each value
 * as a change signal: it builds the status sheet if attached but not yet shown, then redraws the
 * activity, or finishes it when the session is off and the activity is not one of four screens
 * that stay open regardless. Mode 1 shows a Notice's text. Other modes drive the voice-turn
 * overlay from a TurnState: they show draft or transcription text, hide the overlay, or show a
 * full-screen miss scrim tracked in the activity's scrimLayer.
 */
package app.drawer;

import dev.dalsavik.R;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ThreeArgAction;
import app.actions.TurnState;
import app.relay.Notice;
import dev.dalsavik.herdr.ui.HerdActivity;
import dev.dalsavik.herdr.ui.HerdrSettingsActivity;
import dev.dalsavik.herdr.ui.MenuActivity;
import dev.dalsavik.herdr.ui.SetupActivity;

public final class HerdScreenHandler implements kotlinx.coroutines.flow.FlowCollector<Object> {
    public final int mode;
    public final HerdrActivity activity;

    public HerdScreenHandler(HerdrActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object emit(Object value, kotlin.coroutines.Continuation continuation) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                ((Number) value).intValue();
                StatusSheet statusSheet = activity.statusSheet.getValue();
                if (statusSheet.isAttached() && !statusSheet.shown) {
                    statusSheet.buildSheet();
                }
                // HerdActivity, HerdrSettingsActivity, SetupActivity and MenuActivity redraw even
                // when the session is not enabled; every other screen closes in that case.
                if (activity.getSessionState().isEnabled() || (activity instanceof HerdActivity) || (activity instanceof HerdrSettingsActivity) || (activity instanceof SetupActivity) || (activity instanceof MenuActivity)) {
                    activity.redraw();
                } else {
                    activity.finish();
                }
                return unit;
            case 1:
                activity.showNotice(((Notice) value).text);
                return unit;
            default:
                TurnState turnState = (TurnState) value;
                // Branches on the phase ordinal: 2 and 3 show the overlay, 7 ends the turn, and
                // every other ordinal goes to the miss handling.
                int ordinal = turnState.phase.ordinal();
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        String note = turnState.note;
                        // Ordinal 7 hides the overlay and shows the turn's note as a notice unless
                        // the note is blank.
                        if (ordinal == 7) {
                            activity.hideOverlay();
                            if (!kotlin.text.StringsKt.isBlank(note)) {
                                activity.showNotice(note);
                            }
                        } else {
                            // Other ordinals keep the overlay up while a draft exists and hide it
                            // only when lastDraft is blank.
                            if (kotlin.text.StringsKt.isBlank(activity.lastDraft)) {
                                activity.hideOverlay();
                            }
                            // The scrim is built only when the note is exactly that text and the
                            // activity is in front; any other note shows nothing extra.
                            if (kotlin.jvm.internal.Intrinsics.areEqual(note, "Didn't catch that") && activity.inFront) {
                                FrameLayout content = activity.findViewById(android.R.id.content);
                                if (content != null) {
                                    // Removes a scrim still on screen first, so at most one is
                                    // attached and scrimLayer names the current one.
                                    FrameLayout earlier = activity.scrimLayer;
                                    if (earlier != null) {
                                        content.removeView(earlier);
                                    }
                                    ViewFactory viewFactory = new ViewFactory(activity);
                                    FrameLayout scrim = new FrameLayout(activity);
                                    scrim.setBackgroundColor(activity.getColor(R.color.bg));
                                    scrim.setClickable(true);
                                    // A tap anywhere removes the scrim through
                                    // DismissOverlayListener, and setClickable keeps touches from
                                    // reaching the views beneath.
                                    scrim.setOnClickListener(new DismissOverlayListener(content, scrim, activity));
                                    LinearLayout column = new LinearLayout(scrim.getContext());
                                    column.setOrientation(LinearLayout.VERTICAL);
                                    TextView label = viewFactory.createText("NOTHING SENT", 14, R.color.text_secondary, 600, true);
                                    label.setLetterSpacing(0.1f);
                                    column.addView(label);
                                    TextView headline = ViewFactory.createTextWithDefaults(viewFactory, "I didn’t catch that.", 28, R.color.text, 700, false, 16);
                                    headline.setPadding(0, viewFactory.scale(8), 0, 0);
                                    headline.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
                                    column.addView(headline);
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    // Margins are set on the left, top and right only; the
                                    // column's height wraps its content.
                                    layoutParams.setMargins(viewFactory.scale(26), viewFactory.scale(26), viewFactory.scale(26), 0);
                                    scrim.addView(column, layoutParams);
                                    Context context = scrim.getContext();
                                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                                    // Adds an empty-state card with a title and hint and one step,
                                    // "Type instead", whose action is a ThreeArgAction with code 5
                                    // on the content, scrim and activity.
                                    app.json.HerdUtils.present(scrim, viewFactory, app.json.HerdUtils.buildEmptyCard(context, viewFactory, null, app.json.HerdUtils.titleText(context, "Nothing came through.", "Hold the button while you talk."), null, new Step("Type instead", new ThreeArgAction(content, scrim, activity, 5)), false));
                                    // Attached at full size over the content view and only then
                                    // stored in scrimLayer, so the next miss or a dismiss can
                                    // remove it.
                                    content.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                    activity.scrimLayer = scrim;
                                }
                            }
                        }
                    } else {
                        // Ordinal 3 shows the draft if there is one, else the placeholder
                        // "Transcribing…".
                        String text = activity.lastDraft;
                        if (kotlin.text.StringsKt.isBlank(text)) {
                            text = "Transcribing…";
                        }
                        activity.showOverlay(text);
                    }
                } else {
                    // Ordinal 2 shows the overlay with the current draft text.
                    String text = activity.lastDraft;
                    if (kotlin.text.StringsKt.isBlank(text)) {
                        // Falls back to the heard text when lastDraft is blank.
                        text = turnState.heard;
                    }
                    activity.showOverlay(text);
                }
                return unit;
        }
    }
}
