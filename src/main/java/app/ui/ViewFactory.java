/*
 * Builds the app's Android views and drawables in code with one shared look. Each builder takes
 * colours from resource ids and sizes in dp, and creates its views from the context field.
 * FontCache supplies the typefaces, getTextScale scales text sizes, and dp converts lengths to
 * pixels. Most builders reuse createRoundedBackground, createRipple and getTintedDrawable, and the
 * static methods that take a mask swap chosen arguments for defaults before they delegate.
 * createPage returns a PageLayout whose body the caller fills. The methods at the end are short
 * aliases that forward to the builders above.
 */
package app.ui;

import dev.dalsavik.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import dev.dalsavik.App;

import app.chat.ChatConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

/**
 * Holds no state but the context, so one instance can build any number of views. Text sizes are
 * read from the store each time a view is built, so views that already exist keep their size when
 * the config changes.
 */
public class ViewFactory {
    /**
     * Used to create every view, resolve colour and drawable resources, read the display density
     * in dp, and reach the application context in getTextScale.
     */
    public final Context context;

    public ViewFactory(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * color is a colour resource id, not an ARGB value, because it goes through getColor. size is
     * in sp before scaling, and weight picks the display typeface from FontCache. setAllCaps
     * changes only how the text is drawn, so getText still returns value as given.
     */
    public final TextView createCapsLabel(String value, int color, float size, int weight) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        Context context = this.context;
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setAllCaps(true);
        FontCache fontCache = FontCache.INSTANCE;
        Context textContext = textView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(textContext, "getContext(...)");
        textView.setTypeface(fontCache.getDisplayTypeface(textContext, weight));
        // Worked example: with a config textSize of 20 the scale is 20 / 17 ≈ 1.176, so a size of
        // 12 becomes about 14.1 sp.
        textView.setTextSize(getTextScale() * size);
        textView.setLetterSpacing(0.08f);
        textView.setTextColor(context.getColor(color));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }

    /**
     * Used by createListItem for the leading icon: an accent-tinted drawable drawn at its own size
     * (CENTER) on a chip-coloured square with 20 dp corners. It is hidden from accessibility
     * because the row's content description already names the item.
     */
    public static ImageView createIconView(ViewFactory viewFactory, int drawable) {
        ImageView imageView = new ImageView(viewFactory.context);
        imageView.setImageDrawable(viewFactory.getTintedDrawable(drawable, R.color.accent));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setBackground(createRoundedBackground(viewFactory, R.color.chip, 20));
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return imageView;
    }

    public static TextView createLabel(ViewFactory viewFactory, String value, int color, float size, int mask) {
        // Bit 2 of mask selects the default color and bit 4 the default size of 12. The weight is
        // always 700.
        return viewFactory.createCapsLabel(value, (mask & 2) != 0 ? R.color.text_secondary : color, (mask & 4) != 0 ? 12.0f : size, 700);
    }

    /**
     * Unlike createIconView this has no background and scales the drawable to fit the view's
     * bounds (FIT_CENTER), so the caller's layout params set its size, as in the 26 dp icon of
     * createSettingRow.
     */
    public final ImageView createTintedImage(int drawable, int color) {
        ImageView imageView = new ImageView(this.context);
        imageView.setImageDrawable(getTintedDrawable(drawable, color));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return imageView;
    }

    public static TextView createBodyText(ViewFactory viewFactory, String value, float size, int mask) {
        // Bit 2 of mask selects the default size of 17. The secondary color is never used here.
        return viewFactory.createPlainText(value, (mask & 2) != 0 ? 17.0f : size, false);
    }

    /**
     * hint doubles as the content description, so screen readers announce it even after text is
     * typed. value must be non-null. Text size is the scaled 17 sp body size.
     */
    public final EditText createTextField(int inputType, String hint, String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        Context context = this.context;
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setContentDescription(hint);
        editText.setInputType(inputType);
        editText.setText(value);
        editText.setTextSize(getTextScale() * 17.0f);
        editText.setTextColor(context.getColor(R.color.text));
        editText.setHintTextColor(context.getColor(R.color.text_secondary));
        editText.setHighlightColor(context.getColor(R.color.selection));
        // StateListDrawable uses the first state set that matches, so the focused entry must be
        // added before the empty set, which matches every state. Otherwise the 2 dp accent stroke
        // would never show.
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = createRoundedBackground(this, R.color.surface, 18);
        focused.setStroke(dp(2), context.getColor(R.color.accent));
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable unfocused = createRoundedBackground(this, R.color.surface, 18);
        unfocused.setStroke(dp(1), context.getColor(R.color.outline));
        states.addState(new int[0], unfocused);
        editText.setBackground(states);
        // A custom cursor 2 dp wide and 20 dp tall in the accent colour replaces the theme's
        // cursor.
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(context.getColor(R.color.accent));
        cursor.setSize(dp(2), dp(20));
        editText.setTextCursorDrawable(cursor);
        editText.setMinHeight(dp(56));
        editText.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Keeps autofill services from offering values for this field.
        editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return editText;
    }

