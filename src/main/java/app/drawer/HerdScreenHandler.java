package app.drawer;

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

/**
 * Mode 0 reacts to an integer signal, mode 1 shows notices, and other modes follow turn-state
 * changes.
 */
public final class HerdScreenHandler implements kotlinx.coroutines.flow.FlowCollector<Object> {
    public final int mode;
    public final VoiceActivity activity;

    public HerdScreenHandler(VoiceActivity voiceActivity, int i) {
        this.mode = i;
        this.activity = voiceActivity;
    }

    @Override
    public final Object emit(Object obj, kotlin.coroutines.Continuation continuation) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        VoiceActivity voiceActivity = this.activity;
        switch (this.mode) {
            case 0:
                ((Number) obj).intValue();
                int i = VoiceActivity.NO_STATE;
                StatusSheet statusSheet = (StatusSheet) voiceActivity.gesture.getValue();
                // Builds the status sheet only while it is attached and not yet shown.
                if (statusSheet.isAttached() && !statusSheet.shown) {
                    statusSheet.buildSheet();
                }
                // The listed screens stay open even when the session state is disabled. Every
                // other screen closes.
                if (voiceActivity.getSessionState().isEnabled() || (voiceActivity instanceof HerdActivity) || (voiceActivity instanceof HerdrSettingsActivity) || (voiceActivity instanceof SetupActivity) || (voiceActivity instanceof MenuActivity)) {
                    voiceActivity.onVoiceReady();
                } else {
                    voiceActivity.finish();
                }
                return unit;
            case 1:
                voiceActivity.showNotice(((Notice) obj).text);
                return unit;
            default:
                TurnState turnState = (TurnState) obj;
                // Branches on the phase ordinal: 2 and 3 show lastDraft or a fallback, 7 hides the
                // overlay and shows any note, and others may build the retry scrim. Reordering the
                // phase enum changes which branch runs.
                int ordinal = turnState.phase.ordinal();
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        String str = turnState.note;
                        if (ordinal == 7) {
                            int i2 = VoiceActivity.NO_STATE;
                            voiceActivity.hideOverlay();
                            if (!kotlin.text.StringsKt.isBlank(str)) {
                                voiceActivity.showNotice(str);
                            }
                        } else {
                            if (kotlin.text.StringsKt.isBlank(voiceActivity.lastDraft)) {
                                voiceActivity.hideOverlay();
                            }
                            // The note must match exactly, and the scrim is built only while the
                            // activity is resumed.
                            if (kotlin.jvm.internal.Intrinsics.areEqual(str, "Didn't catch that") && voiceActivity.resumed2) {
                                FrameLayout frameLayout = (FrameLayout) voiceActivity.findViewById(android.R.id.content);
                                if (frameLayout != null) {
                                    // Any earlier scrim is removed first, so at most one stays on
                                    // screen.
                                    FrameLayout frameLayout2 = voiceActivity.scrimLayer;
                                    if (frameLayout2 != null) {
                                        frameLayout.removeView(frameLayout2);
                                    }
                                    ViewFactory viewFactory = new ViewFactory(voiceActivity);
                                    FrameLayout frameLayout3 = new FrameLayout(voiceActivity);
                                    frameLayout3.setBackgroundColor(voiceActivity.getColor(2130771970));
                                    // Clickable so taps do not reach views underneath. A tap
                                    // removes the scrim.
                                    frameLayout3.setClickable(true);
                                    frameLayout3.setOnClickListener(new DismissOverlayListener(frameLayout, frameLayout3, voiceActivity));
                                    LinearLayout linearLayout = new LinearLayout(frameLayout3.getContext());
                                    linearLayout.setOrientation(1);
                                    TextView label = viewFactory.createText("NOTHING SENT", 14, 2130771973, 600, true);
                                    label.setLetterSpacing(0.1f);
                                    linearLayout.addView(label);
                                    TextView headline = ViewFactory.createTextWithDefaults(viewFactory, "I didn’t catch that.", 28, 2130771976, 700, false, 16);
                                    headline.setPadding(0, viewFactory.scale(8), 0, 0);
                                    // Live region makes accessibility services announce the
                                    // headline.
                                    headline.setAccessibilityLiveRegion(1);
                                    linearLayout.addView(headline);
                                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
                                    layoutParams.setMargins(viewFactory.scale(26), viewFactory.scale(26), viewFactory.scale(26), 0);
                                    frameLayout3.addView(linearLayout, layoutParams);
                                    Context context = frameLayout3.getContext();
                                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                                    Context context2 = frameLayout3.getContext();
                                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
                                    app.json.HerdUtils.present(frameLayout3, viewFactory, app.json.HerdUtils.buildEmptyCard(context, viewFactory, null, app.json.HerdUtils.titleText(context2, "Nothing came through.", "Hold the button while you talk."), null, new Step("Type instead", new ThreeArgAction(frameLayout, frameLayout3, voiceActivity, 5)), false));
                                    frameLayout.addView(frameLayout3, new FrameLayout.LayoutParams(-1, -1));
                                    // Kept so the next scrim or DismissOverlayListener can find
                                    // and clear it.
                                    voiceActivity.scrimLayer = frameLayout3;
                                }
                            }
                        }
                    } else {
                        String str2 = voiceActivity.lastDraft;
                        if (kotlin.text.StringsKt.isBlank(str2)) {
                            str2 = "Transcribing…";
                        }
                        voiceActivity.showOverlay(str2);
                    }
                } else {
                    String str3 = voiceActivity.lastDraft;
                    if (kotlin.text.StringsKt.isBlank(str3)) {
                        // Falls back to the heard text when r0 holds for lastDraft.
                        str3 = turnState.heard;
                    }
                    voiceActivity.showOverlay(str3);
                }
                return unit;
        }
    }
}
