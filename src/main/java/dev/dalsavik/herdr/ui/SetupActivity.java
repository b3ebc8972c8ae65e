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

import app.drawer.VoiceActivity;
import app.drawer.ConversationState;
import app.drawer.SetupClick;
import app.drawer.SetupLambda;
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

public final class SetupActivity extends VoiceActivity {
    public static final int DEFAULT_STEP;
    public boolean pairing;
    public final Lazy stylesLazy;
    public SetupStep step;
    public PairingLink bridge;
    public String heardText;
    public final Lazy addressField;
    public final Lazy codeField;
    public String lastRenderKey;
    public final String hint;

    public SetupActivity() {
        super();
        // Lazy so the style factory and input fields are only built once the activity can reach
        // its resources, not in the constructor.
        stylesLazy = LazyKt.lazy(new SetupLambda(this, 0));
        step = SetupStep.WELCOME;
        lastRenderKey = "";
        // The same EditText instances live for the whole activity, which is why the TYPE step
        // detaches them before reuse.
        addressField = LazyKt.lazy(new SetupLambda(this, 2));
        codeField = LazyKt.lazy(new SetupLambda(this, 3));
        hint = "Say hi.";
    }

    public final void openHerd() {
        // finish removes setup from the back stack, so Back from the herd screen does not return
        // here.
        startActivity(new Intent(this, HerdActivity.class).addFlags(67108864));
        finish();
    }

    public final ViewFactory views() {
        return (ViewFactory) stylesLazy.getValue();
    }

    public final void setStep(SetupStep newStep) {
        step = newStep;
        // Every step change rebuilds at once, because the step is part of the render key in
        // onVoiceReady.
        onVoiceReady();
    }

    public final View spacer() {
        View view = new View(this);
        // Zero height with weight 1 soaks up the leftover vertical space, pushing later views to
        // the bottom.
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        return view;
    }

    /**
     * The label takes one third of the row width and the value two thirds, aligned to the end.
     */
    public static final void addRow(LinearLayout linearLayout, SetupActivity setupActivity, String label, String value) {
        LinearLayout row = new LinearLayout(setupActivity);
        row.setGravity(16);
        row.setMinimumHeight(setupActivity.views().scale(40));
        row.addView(setupActivity.views().createText(label, 14, 2130771973, 500, true), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView valueView = ViewFactory.createTextWithDefaults(setupActivity.views(), value, 14, 2130771971, 0, true, 8);
        valueView.setLetterSpacing(0f);
        valueView.setGravity(8388613);
        row.addView(valueView, new LinearLayout.LayoutParams(0, -2, 2f));
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        linearLayoutParams.topMargin = setupActivity.views().scale(4);
        linearLayout.addView(row, linearLayoutParams);
    }

    // Adds a round dot of the given size, centred on the frame's end edge.
    public static final void addCircle(FrameLayout frame, SetupActivity setupActivity, int size, int color) {
        View circle = new View(frame.getContext());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(1);
        drawable.setColor(color);
        circle.setBackground(drawable);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(setupActivity.views().scale(size),
                setupActivity.views().scale(size), 8388629);
        // The negative margin pulls the dot past the end edge by half its size less 8; for size
        // 160 the margin is scale(8) - scale(80), so roughly half the dot is off the frame.
        int offset = -setupActivity.views().scale(size / 2);
        frameLayoutParams.setMarginEnd(setupActivity.views().scale(8) + offset);
        frame.addView(circle, frameLayoutParams);
    }

    @Override
    public final boolean isSwipeEnabled() {
        return false;
    }

    /**
     * A null number marks the step as done and shows a check mark in place of the digit; a null
     * actionLabel leaves out the trailing action text.
     */
    public final LinearLayout statusRow(Integer number, String title, String detail, String actionLabel, boolean enabled, Function0 onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(16);
        row.setBackground(views().roundedBackground(2130771977, 24));
        ViewFactory views = views();
        int vertical = 16;
        int horizontal = 18;
        row.setPadding(views.scale(horizontal), views().scale(vertical), views().scale(horizontal), views().scale(vertical));
        // Disabled rows are drawn faded at 45% opacity.
        if (!enabled) {
            row.setAlpha(0.45f);
        }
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
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, -2, 1f);
        linearLayoutParams.leftMargin = views().scale(14);
        row.addView(texts, linearLayoutParams);
        if (actionLabel != null) {
            TextView actionView = views().createText(actionLabel, 14, 2130771973, 700, true);
            LinearLayout.LayoutParams linearLayoutParams2 = new LinearLayout.LayoutParams(-2, -2);
            linearLayoutParams2.leftMargin = views().scale(8);
            row.addView(actionView, linearLayoutParams2);
        }
        row.setClickable(enabled);
        row.setOnClickListener(new ButtonClickAction(onClick, 7));
        LinearLayout.LayoutParams linearLayoutParams3 = new LinearLayout.LayoutParams(-1, -2);
        linearLayoutParams3.topMargin = views().scale(horizontal);
        row.setLayoutParams(linearLayoutParams3);
        return row;
    }