    /**
     * Bit 2 of mask defaults the value to "" and bit 4 defaults the input type to TYPE_CLASS_TEXT.
     */
    public static EditText createEditText(ViewFactory viewFactory, String hint, String value, int inputType, int mask) {
        // The defaults are applied before createTextField checks value, so a null value is
        // accepted when bit 2 is set.
        if ((mask & 2) != 0) {
            value = "";
        }
        if ((mask & 4) != 0) {
            inputType = InputType.TYPE_CLASS_TEXT;
        }
        return viewFactory.createTextField(inputType, hint, value);
    }

    /**
     * Base text builder used by createStyledText, createCaption, createListItem and several
     * aliases. It sets no typeface, so text uses the theme default unless a caller sets one
     * afterwards.
     */
    public final TextView createPlainText(String value, float size, boolean secondary) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        Context context = this.context;
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(getTextScale() * size);
        // secondary selects the secondary text color. Captions and summaries pass true.
        textView.setTextColor(context.getColor(secondary ? R.color.text_secondary : R.color.text));
        // setLineSpacing takes extra space in pixels, so dp(2) converts 2 dp first, and a
        // multiplier of 1.0 leaves normal line height.
        textView.setLineSpacing(dp(2), 1.0f);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setIncludeFontPadding(true);
        return textView;
    }

    /**
     * Builds a caps label in the secondary colour at 12 sp scaled. A non-empty label also gets a
     * small accent dot drawn at its start.
     */
    public final TextView createSectionHeader(String label) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
        // Mask 14 sets bits 2, 4 and 8, so both the color and the size fall back to the defaults
        // in createLabel.
        TextView textView = createLabel(this, label, 0, 0.0f, 14);
        // An empty label gets no dot, so a blank header only adds spacing.
        boolean hasLabel = label.length() > 0;
        Context context = this.context;
        if (hasLabel) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(context.getColor(R.color.accent));
            gradientDrawable.setCornerRadius(dp(1));
            // setCompoundDrawablesRelative draws drawables at the bounds they already have, and a
            // GradientDrawable with no size has no intrinsic size. Without these bounds the 7 dp
            // dot would not appear.
            gradientDrawable.setBounds(0, 0, dp(7), dp(7));
            textView.setCompoundDrawablesRelative(gradientDrawable, null, null, null);
            textView.setCompoundDrawablePadding(dp(9));
        }
        // 20 dp above and 10 dp below separate the header from the content before and after it.
        textView.setPadding(dp(4), dp(20), 0, dp(10));
        return textView;
    }

    /**
     * Plain text at the given size plus the body typeface at weight, with slightly tighter letter
     * spacing (-0.01 em).
     */
    public final TextView createStyledText(String value, float size, int weight) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        TextView textView = createPlainText(value, size, false);
        FontCache fontCache = FontCache.INSTANCE;
        Context context = textView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        textView.setTypeface(fontCache.getTypeface(context, weight));
        textView.setLetterSpacing(-0.01f);
        return textView;
    }

    public static TextView createTitleText(ViewFactory viewFactory, String value, float size, int mask) {
        // Bit 2 of mask selects the default size of 22. The weight is always 700.
        return viewFactory.createStyledText(value, (mask & 2) != 0 ? 22.0f : size, 700);
    }

    /**
     * radiusDp should match the corner radius of drawable so the mask has the same shape as the
     * content. Every caller in this class passes the same number to both, for example 24 in
     * createImageButton.
     */
    public final RippleDrawable createRipple(Drawable drawable, int radiusDp, boolean onAccent) {
        Context context = this.context;
        // When onAccent is true, the fixed ripple color is used instead of the themed one.
        ColorStateList rippleColor = ColorStateList.valueOf(onAccent ? 939524096 : context.getColor(R.color.selection));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(android.graphics.Color.WHITE);
        // The mask has the same corner radius as the content, so the ripple is clipped to the
        // rounded shape. Only the mask's alpha matters, so opaque white is enough.
        gradientDrawable.setCornerRadius(dp(radiusDp));
        return new RippleDrawable(rippleColor, drawable, gradientDrawable);
    }

    public final LinearLayout createVerticalLayout() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    /**
     * Lays items out side by side at equal widths. Each gets width 0 and weight 1, with an 8 dp
     * start margin on every item after the first. An empty array gives an empty row.
     */
    public final LinearLayout createRow(View... items) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        // With baseline alignment off, children of different heights are centred by the gravity
        // above instead of being shifted to line up their text baselines.
        linearLayout.setBaselineAligned(false);
        int i = 0;
        for (View view : items) {
            // The params passed to addView replace any the view already has. For example, the
            // full-width params and 10 dp bottom margin set by createButton do not apply inside a
            // row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            if (i > 0) {
                layoutParams.setMarginStart(dp(8));
            }
            linearLayout.addView(view, layoutParams);
            i++;
        }
        return linearLayout;
    }

    /**
     * The background colour is a resource id drawn as a 24 dp rounded shape under a ripple of the
     * same radius. The 48 dp minimum gives a touch target of at least 48 × 48 dp. The listener
     * ignores the clicked view and discards whatever action returns.
     */
    public final ImageButton createImageButton(int icon, int tint, int background, kotlin.jvm.functions.Function0<?> action, String description) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(description, "description");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action, "action");
        Context context = this.context;
        ImageButton imageButton = new ImageButton(context);
        imageButton.setImageDrawable(getTintedDrawable(icon, tint));
        imageButton.setContentDescription(description);
        imageButton.setScaleType(ImageView.ScaleType.CENTER);
        // The ripple gets the fixed color only when the background is R.color.accent.
        imageButton.setBackground(createRipple(createRoundedBackground(this, background, 24), 24, background == R.color.accent));
        imageButton.setMinimumWidth(dp(48));
        imageButton.setMinimumHeight(dp(48));
        imageButton.setOnClickListener(v -> action.invoke());
        return imageButton;
    }

    public static ImageButton createIconButton(ViewFactory viewFactory, int icon, String description, int background, kotlin.jvm.functions.Function0<?> action, int mask) {
        // Only bit 8 of mask is read here. When it is set, background is replaced by the default background.
        // The icon tint is always R.color.text.
        return viewFactory.createImageButton(icon, R.color.text, (mask & 8) != 0 ? R.color.chip : background, action, description);
    }

    /**
     * Secondary-coloured body text at 14 sp scaled, with 12 dp of bottom padding to separate it
     * from what follows.
     */
    public final TextView createCaption(String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        TextView textView = createPlainText(value, 14.0f, true);
        textView.setPadding(dp(4), dp(2), dp(4), dp(12));
        return textView;
    }

    /**
     * Bit 4 of mask defaults summary to "" and bit 8 defaults filled to false. filled switches between the
     * filled style, which has no stroke, and the outlined one.
     */
    public static LinearLayout createSettingRow(ViewFactory viewFactory, String title, int icon, String summary, boolean filled, kotlin.jvm.functions.Function0<?> onClick, int mask) {
        if ((mask & 4) != 0) {
            summary = "";
        }
        if ((mask & 8) != 0) {
            filled = false;
        }
        // summary is checked only after the mask defaults, so a null summary is accepted when bit
        // 4 is set.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(summary, "summary");
        LinearLayout tile = viewFactory.createVerticalLayout();
        tile.setClickable(true);
        tile.setFocusable(true);
        // The summary is not shown as text in the tile; it reaches users only through this
        // description. For example, title "Sound" with summary "On" gives "Sound. On".
        tile.setContentDescription(summary.length() == 0 ? title : title + ". " + summary);
        int background = filled ? R.color.accent : R.color.surface;
        GradientDrawable shape = createRoundedBackground(viewFactory, background, 20);
        Context context = viewFactory.context;
        if (!filled) {
            shape.setStroke(viewFactory.dp(1), context.getColor(R.color.outline));
        }
        // Filled tiles pass onAccent = true, so the ripple on the accent background uses the fixed
        // ripple colour.
        tile.setBackground(viewFactory.createRipple(shape, 20, filled));
        tile.setPadding(viewFactory.dp(14), viewFactory.dp(14), viewFactory.dp(10), viewFactory.dp(12));
        tile.setMinimumHeight(viewFactory.dp(92));
        tile.addView(viewFactory.createTintedImage(icon, filled ? R.color.on_accent : R.color.accent), new LinearLayout.LayoutParams(viewFactory.dp(26), viewFactory.dp(26)));
        View spacer = new View(tile.getContext());
        // In a vertical layout the weight applies to height. The spacer therefore takes any height
        // left once the tile's 92 dp minimum exceeds its content, which pushes the title to the
        // bottom.
        tile.addView(spacer, new LinearLayout.LayoutParams(0, viewFactory.dp(10), 1.0f));
        TextView titleView = new TextView(tile.getContext());
        titleView.setText(title);
        // This size is not multiplied by getTextScale, so setting tiles keep a fixed 16 sp title.
        titleView.setTextSize(16.0f);
        FontCache fontCache = FontCache.INSTANCE;
        Context titleContext = titleView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(titleContext, "getContext(...)");
        titleView.setTypeface(fontCache.getTypeface(titleContext, 600));
        titleView.setTextColor(context.getColor(filled ? R.color.on_accent : R.color.text));
        // A 0.95 multiplier tightens the gap between the at most two title lines, and longer
        // titles end with an ellipsis.
        titleView.setLineSpacing(0.0f, 0.95f);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(titleView);
        tile.setOnClickListener(v -> onClick.invoke());
        return tile;
    }

    /**
     * Builds a full-width tappable row: an optional 40 dp icon, a text column with the title and
     * an optional summary, and a chevron at the end. The content description joins title and
     * summary the same way as in createSettingRow.
     */
    public final LinearLayout createListItem(String title, String summary, Integer icon, kotlin.jvm.functions.Function0<?> onClick) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(summary, "summary");
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setClickable(true);
        linearLayout.setFocusable(true);
        linearLayout.setContentDescription(summary.length() == 0 ? title : title + ". " + summary);
        linearLayout.setBackground(createRipple(createRoundedBackground(this, R.color.surface, 20), 20, false));
        linearLayout.setMinimumHeight(dp(68));
        linearLayout.setPadding(dp(14), dp(12), dp(10), dp(12));
        // The leading icon is added only when icon is non-null, and the summary line only when
        // summary is non-empty.
        if (icon != null) {
            ImageView iconView = createIconView(this, icon.intValue());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            layoutParams.setMarginEnd(dp(14));
            linearLayout.addView(iconView, layoutParams);
        }
        LinearLayout texts = createVerticalLayout();
        TextView titleView = createPlainText(title, 17.0f, false);
        FontCache fontCache = FontCache.INSTANCE;
        Context titleContext = titleView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(titleContext, "getContext(...)");
        // The title is plain text at 17 sp scaled, then set to the body typeface at weight 500 for
        // emphasis over the summary.
        titleView.setTypeface(fontCache.getTypeface(titleContext, 500));
        texts.addView(titleView);
        if (summary.length() > 0) {
            TextView summaryView = createPlainText(summary, 14.0f, true);
            summaryView.setPadding(0, dp(2), 0, 0);
            summaryView.setMaxLines(3);
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(summaryView);
        }
        // The text column takes all width left after the icon and chevron, so long text wraps
        // instead of pushing the chevron off the row.
        linearLayout.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        ImageView chevron = createTintedImage(R.drawable.ic_chevron, R.color.dim);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        chevronParams.setMarginStart(dp(8));
        linearLayout.addView(chevron, chevronParams);
        linearLayout.setOnClickListener(v -> onClick.invoke());
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.bottomMargin = dp(8);
        // These params apply when the caller adds the row with addView(view) and no params of its
        // own, which gives full width and an 8 dp gap below.
        linearLayout.setLayoutParams(itemParams);
        return linearLayout;
    }

    public static Button createButton(ViewFactory viewFactory, String label, boolean primary, boolean destructive, kotlin.jvm.functions.Function0<?> onClick, int mask) {
        if ((mask & 2) != 0) {
            primary = false;
        }
        // Bit 2 of mask defaults primary to false, and bit 4 defaults destructive to false.
        boolean destructiveStyle = (mask & 4) != 0 ? false : destructive;
        // label is checked only after the mask defaults are applied. A null label still fails
        // here.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
        Context context = viewFactory.context;
        Button button = new Button(context);
        button.setText(label);
        button.setContentDescription(label);
        button.setAllCaps(false);
        button.setTextSize(viewFactory.getTextScale() * 17.0f);
        FontCache fontCache = FontCache.INSTANCE;
        Context buttonContext = button.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(buttonContext, "getContext(...)");
        // Primary buttons use weight 700 and all others 600.
        button.setTypeface(fontCache.getTypeface(buttonContext, primary ? 700 : 600));
        button.setLetterSpacing(0.0f);
        // Each state array pairs with the color at the same index, and the disabled color comes
        // first for the same first-match reason. primary wins over destructiveStyle when both are set.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{context.getColor(R.color.dim), context.getColor(primary ? R.color.on_accent : destructiveStyle ? R.color.error : R.color.text)}));
        StateListDrawable backgrounds = new StateListDrawable();
        // A negated attribute such as -state_enabled matches only while the view is disabled. It
        // is added before the empty catch-all set because the first matching entry wins, so a
        // disabled button shows the outlined surface shape.
        GradientDrawable disabled = createRoundedBackground(viewFactory, R.color.surface, 28);
        disabled.setStroke(viewFactory.dp(1), context.getColor(R.color.outline));
        backgrounds.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        backgrounds.addState(new int[0], createRoundedBackground(viewFactory, primary ? R.color.accent : R.color.chip, 28));
        // The ripple uses the fixed colour only for primary buttons, whose background is the
        // accent colour.
        button.setBackground(viewFactory.createRipple(backgrounds, 28, primary));
        // Removes the state-driven animation a themed Button has, such as raised elevation on
        // press, so the flat shape shows no shadow.
        button.setStateListAnimator(null);
        // TextView keeps its own minimum height and width apart from View's, so each pair sets
        // both to 56 dp.
        button.setMinHeight(viewFactory.dp(56));
        button.setMinimumHeight(viewFactory.dp(56));
        button.setMinWidth(viewFactory.dp(56));
        button.setMinimumWidth(viewFactory.dp(56));
        button.setPadding(viewFactory.dp(18), viewFactory.dp(10), viewFactory.dp(18), viewFactory.dp(10));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = viewFactory.dp(10);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(v -> onClick.invoke());
        return button;
    }

    /**
     * callback may be null; then no listener is attached. Text is scaled 17 sp in the body
     * typeface at weight 500.
     */
    public final Switch createSwitch(String label, boolean checked, kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
        Context context = this.context;
        Switch switchView = new Switch(context);
        switchView.setText(label);
        switchView.setContentDescription(label);
        switchView.setTextSize(getTextScale() * 17.0f);
        FontCache fontCache = FontCache.INSTANCE;
        Context switchContext = switchView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(switchContext, "getContext(...)");
        switchView.setTypeface(fontCache.getTypeface(switchContext, 500));
        switchView.setTextColor(context.getColor(R.color.text));
        GradientDrawable background = createRoundedBackground(this, R.color.surface, 20);
        switchView.setBackground(createRipple(background, 20, false));
        // The track is a 52 × 28 dp pill: accent when checked, chip-coloured with a 2 dp dim
        // stroke otherwise. As in the other state lists, the checked state comes before the empty
        // catch-all.
        StateListDrawable track = new StateListDrawable();
        GradientDrawable trackOn = createRoundedBackground(this, R.color.accent, 14);
        trackOn.setSize(dp(52), dp(28));
        track.addState(new int[]{android.R.attr.state_checked}, trackOn);
        GradientDrawable trackOff = createRoundedBackground(this, R.color.chip, 14);
        trackOff.setStroke(dp(2), context.getColor(R.color.dim));
        trackOff.setSize(dp(52), dp(28));
        track.addState(new int[0], trackOff);
        switchView.setTrackDrawable(track);
        StateListDrawable thumb = new StateListDrawable();
        thumb.addState(new int[]{android.R.attr.state_checked}, createSwitchThumb(this, R.color.on_accent));
        thumb.addState(new int[0], createSwitchThumb(this, R.color.text_secondary));
        switchView.setThumbDrawable(thumb);
        // Clearing the tint lists stops the theme's switch tints from recolouring the custom track
        // and thumb.
        switchView.setTrackTintList(null);
        switchView.setThumbTintList(null);
        switchView.setShowText(false);
        switchView.setMinHeight(dp(64));
        switchView.setPadding(dp(16), dp(10), dp(14), dp(10));
        switchView.setSwitchPadding(dp(14));
        // setChecked runs before the listener is attached, so setting the initial state does not
        // call callback.
        switchView.setChecked(checked);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = dp(8);
        switchView.setLayoutParams(layoutParams);
        if (callback != null) {
            switchView.setOnCheckedChangeListener((button, isChecked) -> callback.invoke(isChecked));
        }
        return switchView;
    }

    /**
     * A vertical container on a 20 dp rounded surface with inner padding and an 8 dp gap below,
     * for callers to fill with content.
     */
    public final LinearLayout createCard() {
        LinearLayout card = createVerticalLayout();
        card.setBackground(createRoundedBackground(this, R.color.surface, 20));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = dp(8);
        card.setLayoutParams(layoutParams);
        return card;
    }

    /**
     * Builds the page: a root column holding a header (back button and one-line title) above a
     * scroll view that holds body. The returned PageLayout carries root, body, scrollView and
     * header, and callers add their content to body.
     */
    public final PageLayout createPage(String title, kotlin.jvm.functions.Function0<?> onBack) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onBack, "onBack");
        LinearLayout root = createVerticalLayout();
        Context context = this.context;
        root.setBackgroundColor(context.getColor(R.color.bg));
        root.setFocusableInTouchMode(true);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(10), dp(10), dp(6));
        // Mask 12 sets bits 4 and 8. createIconButton reads only bit 8, which replaces the
        // background argument 0 with R.color.chip. The click runs onBack.
        header.addView(createIconButton(this, R.drawable.ic_back, "Back", 0, onBack, 12), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView titleView = new TextView(context);
        titleView.setText(title);
        FontCache fontCache = FontCache.INSTANCE;
        Context titleContext = titleView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(titleContext, "getContext(...)");
        titleView.setTypeface(fontCache.getTypeface(titleContext, 700));
        titleView.setTextColor(context.getColor(R.color.text));
        titleView.setLetterSpacing(-0.01f);
        titleView.setMaxLines(1);
        // The title shrinks in 1 sp steps from 25 sp down to 16 sp so it fits on one line.
        // getTextScale does not apply to it.
        titleView.setAutoSizeTextTypeUniformWithConfiguration(16, 25, 1, TypedValue.COMPLEX_UNIT_SP);
        titleView.setPadding(dp(14), 0, dp(4), 0);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 and weight 1 give the title all the header width not used by the 48 dp back
        // button.
        header.addView(titleView, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        root.addView(header);
        LinearLayout body = createVerticalLayout();
        body.setPadding(dp(14), dp(8), dp(14), dp(28));
        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches body to at least the visible height when its content is shorter.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(true);
        GradientDrawable thumb = createRoundedBackground(this, R.color.accent, 2);
        // Alpha 150 of 255 makes the 3 dp accent scrollbar thumb partly transparent.
        thumb.setAlpha(150);
        scrollView.setVerticalScrollbarThumbDrawable(thumb);
        scrollView.setScrollBarSize(dp(3));
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(dp(18));
        scrollView.addView(body);
        // Height 0 and weight 1 give the scroll view all the root's height below the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        return new PageLayout(root, body, scrollView, header);
    }

    public final LinearLayout createGrid(List<? extends View> cells, int cellHeight) {
        LinearLayout grid = createVerticalLayout();
        // Split the cells into rows of at most two
        ArrayList<List> rows;
        // Lists with fast indexed access are split by index; other lists go through chunked(cells,
        // 2). Both paths give rows of two with any odd cell last. Worked example for 5 cells:
        // fullRows 2 and partialRow 1 give capacity 3; start runs 0, 2, 4 with counts 2, 2, 1.
        if (cells instanceof RandomAccess) {
            int size = cells.size();
            int fullRows = size / 2;
            int partialRow = size % 2 == 0 ? 0 : 1;
            rows = new ArrayList<>(fullRows + partialRow);
            for (int start = 0; start >= 0 && start < size; start += 2) {
                int count = size - start;
                if (2 <= count) {
                    count = 2;
                }
                ArrayList row = new ArrayList<>(count);
                for (int k = 0; k < count; k++) {
                    row.add(cells.get(k + start));
                }
                rows.add(row);
            }
        } else {
            rows = new ArrayList<>();
            Iterator iterator = cells.iterator();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(iterator, "iterator");
            Iterator chunks = kotlin.collections.CollectionsKt.chunked(cells, 2).iterator();
            while (chunks.hasNext()) {
                rows.add((List) chunks.next());
            }
        }
        for (List list : rows) {
            LinearLayout rowLayout = new LinearLayout(grid.getContext());
            rowLayout.setBaselineAligned(false);
            int index = 0;
            for (Object cell : list) {
                int nextIndex = index + 1;
                if (index < 0) {
                    kotlin.collections.CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                View view = (View) cell;
                // Every cell gets width 0 and weight 1, so cells in a row share the width equally.
                // cellHeight is the cell height in dp, not pixels.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, dp(cellHeight), 1.0f);
                if (index > 0) {
                    layoutParams.setMarginStart(dp(10));
                }
                rowLayout.addView(view, layoutParams);
                index = nextIndex;
            }
            // A lone last cell gets an empty weighted spacer with the same 10 dp margin, so it
            // keeps the width of one column instead of stretching across the row. With 5 cells the
            // last row is the fifth cell plus the spacer.
            if (list.size() == 1) {
                View spacer = new View(rowLayout.getContext());
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 0, 1.0f);
                spacerParams.setMarginStart(dp(10));
                rowLayout.addView(spacer, spacerParams);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dp(10);
            grid.addView(rowLayout, rowParams);
        }
        return grid;
    }

    /**
     * Two layers: a transparent 26 × 28 dp frame that sets the thumb's size to match the 28 dp
     * track height, and a 20 dp oval in color centred on it.
     */
    public static final LayerDrawable createSwitchThumb(ViewFactory viewFactory, int color) {
        Context context = viewFactory.context;
        LayerDrawable layerDrawable = new LayerDrawable(new GradientDrawable[]{new GradientDrawable(), new GradientDrawable()});
        GradientDrawable frame = (GradientDrawable) layerDrawable.getDrawable(0);
        frame.setColor(0);
        frame.setSize(viewFactory.dp(26), viewFactory.dp(28));
        GradientDrawable dot = (GradientDrawable) layerDrawable.getDrawable(1);
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(context.getColor(color));
        layerDrawable.setLayerSize(1, viewFactory.dp(20), viewFactory.dp(20));
        layerDrawable.setLayerGravity(1, Gravity.CENTER);
        return layerDrawable;
    }

    /**
     * Throws IllegalArgumentException when the resource gives no drawable. mutate gives this
     * instance its own state, so the tint does not spread to other drawables loaded from the same
     * resource.
     */
    public final Drawable getTintedDrawable(int drawable, int color) {
        Context context = this.context;
        Drawable loaded = context.getDrawable(drawable);
        if (loaded == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        Drawable mutated = loaded.mutate();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(mutated, "mutate(...)");
        mutated.setTint(context.getColor(color));
        return mutated;
    }

    /**
     * The size is set as the intrinsic size, so the oval is sizeDp square wherever it is drawn at
     * its own size.
     */
    public final GradientDrawable createOvalDrawable(int color, int sizeDp) {
        Context context = this.context;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(context.getColor(color));
        gradientDrawable.setSize(dp(sizeDp), dp(sizeDp));
        return gradientDrawable;
    }

    public static GradientDrawable createRoundedBackground(ViewFactory viewFactory, int color, int radiusDp) {
        // getClass throws NullPointerException when viewFactory is null, before any drawable is
        // created.
        viewFactory.getClass();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(viewFactory.context.getColor(color));
        gradientDrawable.setCornerRadius(viewFactory.dp(radiusDp));
        return gradientDrawable;
    }

    /**
     * Rounds to the nearest pixel for non-negative values. Example at density 1.5: dp(1) = 1.5 +
     * 0.5 = 2.0, so 2 px; dp(7) = 10.5 + 0.5 = 11 px.
     */
    public final int dp(int value) {
        float density = this.context.getResources().getDisplayMetrics().density;
        return (int) ((value * density) + 0.5f);
    }

    public final float getTextScale() {
        Context applicationContext = this.context.getApplicationContext();
        // Any other application context type falls back to the default size below.
        App app = applicationContext instanceof App ? (App) applicationContext : null;
        ChatConfig config;
        int textSize;
        // Size 17 is used when the application context is not App or the store has no config.
        // Dividing by 17 turns the result into a multiplier on each base size: if coerceIn
        // returned 20, a 17 base size becomes 20.
        if (app != null && (config = app.getStore().chatConfig()) != null) {
            textSize = config.textSize;
        } else {
            textSize = 17;
        }
        // Values outside 14 to 26 are clamped first. A textSize of 30 becomes 26, giving 26 / 17 ≈
        // 1.53, and 10 becomes 14, giving about 0.82.
        return kotlin.ranges.RangesKt.coerceIn(textSize, 14, 26) / 17.0f;
    }

    // Short names the screens use for the builders above.

    public final GradientDrawable createRoundedBackground(int color, int radiusDp) {
        // Instance form of the static builder, for callers that have no separate ViewFactory
        // argument.
        return createRoundedBackground(this, color, radiusDp);
    }

    public final RippleDrawable rippled(Drawable drawable, int radiusDp, boolean onAccent) {
        return createRipple(drawable, radiusDp, onAccent);
    }

    public final TextView label(String value, int color, float size, int weight) {
        return createCapsLabel(value, color, size, weight);
    }

    /**
     * This four-argument overload builds an all-caps display-font label through createCapsLabel.
     * The three-argument createStyledText builds body-font text instead.
     */
    public final TextView createStyledText(String value, int color, float size, int weight) {
        return createCapsLabel(value, color, size, weight);
    }

    public final TextView createLabel(String value) {
        // Mask 6 sets bits 2 and 4, so the label gets the secondary colour and size 12, and the
        // passed 0 and 0.0f are ignored.
        return createLabel(this, value, 0, 0.0f, 6);
    }

    public final TextView createBodyText(String value) {
        // Mask 2 replaces the 0.0f size with the default 17.
        return createBodyText(this, value, 0.0f, 2);
    }

    public final TextView createBodyText(String value, float size) {
        // Same as createBodyText with mask 0: the size is used as given.
        return createPlainText(value, size, false);
    }

    public final int toPx(int dp) {
        return dp(dp);
    }

    public final LinearLayout createColumn() {
        return createVerticalLayout();
    }

    // Short names the Hermes and workspace screens use.

    public final PageLayout page(String title, kotlin.jvm.functions.Function0<?> onBack) {
        // Same result as createPage, including the null checks on title and onBack.
        return createPage(title, onBack);
    }

    public final LinearLayout card() {
        return createCard();
    }

    public final LinearLayout column() {
        return createVerticalLayout();
    }

    public final TextView caption(String value) {
        return createCaption(value);
    }

    /** A caption in a colour resource. */
    public final TextView caption(String value, int color) {
        TextView view = createCaption(value);
        view.setTextColor(context.getColor(color));
        return view;
    }

    /**
     * hint and note build the same view as caption.
     */
    public final TextView hint(String value) {
        return createCaption(value);
    }

    public final TextView note(String value) {
        return createCaption(value);
    }

    public final TextView text(String value, float size) {
        return createPlainText(value, size, false);
    }

    public final TextView message(String value, float size, boolean secondary) {
        return createPlainText(value, size, secondary);
    }

    public final TextView heading(String value) {
        // Gives the same result as createTitleText with bit 2 set: 22 sp at weight 700.
        return createStyledText(value, 22.0f, 700);
    }

    public final TextView heading(String value, float size, int weight) {
        return createStyledText(value, size, weight);
    }

    public final TextView section(String label) {
        return createSectionHeader(label);
    }

    public final Button button(String label, kotlin.jvm.functions.Function0<?> onClick) {
        // Mask 0 keeps the arguments as passed, so this builds a non-primary, non-destructive
        // button.
        return createButton(this, label, false, false, onClick, 0);
    }

    public final Button button(String label, boolean primary, kotlin.jvm.functions.Function0<?> onClick) {
        return createButton(this, label, primary, false, onClick, 0);
    }

    public final LinearLayout buttonRow(View... buttons) {
        // Each button's own layout params are replaced by the row's equal-width params.
        return createRow(buttons);
    }

    public final EditText input(int inputType, String hint, String value) {
        return createTextField(inputType, hint, value);
    }

    public final Switch toggle(String label, boolean checked, kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> onChange) {
        return createSwitch(label, checked, onChange);
    }

    public final GradientDrawable rounded(int color) {
        // Fixes the radius at 20 dp, the radius used by cards, list items and setting tiles.
        return createRoundedBackground(this, color, 20);
    }

    public final LinearLayout row(String title, String summary, Integer icon, kotlin.jvm.functions.Function0<?> onClick) {
        return createListItem(title, summary, icon, onClick);
    }

    public static TextView textBlock(ViewFactory viewFactory, String value, float size, int defaults) {
        // defaults is the same bit mask createBodyText reads, so bit 2 replaces size with 17.
        return createBodyText(viewFactory, value, size, defaults);
    }

    public static Button button(ViewFactory viewFactory, String label, boolean primary, boolean destructive, kotlin.jvm.functions.Function0<?> onClick, int defaults) {
        // defaults is passed on unchanged as the mask of createButton.
        return createButton(viewFactory, label, primary, destructive, onClick, defaults);
    }
}
