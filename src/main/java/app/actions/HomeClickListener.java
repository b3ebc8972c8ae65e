/*
 * Handles clicks on the home screen, with each instance bound to one HomeActivity and one kind.
 * Kinds cover title, status and input taps, opening the newest note, jumping to the bottom, a
 * stored callback, sending or talking, and opening other screens. Most kinds forward to activity
 * methods, but kind 9 builds the whole menu inside the activity's menu sheet. Any kind above 9
 * opens either a chat request or the Hermes screen, depending on the work queue mode.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.dalsavik.ChatsActivity;
import dev.dalsavik.HomeActivity;
import dev.dalsavik.QuickControlsActivity;
import dev.dalsavik.R;
import dev.dalsavik.SettingsActivity;
import dev.dalsavik.hermes.HermesActivity;
import dev.dalsavik.messages.MessagesActivity;
import dev.dalsavik.ui.VoiceStage;
import dev.dalsavik.workspace.WorkspaceActivity;

import java.util.List;
import java.util.ListIterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import app.ui.ViewFactory;
import app.chat.ChatMessage;
import app.chat.ChatSnapshot;
import hermes.HermesNote;
import audio.AudioRouteCheck;
import app.sync.ChatRequestJson;

/** Click listeners of the home screen, selected by kind. */
public final class HomeClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;
    public HomeClickListener(HomeActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                this.activity.onTitleTap();
                return;
            case 1: {
                HomeActivity home = this.activity;
                // Takes the last entry of the current notes list; an empty list gives null and the
                // click does nothing.
                HermesNote last = (HermesNote) kotlin.collections.CollectionsKt.lastOrNull((List) home.getApp().getNotes().notes.getValue());
                if (last != null) {
                    home.openEntry(last);
                }
                return;
            }
            case 2: {
                HomeActivity home = this.activity;
                // atBottom is set before scrolling, so the pinned state is already true when
                // scrollToBottom runs.
                home.atBottom = true;
                home.scrollToBottom();
                return;
            }
            case 3: {
                // The callback may be null when no action is offered, and then the tap is ignored.
                Function0 action = this.activity.actionCallback;
                if (action != null) {
                    action.invoke();
                }
                return;
            }
            case 4:
                this.activity.onStatusTap();
                return;
            case 5: {
                HomeActivity home = this.activity;
                // In talk mode the button starts listening: a live conversation when the audio
                // route check passes, push-to-talk otherwise. In other modes it sends the typed
                // text, and if send returns false it starts talk instead.
                if (HomeActivity.isTalkMode(HomeActivity.currentMode(home))) {
                    boolean available = AudioRouteCheck.isAvailable();
                    TurnTracker talk = home.getApp().getTurns();
                    if (available) {
                        talk.startLive();
                    } else {
                        talk.startPushToTalk();
                    }
                } else if (!home.send()) {
                    home.startTalk();
                }
                return;
            }
            case 6:
                this.activity.onInputTap();
                return;
            case 7: {
                // The activity itself is the Context used both to build the explicit intent and to
                // start it.
                Context context = this.activity;
                context.startActivity(new Intent(context, ChatsActivity.class));
                return;
            }
            case 8: {
                Context context = this.activity;
                context.startActivity(new Intent(context, QuickControlsActivity.class));
                return;
            }
            case 9: {
                HomeActivity home = this.activity;
                VoiceStage voiceStage = home.stage;
                if (voiceStage == null) {
                    // Reading the lateinit stage throws here if the activity has not set it yet;
                    // the throw null after it is never reached because the call itself throws.
                    Intrinsics.throwUninitializedPropertyAccessException("stage");
                    throw null;
                }
                // The menu is built only while the voice stage is not showing; otherwise the tap
                // does nothing.
                if (!voiceStage.getShowing()) {
                    ViewGroup viewGroup = home.menuSheet;
                    if (viewGroup == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("menuSheet");
                        throw null;
                    }
                    // Old views are cleared first, so repeated taps never stack two menus in the
                    // sheet.
                    viewGroup.removeAllViews();
                    ScrollView scrollView = new ScrollView(home);
                    LinearLayout linearLayout = home.getFactory().createVerticalLayout();
                    // A clickable panel consumes its own taps, so they do not fall through to the
                    // scrim that closes the menu.
                    linearLayout.setClickable(true);
                    // The panel is opaque so Home does not show through the menu; the scrim below it closes the menu.
                    linearLayout.setBackgroundColor(home.getColor(R.color.bg));
                    linearLayout.setPadding(home.dp(14), home.dp(10), home.dp(14), home.dp(16));
                    LinearLayout header = new LinearLayout(home);
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    header.setPadding(home.dp(4), 0, 0, home.dp(10));
                    header.addView(ViewFactory.createTitleText(home.getFactory(), "robotOS", 22.0f, 4), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    TextView createCapsLabel = home.getFactory().createCapsLabel(home.deviceLabel(), R.color.dim, 11.0f, 500);
                    createCapsLabel.setMaxLines(1);
                    createCapsLabel.setEllipsize(TextUtils.TruncateAt.END);
                    // Zero width with weight 1 lets the device label take the space left between
                    // the title and the close button, ellipsized on one line if it is too long.
                    ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    marginLayoutParams.setMarginStart(home.dp(10));
                    header.addView(createCapsLabel, marginLayoutParams);
                    header.addView(ViewFactory.createIconButton(home.getFactory(), R.drawable.ic_close, "Close menu", 0, new HomeMenuClick(home, 3), 12), new LinearLayout.LayoutParams(home.dp(48), home.dp(48)));
                    linearLayout.addView(header);
                    List messages = ((ChatSnapshot) home.getApp().getHistory().snapshots.getValue()).messages;
                    // latest assistant reply, if any
                    ListIterator it = messages.listIterator(messages.size());
                    Object obj = null;
                    // Walking backwards from the end stops at the first assistant message, which
                    // is the newest one; if there is none, obj stays null.
                    while (it.hasPrevious()) {
                        Object previous = it.previous();
                        if (Intrinsics.areEqual(((ChatMessage) previous).role, "assistant")) {
                            obj = previous;
                            break;
                        }
                    }
                    ChatMessage message = (ChatMessage) obj;
                    ViewFactory factory = home.getFactory();
                    HomeMenuClick onTap = new HomeMenuClick(home, 4);
                    // New chat goes through DispatchAction with a menu click handler. The other
                    // rows dispatch by kind, carrying either a target activity class or the latest
                    // reply.
                    LinearLayout newChat = ViewFactory.createSettingRow(home.getFactory(), "New chat", R.drawable.ic_new_chat, null, true, new DispatchAction(4, home, onTap), 4);
                    LinearLayout chats = HomeActivity.settingRow(home, "Chats", R.drawable.ic_chats, new DispatchAction(3, home, ChatsActivity.class));
                    LinearLayout menuItem = HomeActivity.settingRow(home, "Read reply", R.drawable.ic_sound, new DispatchAction(2, message, home));
                    // Without an assistant reply, the Read reply row is disabled and drawn at 40
                    // percent opacity.
                    menuItem.setEnabled(message != null);
                    menuItem.setAlpha(message != null ? 1.0f : 0.4f);
                    // The order of rows in this array is their order in the grid: New chat, Chats,
                    // Read reply, Messages, Hermes, Workspace, Settings.
                    LinearLayout[] items = new LinearLayout[7];
                    items[0] = newChat;
                    items[1] = chats;
                    LinearLayout messagesItem = HomeActivity.settingRow(home, "Messages", R.drawable.ic_messages, new DispatchAction(3, home, MessagesActivity.class));
                    LinearLayout hermesItem = HomeActivity.settingRow(home, "Hermes", R.drawable.ic_hermes, new DispatchAction(3, home, HermesActivity.class));
                    LinearLayout workspaceItem = HomeActivity.settingRow(home, "Workspace", R.drawable.ic_chats, new DispatchAction(3, home, WorkspaceActivity.class));
                    LinearLayout settingsItem = HomeActivity.settingRow(home, "Settings", R.drawable.ic_settings, new DispatchAction(3, home, SettingsActivity.class));
                    items[2] = menuItem;
                    items[3] = messagesItem;
                    items[4] = hermesItem;
                    items[5] = workspaceItem;
                    items[6] = settingsItem;
                    linearLayout.addView(factory.createGrid(kotlin.collections.CollectionsKt.listOf(items), 92));
                    scrollView.addView(linearLayout);
                    ViewGroup viewGroup2 = home.menuSheet;
                    if (viewGroup2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("menuSheet");
                        throw null;
                    }
                    // Full width, wrap-content height, pinned to the top of the sheet.
                    viewGroup2.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                    // The new scroll view becomes the target for wheel scrolling while the menu is
                    // open.
                    home.setWheelScrollTarget(scrollView);
                    View view2 = home.menuSheet;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("menuSheet");
                        throw null;
                    }
                    view2.setVisibility(View.VISIBLE);
                    // fade the sheet in and slide the menu down into place
                    View view3 = home.menuSheet;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("menuSheet");
                        throw null;
                    }
                    // Alpha is reset to zero before animating, so each opening fades in from fully
                    // transparent over 140 ms.
                    view3.setAlpha(0.0f);
                    View view4 = home.menuSheet;
                    if (view4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("menuSheet");
                        throw null;
                    }
                    view4.animate().alpha(1.0f).setDuration(140L).start();
                    ViewGroup viewGroup3 = home.menuSheet;
                    if (viewGroup3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("menuSheet");
                        throw null;
                    }
                    // Child 0 is the scroll view added above, because the sheet was emptied before
                    // it. It starts 16 dp higher and slides down over 200 ms, longer than the 140
                    // ms fade.
                    View childAt = viewGroup3.getChildAt(0);
                    childAt.setTranslationY(-(float) home.dp(16));
                    childAt.animate().translationY(0.0f).setDuration(200L).start();
                    return;
                }
                return;
            }
            default: {
                HomeActivity home = this.activity;
                Intent intent;
                // When the work queue is local only, the click opens a chat request for the
                // current history id with null as the last argument; otherwise it opens the Hermes
                // activity.
                if (home.getApp().getWorkQueue().mode.isLocalOnly()) {
                    intent = ChatRequestJson.createIntent(home, home.getApp().getHistory().currentId(), null);
                } else {
                    intent = new Intent(home, HermesActivity.class);
                }
                home.startActivity(intent);
            }
        }
    }
}