    @Override
    public final String getHint() {
        return hint;
    }

    @Override
    public final void openDelegate(String text) {
        // Speech outside the practice step is ignored and leaves heardText unchanged.
        if (step != SetupStep.PRACTICE) {
            return;
        }
        // Only trailing marks are dropped, so "Hi!" becomes "Hi" and "hi..." becomes "hi"; a
        // changed heardText changes the render key, so the next call redraws.
        heardText = StringsKt.trimEnd(text, '.', '!', '?');
        onVoiceReady();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Clearing the key forces a full rebuild on every resume, which is how Wi-Fi and Tailscale
        // changes made in other apps get picked up.
        lastRenderKey = "";
        onVoiceReady();
    }

    @Override
    public final void onVoiceReady() {
        // Skip rebuilding when nothing that the screen shows has changed.
        String str = "" + step + pairing + heardText + getSessionState().isReady() + bridge;
        if (Intrinsics.areEqual(str, lastRenderKey)) {
            return;
        }
        lastRenderKey = str;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(views().scale(28), views().scale(28), views().scale(28), views().scale(22));
        LinearLayout progress = new LinearLayout(this);
        for (int i = 1; i <= 4; i++) {
            View segment = new View(progress.getContext());
            // Segments 1 to 4 are lit up to the step's level; at level 2 the first two use the
            // accent colour and the rest the muted one.
            segment.setBackground(views().roundedBackground(i <= step.getLevel() ? 2130771968 : 2130771996, 2));
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, views().scale(4), 1f);
            if (i > 1) {
                linearLayoutParams.leftMargin = views().scale(8);
            }
            progress.addView(segment, linearLayoutParams);
        }
        linearLayout.addView(progress);
        switch (step) {
            case WELCOME: {
                ImageView logo = new ImageView(this);
                logo.setImageResource(2130837563);
                logo.setImportantForAccessibility(2);
                LinearLayout.LayoutParams linearLayoutParams2 = new LinearLayout.LayoutParams(views().scale(116), views().scale(116));
                linearLayoutParams2.topMargin = views().scale(104);
                linearLayoutParams2.leftMargin = views().scale(4);
                linearLayout.addView(logo, linearLayoutParams2);
                SpannableStringBuilder titleText = new SpannableStringBuilder("Your herd,\nin your pocket.");
                // Index 11 is just past "Your herd,\n" (ten characters plus the newline), so only
                // "in your pocket." takes the accent colour.
                titleText.setSpan(new ForegroundColorSpan(getColor(2130771968)), 11, titleText.length(), 33);
                TextView titleView = ViewFactory.createTextWithDefaults(views(), titleText, 44, 2130771971, 700, false, 16);
                titleView.setLineSpacing(0f, 1f);
                titleView.setLetterSpacing(-0.02f);
                LinearLayout.LayoutParams linearLayoutParams3 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams3.topMargin = views().scale(30);
                linearLayout.addView(titleView, linearLayoutParams3);
                TextView subtitleView = ViewFactory.createTextWithDefaults(views(), "Watch, answer and steer the coding agents running on your computers.", 18, 2130771973, 0, false, 24);
                subtitleView.setLineSpacing(0f, 1.1f);
                LinearLayout.LayoutParams linearLayoutParams4 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams4.topMargin = views().scale(14);
                linearLayout.addView(subtitleView, linearLayoutParams4);
                linearLayout.addView(spacer());
                LinearLayout linearLayout3 = new LinearLayout(this);
                linearLayout3.setGravity(16);
                linearLayout3.setBackground(views().roundedBackground(2130771971, 33));
                linearLayout3.setPadding(views().scale(28), views().scale(8), views().scale(8), views().scale(8));
                linearLayout3.addView(ViewFactory.createTextWithDefaults(views(), "Get started", 18, 2130771992, 700, false, 16), new LinearLayout.LayoutParams(0, -2, 1f));
                ImageView arrow = new ImageView(this);
                Drawable arrowDrawable = getDrawable(2130837517);
                // Fails fast if the drawable resource cannot be loaded.
                Intrinsics.checkNotNull(arrowDrawable);
                // mutate gives this view its own copy, so the tint does not spread to other users
                // of the same drawable.
                Drawable mutate = arrowDrawable.mutate();
                mutate.setTint(getColor(2130771968));
                arrow.setImageDrawable(mutate);
                arrow.setScaleType(ImageView.ScaleType.CENTER);
                GradientDrawable arrowBackground = new GradientDrawable();
                arrowBackground.setShape(1);
                arrowBackground.setColor(getColor(2130771992));
                arrow.setBackground(arrowBackground);
                linearLayout3.addView(arrow, new LinearLayout.LayoutParams(views().scale(48), views().scale(48)));
                linearLayout3.setClickable(true);
                linearLayout3.setContentDescription("Get started");
                linearLayout3.setOnClickListener(new SetupClick(this, 0));
                linearLayout.addView(linearLayout3, new LinearLayout.LayoutParams(-1, views().scale(64)));
                String versionName;
                try {
                    // A missing or failed lookup gives an empty version, so the label then reads
                    // "HERDR OS · " with nothing after it.
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Throwable e) {
                    versionName = null;
                }
                if (versionName == null) {
                    versionName = "";
                }
                // Locale.ROOT keeps the upper-casing the same in every device language.
                TextView versionView = views().createText("HERDR OS · ".concat(versionName).toUpperCase(Locale.ROOT), 13, 2130771973, 600, true);
                versionView.setGravity(17);
                LinearLayout.LayoutParams linearLayoutParams5 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams5.topMargin = views().scale(14);
                linearLayout.addView(versionView, linearLayoutParams5);
                break;
            }
            case NETWORK: {
                TextView titleView = ViewFactory.createTextWithDefaults(views(), "Get on your network", 28, 2130771971, 700, false, 16);
                LinearLayout.LayoutParams linearLayoutParams6 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams6.topMargin = views().scale(22);
                linearLayout.addView(titleView, linearLayoutParams6);
                boolean paired = getSessionState().isPaired();
                String ssid;
                try {
                    WifiInfo connectionInfo = getSystemService(WifiManager.class).getConnectionInfo();
                    if (connectionInfo != null) {
                        String rawSsid = connectionInfo.getSSID();
                        // The platform reports the SSID in double quotes, which are stripped here.
                        ssid = rawSsid != null ? StringsKt.trim(rawSsid, '"') : null;
                    } else {
                        ssid = null;
                    }
                } catch (Throwable e) {
                    ssid = null;
                }
                // Blank names and names starting with "<", such as the platform's unknown-SSID
                // placeholder, are treated as no SSID.
                if (ssid == null || StringsKt.isBlank(ssid) || StringsKt.startsWith(ssid, "<", false)) {
                    ssid = null;
                }
                Integer wifiBadge = paired ? null : Integer.valueOf(1);
                // The Wi-Fi row follows the pairing state: unpaired always reads "Not connected"
                // with badge 1, paired shows the SSID or "Connected".
                if (paired) {
                    if (ssid == null) {
                        ssid = "Connected";
                    }
                } else {
                    ssid = "Not connected";
                }
                linearLayout.addView(statusRow(wifiBadge, "Wi-Fi", ssid, paired ? "CHANGE" : null, true, new SetupLambda(this, 5)));
                // The Tailscale app is detected only by having a launch intent; without one the
                // row is MISSING and disabled.
                Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage("com.tailscale.ipn");
                ConversationState sessionState;
                if (launchIntentForPackage != null) {
                    ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    sessionState = ConversationState.INSTALLED;
                    // Any network with the VPN transport counts as connected, whichever app owns
                    // it; INSTALLED stays if none is found.
                    for (Network network : allNetworks) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        // Transport 4 is a VPN, which is how Tailscale shows up while it runs.
                        if (networkCapabilities != null && networkCapabilities.hasTransport(4)) {
                            sessionState = ConversationState.CONNECTED;
                            break;
                        }
                    }
                } else {
                    sessionState = ConversationState.MISSING;
                }
                // The badge turns into a check mark only once a VPN is seen; the OPEN action
                // appears only for INSTALLED.
                Integer tailscaleBadge = sessionState == ConversationState.CONNECTED ? null : Integer.valueOf(2);
                String str2;
                switch (sessionState) {
                    case MISSING:
                        str2 = "Not installed · the same Wi-Fi works too";
                        break;
                    case INSTALLED:
                        str2 = "Open it and sign in to reach your computers anywhere";
                        break;
                    case CONNECTED:
                        str2 = "Connected · reaches your computers anywhere";
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                linearLayout.addView(statusRow(tailscaleBadge, "Tailscale", str2, sessionState == ConversationState.INSTALLED ? "OPEN" : null, sessionState != ConversationState.MISSING, new SetupLambda(this, 6)));
                linearLayout.addView(statusRow(Integer.valueOf(3), "Pair a computer", "Scan the code from herdr-bridge", "SCAN", true, new SetupLambda(this, 7)));
                linearLayout.addView(spacer());
                TextView skipView = views().createText("SKIP FOR NOW", 14, 2130771973, 600, true);
                skipView.setGravity(17);
                skipView.setMinHeight(views().scale(56));
                skipView.setClickable(true);
                skipView.setOnClickListener(new SetupClick(this, 2));
                linearLayout.addView(skipView, new LinearLayout.LayoutParams(-1, -2));
                break;
            }
            case CONFIRM: {
                PairingLink link = bridge;
                if (link == null) {
                    // setStep rebuilds the screen for NETWORK, so return here rather than break;
                    // falling through would replace that screen with this half-built layout.
                    setStep(SetupStep.NETWORK);
                    return;
                }
                URI uri;
                try {
                    uri = new URI(link.getUrl());
                } catch (Throwable e) {
                    uri = null;
                }
                String host = uri != null ? uri.getHost() : null;
                if (host == null) {
                    host = "";
                }
                boolean tailnet = StringsKt.startsWith(host, "100.", false) || host.endsWith(".ts.net");
                // A bare IP address makes a poor name, so only a host name is shown.
                String hostName = host;
                // An empty host means the URL did not parse or had no host, and the generic title
                // is used.
                if (hostName.length() == 0 || Character.isDigit(hostName.charAt(0))) {
                    hostName = null;
                }
                // Only the first label is kept, so "studio.example.ts.net" becomes "studio"; a
                // host without dots is used whole.
                String str4 = hostName != null ? StringsKt.substringBefore(hostName, '.', hostName) : null;
                LinearLayout hero = new LinearLayout(this);
                hero.setGravity(17);
                ImageView logo = new ImageView(hero.getContext());
                logo.setImageResource(2130837563);
                hero.addView(logo, new LinearLayout.LayoutParams(views().scale(72), views().scale(72)));
                for (int color : new int[]{2130771968, 2130771968, 2130771975, 2130771996}) {
                    View dot = new View(hero.getContext());
                    GradientDrawable dotBackground = new GradientDrawable();
                    dotBackground.setShape(1);
                    dotBackground.setColor(getColor(color));
                    dot.setBackground(dotBackground);
                    LinearLayout.LayoutParams linearLayoutParams13 = new LinearLayout.LayoutParams(views().scale(6), views().scale(6));
                    linearLayoutParams13.leftMargin = views().scale(6);
                    hero.addView(dot, linearLayoutParams13);
                }
                ImageView computer = new ImageView(hero.getContext());
                Drawable computerDrawable = getDrawable(2130837536);
                Intrinsics.checkNotNull(computerDrawable);
                // mutate keeps the tint local to this copy of the drawable.
                Drawable mutate2 = computerDrawable.mutate();
                mutate2.setTint(getColor(2130771971));
                computer.setImageDrawable(mutate2);
                computer.setScaleType(ImageView.ScaleType.CENTER);
                computer.setBackground(views().roundedBackground(2130771996, 22));
                LinearLayout.LayoutParams linearLayoutParams14 = new LinearLayout.LayoutParams(views().scale(72), views().scale(72));
                linearLayoutParams14.leftMargin = views().scale(16);
                hero.addView(computer, linearLayoutParams14);
                LinearLayout.LayoutParams linearLayoutParams15 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams15.topMargin = views().scale(8);
                linearLayout.addView(hero, linearLayoutParams15);
                TextView foundView = views().createText("FOUND A BRIDGE", 14, 2130771968, 700, true);
                LinearLayout.LayoutParams linearLayoutParams16 = new LinearLayout.LayoutParams(-2, -2);
                linearLayoutParams16.topMargin = views().scale(22);
                linearLayout.addView(foundView, linearLayoutParams16);
                TextView titleView = ViewFactory.createTextWithDefaults(views(), str4 != null ? "Pair with " + str4 + "?" : "Pair with this bridge?", 28, 2130771971, 700, false, 16);
                LinearLayout.LayoutParams linearLayoutParams17 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams17.topMargin = views().scale(6);
                linearLayout.addView(titleView, linearLayoutParams17);
                String authority = uri != null ? uri.getAuthority() : null;
                // URLs that do not parse still show something: the raw link text stands in for
                // host and port.
                if (authority == null) {
                    authority = link.getUrl();
                }
                addRow(linearLayout, this, "ADDRESS", authority + " · " + (tailnet ? "tailnet" : "local"));
                // The scopes row appears only when the link lists at least one scope; they are
                // joined with " · " and never truncated.
                if (!link.getScopes().isEmpty()) {
                    addRow(linearLayout, this, "THIS R1 MAY", CollectionsKt.joinToString(link.getScopes(), " · ", "", "", -1, "...", null));
                }
                linearLayout.addView(spacer());
                String expiresAt = link.getExpiresAt();
                Long minutes = null;
                if (expiresAt != null) {
                    try {
                        // toMinutes truncates, so 4 min 59 s left reads as "expires in 4 min"; a
                        // value that is not ISO-8601 drops the time from the notice.
                        minutes = Duration.between(Instant.now(), Instant.parse(expiresAt)).toMinutes();
                    } catch (Throwable e) {
                        minutes = null;
                    }
                }
                // Any result below one minute, including zero, gets the "about a minute" wording.
                String expiry = minutes == null ? "The code works once."
                        : minutes.longValue() < 1L ? "The code works once and has about a minute left."
                        : "The code works once and expires in " + minutes + " min.";
                TextView noticeView = ViewFactory.createTextWithDefaults(views(), "Only pair a bridge you run. " + expiry + " The token stays sealed on this R1.", 16, 2130771973, 0, false, 24);
                noticeView.setBackground(views().roundedBackground(2130771977, 20));
                noticeView.setPadding(views().scale(20), views().scale(16), views().scale(20), views().scale(16));
                noticeView.setLineSpacing(0f, 1.1f);
                LinearLayout.LayoutParams linearLayoutParams18 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams18.topMargin = views().scale(16);
                linearLayout.addView(noticeView, linearLayoutParams18);
                LinearLayout buttons = new LinearLayout(this);
                buttons.addView(views().createButton(2130771996, 2130771971, 64, new SetupLambda(this, 8), "Cancel"), new LinearLayout.LayoutParams(views().scale(130), -2));
                // The label switches to "Pairing…" while pairing is set; pairing is in the render
                // key, so toggling it redraws the button.
                TextView pairButton = ViewFactory.createButtonWithDefaults(views(), pairing ? "Pairing…" : "Pair", 0, 0, 64, new DispatchAction(15, this, link), 6);
                LinearLayout.LayoutParams linearLayoutParams19 = new LinearLayout.LayoutParams(0, -2, 1f);
                linearLayoutParams19.leftMargin = views().scale(10);
                buttons.addView(pairButton, linearLayoutParams19);
                LinearLayout.LayoutParams linearLayoutParams20 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams20.topMargin = views().scale(18);
                linearLayout.addView(buttons, linearLayoutParams20);
                break;
            }
            case TYPE: {
                TextView titleView = ViewFactory.createTextWithDefaults(views(), "Type the code", 28, 2130771971, 700, false, 16);
                LinearLayout.LayoutParams linearLayoutParams21 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams21.topMargin = views().scale(22);
                linearLayout.addView(titleView, linearLayoutParams21);
                TextView bodyView = ViewFactory.createTextWithDefaults(views(), "On the computer, run herdr-bridge enroll. It prints the address and a one-time code.", 16, 2130771973, 0, false, 24);
                bodyView.setLineSpacing(0f, 1.1f);
                LinearLayout.LayoutParams linearLayoutParams22 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams22.topMargin = views().scale(8);
                linearLayout.addView(bodyView, linearLayoutParams22);
                // The inputs are kept across rebuilds, so detach them from the previous layout first.
                EditText addressInput = (EditText) addressField.getValue();
                ViewParent addressParent = addressInput.getParent();
                ViewGroup oldAddressParent = addressParent instanceof ViewGroup ? (ViewGroup) addressParent : null;
                if (oldAddressParent != null) {
                    oldAddressParent.removeView(addressInput);
                }
                EditText codeInput = (EditText) codeField.getValue();
                ViewParent codeParent = codeInput.getParent();
                ViewGroup oldCodeParent = codeParent instanceof ViewGroup ? (ViewGroup) codeParent : null;
                if (oldCodeParent != null) {
                    oldCodeParent.removeView(codeInput);
                }
                LinearLayout.LayoutParams linearLayoutParams23 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams23.topMargin = views().scale(18);
                linearLayout.addView(addressInput, linearLayoutParams23);
                LinearLayout.LayoutParams linearLayoutParams24 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams24.topMargin = views().scale(10);
                linearLayout.addView(codeInput, linearLayoutParams24);
                linearLayout.addView(spacer());
                LinearLayout linearLayout4 = new LinearLayout(this);
                linearLayout4.addView(views().createButton(2130771996, 2130771971, 64, new SetupLambda(this, 1), "Back"), new LinearLayout.LayoutParams(views().scale(130), -2));
                // The pair action receives both input views, so it reads their text at click time
                // rather than at build time.
                TextView pairButton = ViewFactory.createButtonWithDefaults(views(), pairing ? "Pairing…" : "Pair", 0, 0, 64, new ThreeArgAction(this, addressInput, codeInput, 6), 6);
                LinearLayout.LayoutParams linearLayoutParams25 = new LinearLayout.LayoutParams(0, -2, 1f);
                linearLayoutParams25.leftMargin = views().scale(10);
                linearLayout4.addView(pairButton, linearLayoutParams25);
                LinearLayout.LayoutParams linearLayoutParams26 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams26.topMargin = views().scale(18);
                linearLayout.addView(linearLayout4, linearLayoutParams26);
                break;
            }
            case PRACTICE: {
                // With clipping off and the hint's end margin of minus 28, which matches the 28
                // end padding above, the circles can draw into the padding up to the screen edge.
                linearLayout.setClipToPadding(false);
                TextView stepView = views().createText("LAST STEP · TRY IT", 14, 2130771968, 700, true);
                LinearLayout.LayoutParams linearLayoutParams7 = new LinearLayout.LayoutParams(-2, -2);
                linearLayoutParams7.topMargin = views().scale(22);
                linearLayout.addView(stepView, linearLayoutParams7);
                String str3 = heardText;
                TextView heardView = ViewFactory.createTextWithDefaults(views(), str3 == null ? "Hold the side button and say hi." : "I heard \u201c" + str3 + "\u201d.", 44, 2130771971, 700, false, 16);
                heardView.setLetterSpacing(-0.02f);
                heardView.setLineSpacing(0f, 1f);
                LinearLayout.LayoutParams linearLayoutParams8 = new LinearLayout.LayoutParams(-1, -2);
                linearLayoutParams8.topMargin = views().scale(8);
                linearLayout.addView(heardView, linearLayoutParams8);
                FrameLayout buttonHint = new FrameLayout(this);
                addCircle(buttonHint, this, 160, getColor(2130771969));
                addCircle(buttonHint, this, 100, 1442795282);
                View bar = new View(buttonHint.getContext());
                bar.setBackground(views().roundedBackground(2130771968, 8));
                buttonHint.addView(bar, new FrameLayout.LayoutParams(views().scale(16), views().scale(60), 8388629));
                TextView holdView = views().createText("HOLD HERE  →", 14, 2130771971, 700, true);
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(-2, -2, 8388629);
                frameLayoutParams.setMarginEnd(views().scale(80));
                buttonHint.addView(holdView, frameLayoutParams);
                LinearLayout.LayoutParams linearLayoutParams9 = new LinearLayout.LayoutParams(-1, views().scale(160));
                linearLayoutParams9.topMargin = views().scale(40);
                linearLayoutParams9.setMarginEnd(-views().scale(28));
                linearLayout.addView(buttonHint, linearLayoutParams9);
                linearLayout.addView(spacer());
                List<Pair<String, String>> controls = CollectionsKt.listOf(new Pair<>("HOLD", "TALK TO AN AGENT"), new Pair<>("WHEEL", "MOVE THROUGH THE HERD"), new Pair<>("TOUCH", "APPROVE · ONLY TOUCH"));
                for (Pair<String, String> control : controls) {
                    String key = control.getFirst();
                    String label = control.getSecond();
                    LinearLayout row = new LinearLayout(this);
                    row.addView(views().createText(key, 14, 2130771968, 700, true), new LinearLayout.LayoutParams(views().scale(102), -2));
                    row.addView(views().createText(label, 14, 2130771973, 500, true));
                    LinearLayout.LayoutParams linearLayoutParams10 = new LinearLayout.LayoutParams(-1, -2);
                    linearLayoutParams10.topMargin = views().scale(12);
                    linearLayout.addView(row, linearLayoutParams10);
                }
                // Skip is offered only until something is heard; after that the row is replaced by
                // the button that leaves setup.
                if (str3 == null) {
                    TextView skipView = views().createText("SKIP FOR NOW", 14, 2130771973, 600, true);
                    skipView.setMinHeight(views().scale(48));
                    skipView.setGravity(16);
                    skipView.setClickable(true);
                    skipView.setOnClickListener(new SetupClick(this, 1));
                    LinearLayout.LayoutParams linearLayoutParams11 = new LinearLayout.LayoutParams(-2, -2);
                    linearLayoutParams11.topMargin = views().scale(10);
                    linearLayout.addView(skipView, linearLayoutParams11);
                } else {
                    TextView pastureButton = ViewFactory.createButtonWithDefaults(views(), "Go to the pasture", 0, 0, 0, new SetupLambda(this, 4), 14);
                    LinearLayout.LayoutParams linearLayoutParams12 = new LinearLayout.LayoutParams(-1, -2);
                    linearLayoutParams12.topMargin = views().scale(18);
                    linearLayout.addView(pastureButton, linearLayoutParams12);
                }
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
        // fillViewport lets the weighted spacers push the bottom controls down on tall screens
        // while still scrolling on short ones.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(linearLayout);
        // Each rebuild creates a new ScrollView, so it is registered again for wheel scrolling.
        setWheelScrollTarget(scrollView);
        setContentView(scrollView);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results for request 7303 are handled here; others are left to the superclass.
        if (requestCode != 7303) {
            return;
        }
        // Result code 1 asks for typing the code instead of scanning it.
        if (resultCode == 1) {
            setStep(SetupStep.TYPE);
            return;
        }
        // A missing or unparseable link leaves the step unchanged, so the user stays on the
        // network screen.
        if (intent != null) {
            String stringExtra = intent.getStringExtra("herdr.pair.link");
            if (stringExtra != null) {
                PairingLink parse = PairingLinks.parse(stringExtra);
                if (parse != null) {
                    bridge = parse;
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
            try {
                // valueOf throws for an unknown name, so a bad extra falls back to WELCOME instead
                // of crashing.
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
        // The step is set directly, without setStep, so nothing is drawn until onResume builds the
        // screen.
        step = setupStep;
        // The flag is written on every creation, before any step is finished; apply writes it
        // asynchronously.
        getSharedPreferences("herdr", 0).edit().putBoolean("setup_seen", true).apply();
    }

    static {
        DEFAULT_STEP = 0;
    }
}
