package app.drawer;

import dev.dalsavik.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.actions.ConversationInput;
import app.relay.ApiError;
import app.relay.HerdrConnection;
import app.relay.SessionClient;
import app.terminal.Agent;
import app.terminal.Receipt;
import app.terminal.ReceiptStatus;
import app.ui.BaseActivity;
import dev.dalsavik.App;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Base of every herd screen (also known as AppScreen). It reaches the bridge
 * connection, re-renders through {@link #redraw()} whenever the herd changes, opens other
 * screens for one agent session (extra {@link #EXTRA_SESSION}), runs bridge calls off the main
 * thread, and shows short notices and the voice overlay over the content.
 */
public abstract class HerdrActivity extends BaseActivity implements ConversationInput {
    /** Intent extra holding the agent session a screen is about. */
    public static final String EXTRA_SESSION = "herdr.session";

    private static final ExecutorService BRIDGE_CALLS = Executors.newCachedThreadPool();

    /** The pull-down status sheet, built on first use. */
    public final Lazy<StatusSheet> statusSheet = LazyKt.lazy(() -> new StatusSheet(this));
    /** Text of the voice turn being dictated, shown in the overlay. */
    public String lastDraft = "";
    /** True between onResume and onPause. */
    public boolean inFront;
    /** The "nothing sent" scrim while it is shown. */
    public FrameLayout scrimLayer;

    private TextView overlay;
    /** Follows the herd's revisions and events while this screen is in front. */
    private kotlinx.coroutines.Job following;

    /** Coroutines of this screen; cancelled when it is destroyed. */
    public final kotlinx.coroutines.CoroutineScope scope = kotlinx.coroutines.CoroutineScopeKt.MainScope();

    public final App getApp() {
        return (App) getApplication();
    }

    /** Whether the swipe-down status sheet may open on this screen. */
    public boolean isSwipeEnabled() {
        return true;
    }

    /** Words suggested while the voice overlay listens. */
    public String getHint() {
        return listeningHint();
    }

    @Override
    protected void onDestroy() {
        kotlinx.coroutines.CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }

    /** The settings-style view kit of the base screen. */
    public final app.ui.ViewFactory builder() {
        return getScreenBuilder();
    }

    public final App app() {
        return getApp();
    }

    /** The connection state in words, e.g. "Reconnecting". */
    public final String connectionLabel() {
        return getSessionState().agentStore.connection.label;
    }

    /** Whether the pull-down status sheet is offered. */
    public boolean isDrawerEnabled() {
        return false;
    }

    /** Wheel on a herd screen: moves the focus to the next or previous agent; true when used. */
    public boolean cycleAgent(boolean forward) {
        return false;
    }

    /** Rebuilds the screen; by default the same as {@link #redraw()}. */
    public void refresh() {
        redraw();
    }

    /** Re-renders the screen from the current herd. */
    public void redraw() {
    }

    public final HerdrConnection getSessionState() {
        return ((App) getApplication()).getHerdrConnection();
    }

    /** The same as {@link #getSessionState()}. */
    public final HerdrConnection getState() {
        return getSessionState();
    }

    /** The same as {@link #getSessionState()}; its {@code herd} is the agent store. */
    public final HerdrConnection herdStore() {
        return getSessionState();
    }

    /** The session this screen was opened for, or null. */
    public final String getSessionId() {
        return getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SESSION);
    }

    /** The agent of {@link #getSessionId()}, or null when it is not in the herd. */
    public final Agent findSession() {
        return getSessionState().agentStore.find(getSessionId());
    }

    public final void startActivityForSession(Class<?> screen, String sessionId) {
        Intent intent = new Intent(this, screen);
        if (sessionId != null) intent.putExtra(EXTRA_SESSION, sessionId);
        startActivity(intent);
    }

    /** The same as {@link #startActivityForSession}. */
    public final void open(Class<?> screen, String sessionId) {
        startActivityForSession(screen, sessionId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Push-to-talk shows over the screen (mode 2); collected from here, so the state an earlier
        // turn left is taken before the screen resumes and builds no scrim.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.UNDISPATCHED,
                (s, c) -> getApp().getTurns().stateFlow.collect(new HerdScreenHandler(this, 2), c));
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        // Presses of the side button dictate into this screen (say).
        getApp().getTurns().addListener(this);
        HerdrConnection herd = getSessionState();
        // Each herd revision re-renders (mode 0); attention notices show here instead of the
        // notification shade (mode 1).
        herd.setSuspendDepth(herd.getSuspendDepth() + 1);
        following = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.UNDISPATCHED, (front, c) -> {
            BuildersKt.launch(front, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (s, c1) -> herd.getRevisionView().collect(new HerdScreenHandler(this, 0), c1));
            return herd.getEventBuffer().collect(new HerdScreenHandler(this, 1), c);
        });
    }

    @Override
    protected void onPause() {
        inFront = false;
        following.cancel(null);
        HerdrConnection herd = getSessionState();
        herd.setSuspendDepth(herd.getSuspendDepth() - 1);
        getApp().getTurns().removeListener(this);
        super.onPause();
    }

    // ---- Dictation target (ConversationInput): heard text goes to openDelegate ----

    @Override
    public boolean isActive() {
        return inFront;
    }

    @Override
    public void say(String text) {
        openDelegate(text);
    }

    @Override
    public boolean acceptsText() {
        return true;
    }

    @Override
    public boolean consumesWheel() {
        return false;
    }

    @Override
    public boolean consumesTap() {
        return false;
    }

    /** Nothing typed here to send. */
    @Override
    public boolean send() {
        return false;
    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public void showAttachmentHint() {
    }

    @Override
    public void begin() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void showError(String message) {
    }

    /**
     * Runs {@code block} with the bridge's session client off the main thread, then hands its
     * result to {@code callback} on the main thread. A failure is shown with {@link #showStatus}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void runTask(Function1 block, Function1 callback) {
        SessionClient client = getSessionState().client();
        if (client == null) {
            showStatus("Pair a host first.");
            return;
        }
        BRIDGE_CALLS.execute(() -> {
            Object result;
            try {
                result = block.invoke(client);
            } catch (Throwable error) {
                runOnUiThread(() -> showStatus(errorMessage(error)));
                return;
            }
            runOnUiThread(() -> {
                if (!isDestroyed()) callback.invoke(result);
            });
        });
    }

    /**
     * Runs {@code work} with the session client off the main thread; its result goes to
     * {@link #onRequestResult} on the main thread, a failure to {@code onFailure} (on the worker).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void request(Function1 work, Function1 onFailure) {
        SessionClient client = getSessionState().client();
        if (client == null) {
            onFailure.invoke(new IllegalStateException("Pair a host first."));
            return;
        }
        BRIDGE_CALLS.execute(() -> {
            Object result;
            try {
                result = work.invoke(client);
            } catch (Throwable error) {
                onFailure.invoke(error);
                return;
            }
            runOnUiThread(() -> {
                if (!isDestroyed()) onRequestResult(result);
            });
        });
    }

    /** A result of {@link #request} arrived; by default the screen re-renders. */
    protected void onRequestResult(Object result) {
        redraw();
    }

    /** The same as {@link #runTask}; screens call it for loads (on resume) as for sends, so it announces nothing. */
    public final void launchSend(Function1 send, Function1 callback) {
        runTask(send, callback);
    }

    public static String errorMessage(Throwable error) {
        if (error instanceof ApiError) return error.getMessage();
        String message = error.getMessage();
        return message == null || message.isBlank() ? "Can’t reach the bridge." : "Can’t reach the bridge: " + message;
    }

    /** What happened to a bridge action, in words. */
    public static String describeOutcome(Receipt receipt) {
        String tail = receipt.detailTail();
        if (receipt.status == ReceiptStatus.ACCEPTED) return "Sent.";
        if (receipt.status == ReceiptStatus.REJECTED) {
            return tail == null || tail.isEmpty() ? "The agent didn’t take it." : "Not sent: " + tail + ".";
        }
        return "It may not have arrived. Check the agent before sending again.";
    }

    public void showStatus(String text) {
        showNotice(text);
    }

    /** A short notice at the top of the screen that clears itself. */
    public final void showNotice(String text) {
        showOverlay(text);
        TextView view = overlay;
        view.postDelayed(() -> {
            if (overlay == view && text.contentEquals(view.getText())) hideOverlay();
        }, 3000);
    }

    /** Shows {@code text} over the content until {@link #hideOverlay()}. */
    public final void showOverlay(String text) {
        FrameLayout root = findViewById(android.R.id.content);
        if (overlay == null || overlay.getParent() == null) {
            ViewFactory factory = new ViewFactory(this);
            overlay = factory.createText(text, 18, R.color.text, 600, false);
            overlay.setBackground(factory.roundedBackground(R.color.raised, 18));
            overlay.setPadding(factory.scale(18), factory.scale(12), factory.scale(18), factory.scale(12));
            overlay.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.topMargin = factory.scale(16);
            root.addView(overlay, params);
        }
        overlay.setText(text);
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
    }

    public final void hideOverlay() {
        if (overlay != null) overlay.setVisibility(View.GONE);
    }

    /** A redraw keeps a shown notice or voice overlay over the new content for the rest of its time. */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (overlay != null && overlay.getParent() == null && overlay.getVisibility() == View.VISIBLE) {
            ((FrameLayout) findViewById(android.R.id.content)).addView(overlay);
        }
    }

    // ---- Hooks the picker and delegate screens override ----

    /** Default words of the listening overlay. */
    public final String defaultHint = "Listening…";

    /** Whether key-up of the volume keys is consumed by {@link #onVolumeKey}. */
    public boolean isKeyUpConsumed() {
        return false;
    }

    /** Volume key pressed: true when the screen used it (e.g. to move a selection). */
    public boolean onVolumeKey(boolean up) {
        return false;
    }

    /** Words shown while listening on this screen. */
    public String listeningHint() {
        return defaultHint;
    }

    /** Redraws a picker screen; by default the same as {@link #redraw()}. */
    public void renderPicker() {
        redraw();
    }

    /** Dictated text aimed at "delegate a task": opens the delegate screen with it as the draft. */
    public void openDelegate(String text) {
        Intent intent = new Intent(this, dev.dalsavik.herdr.ui.DelegateActivity.class);
        intent.putExtra(dev.dalsavik.herdr.ui.DelegateActivity.INTENT_DRAFT, text);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP || keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (onVolumeKey(keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP)) return true;
        }
        // The wheel takes the same steps (down: the next), else moves the herd's focus.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            boolean next = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            if (onVolumeKey(next) || cycleAgent(next)) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if ((keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP || keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN)
                && isKeyUpConsumed()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // ---- The pull-down status sheet ----

    /** Touches that start this close to the top edge (design units) may pull the sheet down. */
    private static final int SHEET_EDGE = 40;

    /** True while the status sheet is attached over this screen and pulled down. */
    public final boolean isStatusSheetOpen() {
        StatusSheet sheet = statusSheet.getValue();
        return sheet.shown && sheet.isAttached();
    }

    /**
     * Attaches the sheet's {@code container} (a dimmed layer over the content) and builds the
     * sheet in it, still slid up out of sight; a tap on the dimmed part below it closes it.
     */
    public final StatusSheet attachStatusSheet() {
        StatusSheet sheet = statusSheet.getValue();
        FrameLayout container = sheet.getContainer();
        if (container == null) {
            container = new FrameLayout(this);
            container.setBackgroundColor(0x99000000);
            container.setOnTouchListener((v, e) -> {
                View panel = sheet.getSheet();
                if (e.getActionMasked() == MotionEvent.ACTION_UP && sheet.shown
                        && (panel == null || e.getY() > panel.getBottom() + panel.getTranslationY())) sheet.hide();
                return true;
            });
            sheet.setContainer(container);
        }
        if (container.getParent() == null) {
            ((FrameLayout) findViewById(android.R.id.content)).addView(container,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        sheet.shown = false;
        container.animate().cancel();
        container.setVisibility(View.VISIBLE);
        container.setAlpha(0f);
        container.bringToFront();
        sheet.buildSheet();
        View panel = sheet.getSheet();
        panel.animate().cancel();
        panel.setTranslationY(-sheetHeight(panel));
        return sheet;
    }

    /** The sheet's height, measured at the screen's width when it has not been laid out yet. */
    private int sheetHeight(View panel) {
        if (panel.getMeasuredHeight() == 0) {
            panel.measure(View.MeasureSpec.makeMeasureSpec(getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        return Math.max(1, panel.getMeasuredHeight());
    }

    /**
     * A drag down from the top edge pulls the status sheet over the screen (on screens where
     * {@link #isSwipeEnabled()}); let go past a third of its height and it opens, else it slides back.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        StatusSheet sheet = statusSheet.getValue();
        if (!isSwipeEnabled() || isStatusSheetOpen()) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            sheet.setDragging(false);
            sheet.setTouchY(event.getY() <= new ViewFactory(this).scale(SHEET_EDGE) ? event.getY() : -1f);
        } else if (action == MotionEvent.ACTION_MOVE && sheet.getTouchY() >= 0) {
            float offset = event.getY() - sheet.getTouchY();
            if (!sheet.getDragging() && offset > sheet.getTouchSlop()) {
                sheet.setDragging(true);
                attachStatusSheet();
                // The screen below loses the touch it had started to follow.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (sheet.getDragging()) {
                View panel = sheet.getSheet();
                int height = sheetHeight(panel);
                sheet.setDragOffset(Math.min(offset, height));
                panel.setTranslationY(sheet.getDragOffset() - height);
                sheet.getContainer().setAlpha(sheet.getDragOffset() / height);
                return true;
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && sheet.getDragging()) {
            sheet.setDragging(false);
            sheet.setTouchY(-1f);
            if (action == MotionEvent.ACTION_UP && sheet.getDragOffset() > sheetHeight(sheet.getSheet()) / 3f) sheet.show();
            else sheet.hide();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * While the sheet is open the wheel moves the highlight over its rows (the footer's
     * "WHEEL · MOVE"), the centre key presses the highlighted row and back closes the sheet.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!isStatusSheetOpen()) return super.dispatchKeyEvent(event);
        StatusSheet sheet = statusSheet.getValue();
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (down && !sheet.getRows().isEmpty()) {
                int step = code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                sheet.setFocusIndex(Math.max(0, Math.min(sheet.getRows().size() - 1, sheet.getFocusIndex() + step)));
                sheet.updateFocus();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            int index = sheet.getFocusIndex();
            if (!down && index >= 0 && index < sheet.getRows().size()) sheet.getRows().get(index).performClick();
            return true;
        }
        if (code == KeyEvent.KEYCODE_BACK) {
            if (!down) sheet.hide();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** The same as {@link #getSessionId()}. */
    public final String sessionId() {
        return getSessionId();
    }

    /** The same as {@link #describeOutcome}. */
    public static String receiptMessage(Receipt receipt) {
        return describeOutcome(receipt);
    }

    /** A message over the content until it is replaced or hidden. */
    public void showMessage(String text) {
        showOverlay(text);
    }

    /**
     * A message with a suggestion (e.g. "Try again") on its second line; {@code then} runs once it
     * is shown, usually {@link #scheduleAutoHide()}.
     */
    public void showMessage(String text, String action, kotlin.jvm.functions.Function0<?> then) {
        showOverlay(action == null || action.isEmpty() ? text : text + "\n" + action);
        if (then != null) then.invoke();
    }

    /** Hides the message overlay after a few seconds. */
    public final void scheduleAutoHide() {
        TextView view = overlay;
        if (view != null) view.postDelayed(this::hideOverlay, 3000);
    }
}
