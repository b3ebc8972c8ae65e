/*
 * Shows a fixed seven-row menu built in redraw from the session store, with the first row's
 * caption showing how many non-stale agents need attention and the third row showing agent and
 * host counts. redraw joins the items into a signature and rebuilds the sheet only when it differs
 * from the last one; otherwise it just refreshes the highlight. selectedIndex and rowViews are
 * shared by onVolumeKey, redraw and refreshHighlight, and menuSheet keeps the current sheet so the
 * selected row can be scrolled to. Each row carries its own index and item into its click handler.
 */
package dev.dalsavik.herdr.ui;

import kotlin.jvm.internal.Intrinsics;
import app.text.TextFormat;
import app.actions.StatelessFunction;
import app.actions.TwoArgTask;
import app.drawer.HerdrActivity;
import app.drawer.MenuAction;
import app.drawer.MenuItem;
import app.drawer.MenuRowClick;
import app.drawer.ViewFactory;
import app.relay.AgentStore;
import app.terminal.Agent;
import app.ui.PageLayout;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layout.ScreenKit;

import dev.dalsavik.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.lazy.LazyValue;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * The wheel-scrolled menu: one row per destination, the selected row highlighted,
 * and a footer hint for wheel and tap. Tapping a row activates it.
 */
public final class MenuActivity extends HerdrActivity {

    /**
     * Not reset on rebuild; with a constant seven rows it stays within range across rebuilds.
     */
    public int selectedIndex;
    /**
     * Cleared and refilled on each rebuild in item order, so a row's position here equals its
     * index in the item array.
     */
    public final ArrayList rowViews = new ArrayList<>();
    /// Signature of the last built rows; when it is unchanged only the highlight is refreshed instead of rebuilding the sheet.
    public String menuSignature = "";
    /**
     * Null until the first rebuild, and refreshHighlight skips scrolling while it is null.
     */
    public PageLayout menuSheet;
    public final boolean keyUpConsumed = true;

    /// Wheel step: moves the selection one row, clamped to the list.
    @Override public final boolean onVolumeKey(boolean up) {
        if (rowViews.isEmpty()) return false;
        // Clamps instead of wrapping: with seven rows, index 6 stepped up gives 7, clamped back to
        // 6. Stepping up increases the index.
        selectedIndex = ScreenKit.coerceIn(up ? (selectedIndex + 1) : (selectedIndex - 1), 0, rowViews.size() - 1);
        refreshHighlight();
        return true;
    }

    @Override public final boolean isKeyUpConsumed() {
        return keyUpConsumed;
    }

