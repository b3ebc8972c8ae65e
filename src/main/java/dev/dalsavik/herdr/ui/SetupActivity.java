/*
 * Runs a multi-step setup flow with welcome, network checks, bridge confirmation, manual code
 * entry and a spoken practice step, and finishes by opening HerdActivity. Any change to the step,
 * the pairing flag, the heard text, session readiness or the parsed bridge leads to redraw. redraw
 * builds a whole new view tree inside a scroll view, but skips the work when its render key string
 * is unchanged. onCreate picks the first step from an intent extra. onActivityResult turns a scan
 * result into a bridge and the CONFIRM step, or into the TYPE step, and openDelegate feeds spoken
 * text into the PRACTICE step.
 */
package dev.dalsavik.herdr.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.actions.ButtonClickAction;
import app.actions.ThreeArgAction;
import app.actions.DispatchAction;

import app.drawer.HerdrActivity;
import app.drawer.TailscaleState;
import app.drawer.SetupClick;
import app.drawer.SetupAction;
import app.drawer.SetupStep;
import app.drawer.ViewFactory;

import app.links.PairingLinks;

import app.relay.PairingLink;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SetupActivity extends HerdrActivity {
    /**
     * Part of the render key; while true, the Pair buttons on CONFIRM and TYPE read "Pairing…"
     * instead of "Pair".
     */
    public boolean pairing;
    /**
     * Holds the ViewFactory that views() returns; it is built on first access rather than in the
     * constructor.
     */
    public final Lazy stylesLazy;
    /**
     * The screen redraw builds; it starts as WELCOME and onCreate may replace it from the intent
     * extra.
     */
    public SetupStep step;
    /**
     * The pairing link parsed from a scan result; CONFIRM reads it and falls back to NETWORK while
     * it is null. Its string form is part of the render key.
     */
    public PairingLink bridge;
    /**
     * Last spoken text with trailing '.', '!' and '?' removed; it stays null until something is
     * heard, and that decides whether PRACTICE offers skipping or the pasture button.
     */
    public String heardText;
    /**
     * The address and code inputs are created once and reused by every TYPE rebuild, so text typed
     * into them survives redraws.
     */
    public final Lazy addressField;
    public final Lazy codeField;
    /**
     * The key of the last built screen; setting it to "" forces the next redraw to rebuild,
     * because a real key always contains the step name and is never empty.
     */
    public String lastRenderKey;
    public final String hint;

    /**
     * Only the lazy holders are created here, so no view or ViewFactory exists until the first
     * redraw asks for one.
     */
    public SetupActivity() {
        super();
        stylesLazy = LazyKt.lazy(new SetupAction(this, 0));
        step = SetupStep.WELCOME;
        lastRenderKey = "";
        addressField = LazyKt.lazy(new SetupAction(this, 2));
        codeField = LazyKt.lazy(new SetupAction(this, 3));
        hint = "Say hi.";
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a HerdActivity already in the task and closes what sits above
     * it, and finish() removes setup so Back does not return here.
     */
    public final void openHerd() {
        startActivity(new Intent(this, HerdActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    public final ViewFactory views() {
        return (ViewFactory) stylesLazy.getValue();
    }

    public final void setStep(SetupStep newStep) {
        step = newStep;
        // Every step change rebuilds at once, because the step is part of the render key in
        // redraw.
        redraw();
    }

    /**
     * Matches the parent's width and takes height 0 with weight 1, so inside the vertical page it
     * absorbs the leftover height and pushes everything added after it to the bottom.
     */
    public final View spacer() {
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        return view;
    }

    /**
     * Builds a label/value line: gravity 16 centres it vertically, and weights 1 and 2 give the
     * value two thirds of the width, aligned to the end by gravity 8388613 (Gravity.END).
     */
    public static final void addRow(LinearLayout parent, SetupActivity activity, String label, String value) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(16);
        row.setMinimumHeight(activity.views().scale(40));
        row.addView(activity.views().createText(label, 14, 2130771973, 500, true), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView valueView = ViewFactory.createTextWithDefaults(activity.views(), value, 14, 2130771971, 0, true, 8);
        valueView.setLetterSpacing(0f);
        valueView.setGravity(8388613);
        row.addView(valueView, new LinearLayout.LayoutParams(0, -2, 2f));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = activity.views().scale(4);
        parent.addView(row, rowParams);
    }

    // Adds a round dot of the given size, centred on the frame's end edge.
    public static final void addCircle(FrameLayout frame, SetupActivity activity, int size, int color) {
        View circle = new View(frame.getContext());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(1);
        drawable.setColor(color);
        circle.setBackground(drawable);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.views().scale(size),
                activity.views().scale(size), 8388629);
        // Gravity 8388629 (END with CENTER_VERTICAL) plus a negative margin of half the size
        // shifts the circle outward. For size 160 the end margin is scale(8) − scale(80), so the
        // centre sits about scale(8) in from the end. size / 2 is integer division, so an odd size
        // loses half a unit.
        int offset = -activity.views().scale(size / 2);
        params.setMarginEnd(activity.views().scale(8) + offset);
        frame.addView(circle, params);
    }

    @Override
    public final boolean isSwipeEnabled() {
        // Reports to the superclass that swipe is off while setup is shown.
        return false;
    }

    /**
     * Builds one status card: a 40-unit badge, a title and detail column with weight 1, and an
     * optional action label. A null number shows "✓" with its own colours. A disabled card is
     * drawn at 45% opacity and gets a grey badge number. A click anywhere on the card goes through
     * onClick.
     */
    public final LinearLayout statusRow(Integer number, String title, String detail, String actionLabel, boolean enabled, Function0 onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(16);
        row.setBackground(views().roundedBackground(2130771977, 24));
        ViewFactory views = views();
        int vertical = 16;
        int horizontal = 18;
        row.setPadding(views.scale(horizontal), views().scale(vertical), views().scale(horizontal), views().scale(vertical));
        if (!enabled) {
            row.setAlpha(0.45f);
        }
        // Badge colour has three cases: check mark, numbered and enabled, or numbered and
        // disabled.
        TextView badge = ViewFactory.createTextWithDefaults(views(), number == null ? "✓" : String.valueOf(number), 18, number == null ? 2130771991 : enabled ? 2130771968 : 2130771973, 700, false, 16);
        badge.setGravity(17);
        badge.setBackground(views().roundedBackground(number == null ? 2130771979 : 2130771996, 10));
        row.addView(badge, new LinearLayout.LayoutParams(views().scale(40), views().scale(40)));
        LinearLayout texts = new LinearLayout(row.getContext());
        texts.setOrientation(1);
        texts.addView(ViewFactory.createTextWithDefaults(views(), title, 18, 2130771971, 700, false, 16));
        TextView detailView = ViewFactory.createTextWithDefaults(views(), detail, 14, 2130771973, 0, true, 8);
        detailView.setPadding(0, views().scale(3), 0, 0);
        detailView.setLetterSpacing(0f);
        texts.addView(detailView);
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, -2, 1f);
        textsParams.leftMargin = views().scale(14);
        row.addView(texts, textsParams);
        if (actionLabel != null) {
            TextView actionView = views().createText(actionLabel, 14, 2130771973, 700, true);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -2);
            actionParams.leftMargin = views().scale(8);
            row.addView(actionView, actionParams);
        }
        row.setClickable(enabled);
        row.setOnClickListener(new ButtonClickAction(onClick, 7));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        // The card's top margin reuses the 18-unit horizontal padding value.
        rowParams.topMargin = views().scale(horizontal);
        row.setLayoutParams(rowParams);
        return row;
    }

    @Override
    public final String getHint() {
        return hint;
    }

    @Override
    public final void openDelegate(String text) {
        // Speech only counts during the practice step; text heard on any other step is ignored.
        if (step != SetupStep.PRACTICE) {
            return;
        }
        // trimEnd strips every trailing mark of the three kinds, so "Hi?!" becomes "Hi".
        heardText = StringsKt.trimEnd(text, '.', '!', '?');
        redraw();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Clearing the key forces a rebuild. The Wi-Fi name and Tailscale state on NETWORK are not
        // part of the render key, so returning from settings or another app would otherwise leave
        // stale values on screen.
        lastRenderKey = "";
        redraw();
    }

    @Override
    public final void redraw() {
        // Skip rebuilding when nothing that the screen shows has changed.
        String renderKey = "" + step + pairing + heardText + getSessionState().isReady() + bridge;
        // Example key: "NETWORKfalsenulltruenull". The expiry minutes on CONFIRM are read only
        // during a build, so they stay as drawn until some part of the key changes or onResume
        // clears it.
        if (Intrinsics.areEqual(renderKey, lastRenderKey)) {
            return;
        }
        lastRenderKey = renderKey;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(1);
        page.setPadding(views().scale(28), views().scale(28), views().scale(28), views().scale(22));
        LinearLayout progress = new LinearLayout(this);
        // Four progress segments; segment i takes the accent colour when i is at most the step's
        // level. At level 2, segments 1 and 2 are filled and 3 and 4 are not. Every segment after
        // the first gets an 8-unit gap.
        for (int i = 1; i <= 4; i++) {
            View segment = new View(progress.getContext());
            segment.setBackground(views().roundedBackground(i <= step.getLevel() ? 2130771968 : 2130771996, 2));
            LinearLayout.LayoutParams segmentParams = new LinearLayout.LayoutParams(0, views().scale(4), 1f);
            if (i > 1) {
                segmentParams.leftMargin = views().scale(8);
            }
            progress.addView(segment, segmentParams);
        }
        page.addView(progress);
        switch (step) {
            case WELCOME: {
                ImageView logo = new ImageView(this);
                logo.setImageResource(2130837563);
                // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the decorative
                // logo.
                logo.setImportantForAccessibility(2);
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(views().scale(116), views().scale(116));
                logoParams.topMargin = views().scale(104);
                logoParams.leftMargin = views().scale(4);
                page.addView(logo, logoParams);
                SpannableStringBuilder titleText = new SpannableStringBuilder("Your herd,\nin your pocket.");
                // Index 11 is just past "Your herd,\n", so only "in your pocket." gets the accent
                // colour. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                titleText.setSpan(new ForegroundColorSpan(getColor(2130771968)), 11, titleText.length(), 33);
                TextView titleView = ViewFactory.createTextWithDefaults(views(), titleText, 44, 2130771971, 700, false, 16);
                titleView.setLineSpacing(0f, 1f);
                titleView.setLetterSpacing(-0.02f);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
                titleParams.topMargin = views().scale(30);
                page.addView(titleView, titleParams);
                TextView subtitleView = ViewFactory.createTextWithDefaults(views(), "Watch, answer and steer the coding agents running on your computers.", 18, 2130771973, 0, false, 24);
                subtitleView.setLineSpacing(0f, 1.1f);
                LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
                subtitleParams.topMargin = views().scale(14);
                page.addView(subtitleView, subtitleParams);
                page.addView(spacer());
                LinearLayout startButton = new LinearLayout(this);
                startButton.setGravity(16);
                startButton.setBackground(views().roundedBackground(2130771971, 33));
                startButton.setPadding(views().scale(28), views().scale(8), views().scale(8), views().scale(8));
                startButton.addView(ViewFactory.createTextWithDefaults(views(), "Get started", 18, 2130771992, 700, false, 16), new LinearLayout.LayoutParams(0, -2, 1f));
                ImageView arrow = new ImageView(this);
                Drawable arrowDrawable = getDrawable(2130837517);
                // checkNotNull throws if the drawable resource cannot be loaded. mutate() gives
                // this view its own drawable state, so the tint does not reach other users of the
                // same resource.
                Intrinsics.checkNotNull(arrowDrawable);
                Drawable arrowIcon = arrowDrawable.mutate();
                arrowIcon.setTint(getColor(2130771968));
                arrow.setImageDrawable(arrowIcon);
                arrow.setScaleType(ImageView.ScaleType.CENTER);
                GradientDrawable arrowBackground = new GradientDrawable();
                arrowBackground.setShape(1);
                arrowBackground.setColor(getColor(2130771992));
                arrow.setBackground(arrowBackground);
                startButton.addView(arrow, new LinearLayout.LayoutParams(views().scale(48), views().scale(48)));
                startButton.setClickable(true);
                startButton.setContentDescription("Get started");
                startButton.setOnClickListener(new SetupClick(this, 0));
                page.addView(startButton, new LinearLayout.LayoutParams(-1, views().scale(64)));
                String versionName;
                // A failed package lookup or a null version name both leave an empty suffix, so
                // the footer then reads just "HERDR OS · ".
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Throwable e) {
                    versionName = null;
                }
                if (versionName == null) {
                    versionName = "";
                }
                // Locale.ROOT keeps upper-casing independent of the device language.
                TextView versionView = views().createText("HERDR OS · ".concat(versionName).toUpperCase(Locale.ROOT), 13, 2130771973, 600, true);
                versionView.setGravity(17);
                LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(-1, -2);
                versionParams.topMargin = views().scale(14);
                page.addView(versionView, versionParams);
                break;
            }
            case NETWORK: {
                TextView titleView = ViewFactory.createTextWithDefaults(views(), "Get on your network", 28, 2130771971, 700, false, 16);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
                titleParams.topMargin = views().scale(22);
                page.addView(titleView, titleParams);
                // The Wi-Fi card follows the session's paired state rather than Wi-Fi itself. When
                // unpaired it always says "Not connected" with badge 1. When paired it shows the
                // network name, or "Connected" if no name is readable, with a check mark.
                boolean paired = getSessionState().isPaired();
                String ssid;
                try {
                    WifiInfo connectionInfo = getSystemService(WifiManager.class).getConnectionInfo();
                    if (connectionInfo != null) {
                        String rawSsid = connectionInfo.getSSID();
                        // Android reports the SSID wrapped in double quotes, so they are trimmed
                        // off.
                        ssid = rawSsid != null ? StringsKt.trim(rawSsid, '"') : null;
                    } else {
                        ssid = null;
                    }
                } catch (Throwable e) {
                    ssid = null;
                }
                // Android reports a placeholder in angle brackets when the name is hidden. Such
                // values and blank names are treated as no name.
                if (ssid == null || StringsKt.isBlank(ssid) || StringsKt.startsWith(ssid, "<", false)) {
                    ssid = null;
                }
                Integer wifiBadge = paired ? null : Integer.valueOf(1);
                if (paired) {
                    if (ssid == null) {
                        ssid = "Connected";
                    }
                } else {
                    ssid = "Not connected";
                }
                page.addView(statusRow(wifiBadge, "Wi-Fi", ssid, paired ? "CHANGE" : null, true, new SetupAction(this, 5)));
                // Tailscale counts as installed when its package has a launch intent; without one
                // the state is MISSING and no network is inspected.
                Intent tailscaleLaunch = getPackageManager().getLaunchIntentForPackage("com.tailscale.ipn");
                TailscaleState tailscale;
                if (tailscaleLaunch != null) {
                    ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    tailscale = TailscaleState.INSTALLED;
                    // The first network with VPN transport raises the state to CONNECTED and ends
                    // the search. If none has it, the state stays INSTALLED.
                    for (Network network : allNetworks) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        // A VPN transport is how Tailscale shows up while it runs.
                        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            tailscale = TailscaleState.CONNECTED;
                            break;
                        }
                    }
                } else {
                    tailscale = TailscaleState.MISSING;
                }
                Integer tailscaleBadge = tailscale == TailscaleState.CONNECTED ? null : Integer.valueOf(2);
                String tailscaleDetail;
                switch (tailscale) {
                    case MISSING:
                        tailscaleDetail = "Not installed · the same Wi-Fi works too";
                        break;
                    case INSTALLED:
                        tailscaleDetail = "Open it and sign in to reach your computers anywhere";
                        break;
                    case CONNECTED:
                        tailscaleDetail = "Connected · reaches your computers anywhere";
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                // The card is dimmed only when Tailscale is missing, offers OPEN only when it is
                // installed but not connected, and shows a check mark only when connected.
                page.addView(statusRow(tailscaleBadge, "Tailscale", tailscaleDetail, tailscale == TailscaleState.INSTALLED ? "OPEN" : null, tailscale != TailscaleState.MISSING, new SetupAction(this, 6)));
                // The pairing card always shows badge 3, whatever the state of the other two
                // cards.
                page.addView(statusRow(Integer.valueOf(3), "Pair a computer", "Scan the code from herdr-bridge", "SCAN", true, new SetupAction(this, 7)));
                page.addView(spacer());
                TextView skipView = views().createText("SKIP FOR NOW", 14, 2130771973, 600, true);
                skipView.setGravity(17);
                skipView.setMinHeight(views().scale(56));
                skipView.setClickable(true);
                skipView.setOnClickListener(new SetupClick(this, 2));
                page.addView(skipView, new LinearLayout.LayoutParams(-1, -2));
                break;
            }
            case CONFIRM: {
                PairingLink link = bridge;
                // Without a bridge, setStep(NETWORK) runs a nested redraw that builds and shows
                // NETWORK. The return stops this half-built CONFIRM page from replacing it.
                if (link == null) {
                    setStep(SetupStep.NETWORK);
                    return;
                }
                URI uri;
                // An unparseable URL leaves uri null and the host empty, so the bridge is then
                // labelled local and shown without a name.
                try {
                    uri = new URI(link.getUrl());
                } catch (Throwable e) {
                    uri = null;
                }
                String host = uri != null ? uri.getHost() : null;
                if (host == null) {
                    host = "";
                }
                // Hosts starting with "100." or ending in ".ts.net" are labelled tailnet; every
                // other host is labelled local.
                boolean tailnet = StringsKt.startsWith(host, "100.", false) || host.endsWith(".ts.net");
                // A bare IP address makes a poor name, so only a host name is shown.
                String hostName = host;
                if (hostName.length() == 0 || Character.isDigit(hostName.charAt(0))) {
                    hostName = null;
                }
                // substringBefore returns the whole name when it has no dot. "desk.example.ts.net"
                // gives "Pair with desk?".
                String shortName = hostName != null ? StringsKt.substringBefore(hostName, '.', hostName) : null;
                LinearLayout hero = new LinearLayout(this);
                hero.setGravity(17);
                ImageView logo = new ImageView(hero.getContext());
                logo.setImageResource(2130837563);
                hero.addView(logo, new LinearLayout.LayoutParams(views().scale(72), views().scale(72)));
                // Four small dots between the logo and the computer icon, two of them in the
                // accent colour.
                for (int color : new int[]{2130771968, 2130771968, 2130771975, 2130771996}) {
                    View dot = new View(hero.getContext());
                    GradientDrawable dotBackground = new GradientDrawable();
                    dotBackground.setShape(1);
                    dotBackground.setColor(getColor(color));
                    dot.setBackground(dotBackground);
                    LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(views().scale(6), views().scale(6));
                    dotParams.leftMargin = views().scale(6);
                    hero.addView(dot, dotParams);
                }
                ImageView computer = new ImageView(hero.getContext());
                Drawable computerDrawable = getDrawable(2130837536);
                Intrinsics.checkNotNull(computerDrawable);
                Drawable computerIcon = computerDrawable.mutate();
                computerIcon.setTint(getColor(2130771971));
                computer.setImageDrawable(computerIcon);
                computer.setScaleType(ImageView.ScaleType.CENTER);
                computer.setBackground(views().roundedBackground(2130771996, 22));
                LinearLayout.LayoutParams computerParams = new LinearLayout.LayoutParams(views().scale(72), views().scale(72));
                computerParams.leftMargin = views().scale(16);
                hero.addView(computer, computerParams);
                LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, -2);
                heroParams.topMargin = views().scale(8);
                page.addView(hero, heroParams);
                TextView foundView = views().createText("FOUND A BRIDGE", 14, 2130771968, 700, true);
                LinearLayout.LayoutParams foundParams = new LinearLayout.LayoutParams(-2, -2);
                foundParams.topMargin = views().scale(22);
                page.addView(foundView, foundParams);
                TextView titleView = ViewFactory.createTextWithDefaults(views(), shortName != null ? "Pair with " + shortName + "?" : "Pair with this bridge?", 28, 2130771971, 700, false, 16);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
                titleParams.topMargin = views().scale(6);
                page.addView(titleView, titleParams);
                String authority = uri != null ? uri.getAuthority() : null;
                if (authority == null) {
                    authority = link.getUrl();
                }
                addRow(page, this, "ADDRESS", authority + " · " + (tailnet ? "tailnet" : "local"));
                // The permissions row appears only when the link lists scopes. They are joined
                // with " · " and limit -1 means no truncation.
                if (!link.getScopes().isEmpty()) {
                    addRow(page, this, "THIS R1 MAY", CollectionsKt.joinToString(link.getScopes(), " · ", "", "", -1, "...", null));
                }
                page.addView(spacer());
                String expiresAt = link.getExpiresAt();
                Long minutes = null;
                if (expiresAt != null) {
                    try {
                        // Instant.parse needs ISO-8601 instant text; a parse failure drops back to
                        // the plain notice. toMinutes truncates toward zero: 90 seconds left gives
                        // "1 min", 59 seconds gives 0 and the "about a minute" wording. An expiry
                        // already past gives a negative value and the same wording.
                        minutes = Duration.between(Instant.now(), Instant.parse(expiresAt)).toMinutes();
                    } catch (Throwable e) {
                        minutes = null;
                    }
                }
                String expiry = minutes == null ? "The code works once."
                        : minutes.longValue() < 1L ? "The code works once and has about a minute left."
                        : "The code works once and expires in " + minutes + " min.";
                TextView noticeView = ViewFactory.createTextWithDefaults(views(), "Only pair a bridge you run. " + expiry + " The token stays sealed on this R1.", 16, 2130771973, 0, false, 24);
                noticeView.setBackground(views().roundedBackground(2130771977, 20));
                noticeView.setPadding(views().scale(20), views().scale(16), views().scale(20), views().scale(16));
                noticeView.setLineSpacing(0f, 1.1f);
                LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, -2);
                noticeParams.topMargin = views().scale(16);
                page.addView(noticeView, noticeParams);
                LinearLayout buttons = new LinearLayout(this);
                buttons.addView(views().createButton(2130771996, 2130771971, 64, new SetupAction(this, 8), "Cancel"), new LinearLayout.LayoutParams(views().scale(130), -2));
                // The Pair button hands the confirmed link to its action; the label reflects the
                // pairing flag, which is part of the render key.
                TextView pairButton = ViewFactory.createButtonWithDefaults(views(), pairing ? "Pairing…" : "Pair", 0, 0, 64, new DispatchAction(15, this, link), 6);
                LinearLayout.LayoutParams pairParams = new LinearLayout.LayoutParams(0, -2, 1f);
                pairParams.leftMargin = views().scale(10);
                buttons.addView(pairButton, pairParams);
                LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
                buttonsParams.topMargin = views().scale(18);
                page.addView(buttons, buttonsParams);
                break;
            }
            case TYPE: {
                TextView titleView = ViewFactory.createTextWithDefaults(views(), "Type the code", 28, 2130771971, 700, false, 16);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
                titleParams.topMargin = views().scale(22);
                page.addView(titleView, titleParams);
                TextView bodyView = ViewFactory.createTextWithDefaults(views(), "On the computer, run herdr-bridge enroll. It prints the address and a one-time code.", 16, 2130771973, 0, false, 24);
                bodyView.setLineSpacing(0f, 1.1f);
                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
                bodyParams.topMargin = views().scale(8);
                page.addView(bodyView, bodyParams);
                // The inputs are kept across rebuilds, so detach them from the previous layout first.
                EditText addressInput = (EditText) addressField.getValue();
                ViewParent addressParent = addressInput.getParent();
                ViewGroup oldAddressParent = addressParent instanceof ViewGroup ? (ViewGroup) addressParent : null;
                // ViewGroup.addView throws IllegalStateException for a child that still has a
                // parent, so every rebuild of this step has to remove the shared inputs from the
                // old page first.
                if (oldAddressParent != null) {
                    oldAddressParent.removeView(addressInput);
                }
                EditText codeInput = (EditText) codeField.getValue();
                ViewParent codeParent = codeInput.getParent();
                ViewGroup oldCodeParent = codeParent instanceof ViewGroup ? (ViewGroup) codeParent : null;
                if (oldCodeParent != null) {
                    oldCodeParent.removeView(codeInput);
                }
                LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(-1, -2);
                addressParams.topMargin = views().scale(18);
                page.addView(addressInput, addressParams);
                LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, -2);
                codeParams.topMargin = views().scale(10);
                page.addView(codeInput, codeParams);
                page.addView(spacer());
                LinearLayout buttons = new LinearLayout(this);
                buttons.addView(views().createButton(2130771996, 2130771971, 64, new SetupAction(this, 1), "Back"), new LinearLayout.LayoutParams(views().scale(130), -2));
                // The Pair action receives both input views themselves, so it reads whatever text
                // they hold when tapped.
                TextView pairButton = ViewFactory.createButtonWithDefaults(views(), pairing ? "Pairing…" : "Pair", 0, 0, 64, new ThreeArgAction(this, addressInput, codeInput, 6), 6);
                LinearLayout.LayoutParams pairParams = new LinearLayout.LayoutParams(0, -2, 1f);
                pairParams.leftMargin = views().scale(10);
                buttons.addView(pairButton, pairParams);
                LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
                buttonsParams.topMargin = views().scale(18);
                page.addView(buttons, buttonsParams);
                break;
            }
            case PRACTICE: {
                // The hint frame below gets an end margin of minus 28 units. That cancels the
                // page's 28-unit end padding, so the frame reaches the page's end edge. Turning
                // off clip-to-padding lets it draw there.
                page.setClipToPadding(false);
                TextView stepView = views().createText("LAST STEP · TRY IT", 14, 2130771968, 700, true);
                LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(-2, -2);
                stepParams.topMargin = views().scale(22);
                page.addView(stepView, stepParams);
                String heard = heardText;
                TextView heardView = ViewFactory.createTextWithDefaults(views(), heard == null ? "Hold the side button and say hi." : "I heard \u201c" + heard + "\u201d.", 44, 2130771971, 700, false, 16);
                heardView.setLetterSpacing(-0.02f);
                heardView.setLineSpacing(0f, 1f);
                LinearLayout.LayoutParams heardParams = new LinearLayout.LayoutParams(-1, -2);
                heardParams.topMargin = views().scale(8);
                page.addView(heardView, heardParams);
                FrameLayout buttonHint = new FrameLayout(this);
                // Two concentric circles of 160 and 100 units and a 16×60 bar, all aligned to the
                // frame's end edge and vertically centred. The label's 80-unit end margin keeps it
                // to the left of the circles.
                addCircle(buttonHint, this, 160, getColor(2130771969));
                addCircle(buttonHint, this, 100, 1442795282);
                View bar = new View(buttonHint.getContext());
                bar.setBackground(views().roundedBackground(2130771968, 8));
                buttonHint.addView(bar, new FrameLayout.LayoutParams(views().scale(16), views().scale(60), 8388629));
                TextView holdView = views().createText("HOLD HERE  →", 14, 2130771971, 700, true);
                FrameLayout.LayoutParams holdParams = new FrameLayout.LayoutParams(-2, -2, 8388629);
                holdParams.setMarginEnd(views().scale(80));
                buttonHint.addView(holdView, holdParams);
                LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, views().scale(160));
                hintParams.topMargin = views().scale(40);
                hintParams.setMarginEnd(-views().scale(28));
                page.addView(buttonHint, hintParams);
                page.addView(spacer());
                // Each control becomes one row: the key in a fixed 102-unit accent column, then
                // its meaning.
                List<Pair<String, String>> controls = CollectionsKt.listOf(new Pair<>("HOLD", "TALK TO AN AGENT"), new Pair<>("WHEEL", "MOVE THROUGH THE HERD"), new Pair<>("TOUCH", "APPROVE · ONLY TOUCH"));
                for (Pair<String, String> control : controls) {
                    String key = control.getFirst();
                    String label = control.getSecond();
                    LinearLayout row = new LinearLayout(this);
                    row.addView(views().createText(key, 14, 2130771968, 700, true), new LinearLayout.LayoutParams(views().scale(102), -2));
                    row.addView(views().createText(label, 14, 2130771973, 500, true));
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                    rowParams.topMargin = views().scale(12);
                    page.addView(row, rowParams);
                }
                // Before anything is heard the user can only skip. Once text arrives, the rebuild
                // swaps in the pasture button.
                if (heard == null) {
                    TextView skipView = views().createText("SKIP FOR NOW", 14, 2130771973, 600, true);
                    skipView.setMinHeight(views().scale(48));
                    skipView.setGravity(16);
                    skipView.setClickable(true);
                    skipView.setOnClickListener(new SetupClick(this, 1));
                    LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(-2, -2);
                    skipParams.topMargin = views().scale(10);
                    page.addView(skipView, skipParams);
                } else {
                    TextView pastureButton = ViewFactory.createButtonWithDefaults(views(), "Go to the pasture", 0, 0, 0, new SetupAction(this, 4), 14);
                    LinearLayout.LayoutParams pastureParams = new LinearLayout.LayoutParams(-1, -2);
                    pastureParams.topMargin = views().scale(18);
                    page.addView(pastureButton, pastureParams);
                }
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the page to at least the screen height, which the spacers' weight
        // needs in order to push content to the bottom on short pages.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(page);
        // Hands the new scroll view to the superclass's wheel scrolling before it becomes the
        // content.
        setWheelScrollTarget(scrollView);
        setContentView(scrollView);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results of the scan request are handled here; others are left to the superclass.
        if (requestCode != SetupAction.SCAN_REQUEST) {
            return;
        }
        // Result code 1 asks for typing the code instead of scanning it.
        if (resultCode == 1) {
            // setStep rebuilds immediately, so the TYPE screen appears without waiting for
            // onResume.
            setStep(SetupStep.TYPE);
            return;
        }
        // A missing intent, a missing extra or a link PairingLinks.parse rejects leaves both
        // bridge and step unchanged.
        if (intent != null) {
            String link = intent.getStringExtra("herdr.pair.link");
            if (link != null) {
                PairingLink parsed = PairingLinks.parse(link);
                if (parsed != null) {
                    // bridge must be set before the step changes, because the CONFIRM build reads
                    // it and falls back to NETWORK when it is null.
                    bridge = parsed;
                    setStep(SetupStep.CONFIRM);
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String stepName = getIntent().getStringExtra("herdr.setup.step");
        SetupStep setupStep;
        if (stepName != null) {
            // valueOf matches enum constant names exactly, so an unknown or differently cased name
            // throws and falls back to WELCOME.
            try {
                setupStep = SetupStep.valueOf(stepName);
            } catch (Throwable e) {
                setupStep = null;
            }
            if (setupStep == null) {
                setupStep = SetupStep.WELCOME;
            }
        } else {
            setupStep = SetupStep.WELCOME;
        }
        // The step is assigned directly without redrawing; the first build comes from onResume,
        // which the lifecycle runs after onCreate.
        step = setupStep;
        // Records setup_seen as true in the private "herdr" preferences on every creation. apply()
        // writes in the background without blocking startup.
        getSharedPreferences("herdr", MODE_PRIVATE).edit().putBoolean("setup_seen", true).apply();
    }
}