    @Override public final void redraw() {
        AgentStore store = getSessionState().store;
        List agents = store.agents();
        int attention = 0;
        for (Iterator it = agents.iterator(); it.hasNext(); ) {
            Agent agent = (Agent) it.next();
            // Uses the same rule as the herd footer: needs attention and not stale.
            if (agent.state.needsAttention() && !agent.stale && ++attention < 0) CollectionsKt.throwCountOverflow();
        }

        CharSequence inboxCaption;
        // A positive count gets an amber caption; otherwise the caption is the plain "NOTHING
        // WAITING".
        if (attention > 0) {
            String inboxLabel = TextFormat.countLabel(attention, " WAITING ON YOU");
            SpannableStringBuilder tint = new SpannableStringBuilder(inboxLabel);
            inboxCaption = tint;
            tint.setSpan(new ForegroundColorSpan(getColor(R.color.r1_herdr_amber)), 0, tint.length(), 33);
        } else {
            inboxCaption = "NOTHING WAITING";
        }

        MenuItem[] items = new MenuItem[7];
        int hostCount = store.machines.size();
        MenuItem inboxItem = new MenuItem("Inbox", inboxCaption, new MenuAction(this, 4));
        items[0] = inboxItem;
        items[1] = new MenuItem("Briefing", "WHAT THE HERD DID", new MenuAction(this, 5));
        String hostWord = hostCount == 1 ? "HOST" : "HOSTS";
        StringBuilder hostCaption = new StringBuilder();
        hostCaption.append(store.agents().size());
        hostCaption.append(" SHEEP \u00b7 ");
        hostCaption.append(hostCount);
        hostCaption.append(' ');
        hostCaption.append(hostWord);
        items[2] = new MenuItem("All agents", hostCaption.toString(), new MenuAction(this, 6));
        items[3] = new MenuItem("New task", "SAY IT, PICK WHO TAKES IT", new MenuAction(this, 7));
        items[4] = new MenuItem("Quick controls", "WI-FI \u00b7 VOLUME \u00b7 POWER", new MenuAction(this, 8));
        items[5] = new MenuItem("Settings", "HOSTS \u00b7 VOICE \u00b7 UPDATES", new MenuAction(this, 0));
        items[6] = new MenuItem("robotOS home", "THE R1'S OTHER APPS", new MenuAction(this, 1));
        Iterable menuItems = ArraysKt.asList(items);
        // Joins the items' string forms; when this equals the previous signature the existing
        // sheet is kept and only the highlight is redrawn.
        String signature = CollectionsKt.joinToString(menuItems, ", ", "", "", -1, "...", null);
        boolean unchanged = Intrinsics.areEqual(signature, menuSignature);
        if (unchanged) {
            refreshHighlight();
            return;
        }
        menuSignature = signature;

        // A new sheet is built on each rebuild and stored in menuSheet for refreshHighlight's
        // scroll step.
        PageLayout sheet = ScreenKit.createChatScreen(this, styles(), "Menu", null, new MenuAction(this, 2));
        this.menuSheet = sheet;
        // Cleared before refilling so indexes line up with the new rows and old views are not
        // highlighted.
        rowViews.clear();

        int i = 0;
        for (Iterator itemIt = menuItems.iterator(); itemIt.hasNext(); ) {
            MenuItem item = (MenuItem) itemIt.next();
            int index = i;
            i = i + 1;
            if (index < 0) CollectionsKt.throwIndexOverflow();

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(1);
            row.setGravity(16);
            row.setMinimumHeight(styles().scale(72));
            row.setPadding(styles().scale(18), styles().scale(12), styles().scale(18), styles().scale(12));
            TextView name = ViewFactory.createTextWithDefaults(styles(), item.title, 22, R.color.r1_herdr_text_opaque, 700, false, 16);
            row.addView(name);
            TextView subtitle = styles().createText(item.subtitle, 13, R.color.r1_herdr_text_secondary, 500, true);
            subtitle.setMaxLines(1);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setPadding(0, styles().scale(4), 0, 0);
            row.addView(subtitle);
            row.setContentDescription(item.title + ". " + item.subtitle);
            row.setClickable(true);
            // The handler gets the row's index together with its item.
            row.setOnClickListener(new MenuRowClick(this, index, item));
            rowViews.add(row);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = styles().scale(4);
            sheet.body.addView(row, lp);
        }

        // footer hint for the wheel and tap
        ViewFactory viewFactory = styles();
        SpannableStringBuilder wheelHintSpan = new SpannableStringBuilder("WHEEL \u00b7 MOVE     TAP \u00b7 OPEN");
        // Colours characters 0 to 5, the word "WHEEL", amber.
        wheelHintSpan.setSpan(new ForegroundColorSpan(getColor(R.color.r1_herdr_amber)), 0, 5, 33);
        TextView wheelHint = viewFactory.createText(wheelHintSpan, 13, R.color.r1_herdr_text_secondary, 600, true);
        wheelHint.setPadding(styles().scale(26), styles().scale(8), styles().scale(26), styles().scale(20));
        sheet.root.addView(wheelHint);
        setContentView(sheet.root);
        // Applies the highlight to the freshly built rows once the new sheet is on screen.
        refreshHighlight();
    }

    // ------------------------------------------------------------------ helpers
    public final void refreshHighlight() {
        int i = 0;
        for (Object o : rowViews) {
            int index = i;
            i = i + 1;
            if (index < 0) CollectionsKt.throwIndexOverflow();
            ((View) o).setBackground(index == selectedIndex ? styles().roundedBackground(R.color.r1_herdr_cyan_ghost, 22) : null);
        }
        // getOrNull yields null for an index outside the rows, in which case nothing is posted.
        View selected = (View) CollectionsKt.getOrNull(rowViews, selectedIndex);
        if (selected == null || menuSheet == null) return;
        menuSheet.scrollView.post(new TwoArgTask(7, this, selected));
    }

    /**
     * Each call reads themeProvider; the first one creates the factory through MenuAction(this,
     * 3).
     */
    public final ViewFactory styles() { return (ViewFactory) themeProvider.getValue(); }
    /// Lazily created [ViewFactory].
    public final LazyValue themeProvider = new LazyValue(new MenuAction(this, 3));
}
