package app.drawer;

import dev.dalsavik.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ButtonClickAction;
import kotlin.jvm.functions.Function0;
import app.ui.FontCache;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds views sized against a 480px-wide reference screen; every size passed in is in reference
 * units and goes through scaleFactor.
 */
public final class ViewFactory extends app.ui.ViewFactory {

    public final Context context;
    public final float scaleFactor;

    public ViewFactory(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // Sizes are given for a 480px-wide reference screen.
        this.scaleFactor = context.getResources().getDisplayMetrics().widthPixels / 480.0f;
    }

    // Bits of mask select which arguments take their default values.
    public static TextView createButtonWithDefaults(ViewFactory viewFactory, String label, int background, int textColor, int height, Function0 action, int mask) {
        // Bit 1 is never checked, so the label is always used as given; bits 2, 4 and 8 replace
        // the background color, text color and height.
        if ((mask & 2) != 0) {
            background = R.color.bright;
        }
        if ((mask & 4) != 0) {
            textColor = R.color.on_accent;
        }
        if ((mask & 8) != 0) {
            height = 60;
        }
        // createButton takes the label last, unlike this helper.
        return viewFactory.createButton(background, textColor, height, action, label);
    }

    // Bits of mask select which arguments take their default values.
    public static TextView createTextWithDefaults(ViewFactory viewFactory, CharSequence text, int size, int color, int weight, boolean display, int mask) {
        // Bits 1 and 2 are never checked, so text and size always pass through. The callers here
        // pass 16, which only forces display to false.
        if ((mask & 4) != 0) {
            color = R.color.text;
        }
        if ((mask & 8) != 0) {
            weight = 400;
        }
        if ((mask & 16) != 0) {
            display = false;
        }
        return viewFactory.createText(text, size, color, weight, display);
    }

    public static final FrameLayout agentIcon(ViewFactory viewFactory, AgentKind kind, int size) {
        // Integer division happens before scaling: size = 48 gives 528 / 20 = 26 units. It reads only
        // size, so it runs before kind is checked.
        int iconSize = size * 11 / 20;
        Intrinsics.checkNotNullParameter(kind, "h");
        Context context = viewFactory.context;
        FrameLayout frameLayout = new FrameLayout(context);
        // titleRes is used as a color here. Corner radius is also integer-divided: size = 48 gives 15
        // units.
        frameLayout.setBackground(viewFactory.roundedBackground(kind.titleRes, size * 5 / 16));
        // Screen readers skip the tile.
        frameLayout.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ImageView imageView = new ImageView(frameLayout.getContext());
        imageView.setImageResource(kind.logoRes);
        imageView.setColorFilter(imageView.getContext().getColor(kind.subtitleRes));
        // Centers the logo in the larger tile.
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(viewFactory.scale(iconSize), viewFactory.scale(iconSize), android.view.Gravity.CENTER));
        // These are LinearLayout params, so the tile is meant for a LinearLayout parent.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(viewFactory.scale(size), viewFactory.scale(size)));
        return frameLayout;
    }

    /**
     * Rounds to whole pixels. On a 1080px-wide screen the factor is 2.25, so scale(22) = 49.5,
     * which rounds to 50. NaN is rejected instead of silently becoming 0.
     */
    public final int scale(Number number) {
        float value = number.floatValue() * this.scaleFactor;
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }

    public final TextView createText(CharSequence text, int size, int color, int weight, boolean display) {
        Intrinsics.checkNotNullParameter(text, "value");
        TextView textView = new TextView(this.context);
        textView.setText(text);
        // Sizes below 13 reference units are raised to 13 before scaling.
        if (size < 13) {
            size = 13;
        }
        // The size is already in pixels, so the system font scale does not enlarge it.
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size * this.scaleFactor);
        FontCache fontCache = FontCache.INSTANCE;
        Context context = textView.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // display chooses the display face.
        textView.setTypeface(display ? fontCache.getDisplayTypeface(context, weight) : fontCache.getTypeface(context, weight));
        if (display) {
            // Letter spacing is only widened for display text.
            textView.setLetterSpacing(0.08f);
        }
        textView.setTextColor(textView.getContext().getColor(color));
        // Dropping font padding makes the view height fit the glyphs, so spacing comes only from
        // explicit padding.
        textView.setIncludeFontPadding(false);
        return textView;
    }

    public final TextView createLabelWithAside(String main, String aside, int size, int color, int asideColor) {
        Intrinsics.checkNotNullParameter(main, "main");
        Intrinsics.checkNotNullParameter(aside, "aside");
        // The added space separates the two parts. The span covers only the aside: "Build" plus
        // "2m" gives "Build 2m" with the span over 6..8.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(main.concat(" "));
        int length = spannableStringBuilder.length();
        spannableStringBuilder.append((CharSequence) aside);
        // Text inserted at either edge does not take the aside color.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(this.context.getColor(asideColor)), length, spannableStringBuilder.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The weight is fixed at 700 whatever the caller wants; mask 16 only resets display.
        TextView textView = createTextWithDefaults(this, spannableStringBuilder, size, color, 700, false, 16);
        textView.setLineSpacing(0.0f, 1.08f);
        return textView;
    }

    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(this.context.getColor(color));
        // The radius is in reference units and is scaled like every other size.
        gradientDrawable.setCornerRadius(scale(radius));
        return gradientDrawable;
    }

    public final LinearLayout createCard(int color, int padding) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackground(roundedBackground(color, 24));
        // The padding is uneven on purpose: padding = 16 gives 18 units left and right, 12 on top and
        // 14 at the bottom.
        linearLayout.setPadding(scale(padding + 2), scale(padding - 4), scale(padding + 2), scale(padding - 2));
        return linearLayout;
    }

    public final LinearLayout createHeaderRow(String title, CharSequence subtitle, Function0 action) {
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        // The back button and the text column line up on their centers.
        linearLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageButton imageButton = new ImageButton(linearLayout.getContext());
        Drawable drawable = imageButton.getContext().getDrawable(R.drawable.ic_back);
        // getDrawable can return null; this throws at once instead of failing later on tint.
        Intrinsics.checkNotNull(drawable);
        // mutate() keeps the tint from changing the drawable state shared with other users of the
        // same resource.
        Drawable mutated = drawable.mutate();
        mutated.setTint(imageButton.getContext().getColor(R.color.bright));
        imageButton.setImageDrawable(mutated);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(imageButton.getContext().getColor(R.color.chip));
        imageButton.setBackground(gradientDrawable);
        imageButton.setContentDescription("Back");
        imageButton.setOnClickListener(new ButtonClickAction(action, 2));
        linearLayout.addView(imageButton, new LinearLayout.LayoutParams(scale(64), scale(64)));
        LinearLayout textColumn = new LinearLayout(linearLayout.getContext());
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.addView(createTextWithDefaults(this, title, 28, R.color.bright, 700, false, 16));
        TextView subtitleView = createText(subtitle, 14, R.color.text_secondary, 500, true);
        subtitleView.setPadding(0, scale(3), 0, 0);
        textColumn.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all width left over after the 64-unit
        // button.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.setMarginStart(scale(16));
        linearLayout.addView(textColumn, layoutParams);
        return linearLayout;
    }

    /**
     * background is the background color and textColor the text color. The radius is half of height, which makes a
     * pill: height = 60 gives 30.
     */
    public final TextView createButton(int background, int textColor, int height, Function0 action, String label) {
        Intrinsics.checkNotNullParameter(label, "label");
        TextView textView = createTextWithDefaults(this, label, 18, textColor, 700, false, 16);
        textView.setGravity(android.view.Gravity.CENTER);
        textView.setMinHeight(scale(height));
        // Only horizontal padding is set; the height comes from minHeight, and gravity centers the
        // label.
        textView.setPadding(scale(22), 0, scale(22), 0);
        textView.setBackground(roundedBackground(background, height / 2));
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setOnClickListener(new ButtonClickAction(action, 3));
        return textView;
    }

    /**
     * A pill button like {@link #createButton} that takes a plain click listener: {@code background}
     * and {@code textColor} are colour resources, {@code height} reference units.
     */
    public final TextView createPillButton(String label, int background, int textColor, int height,
            android.view.View.OnClickListener listener) {
        TextView textView = createTextWithDefaults(this, label, 18, textColor, 700, false, 16);
        textView.setGravity(android.view.Gravity.CENTER);
        textView.setMinHeight(scale(height));
        textView.setPadding(scale(22), 0, scale(22), 0);
        textView.setBackground(roundedBackground(background, height / 2));
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setOnClickListener(listener);
        return textView;
    }

    /** A screen title in the given reference size. */
    public final TextView createTitle(CharSequence text, int size) {
        return createText(text, size, R.color.text, 700, false);
    }

    /** A speech bubble: a padded vertical box on colour resource {@code color} with {@code radius} corners. */
    public final LinearLayout createBubble(int color, int radius) {
        LinearLayout bubble = new LinearLayout(this.context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackground(roundedBackground(color, radius));
        bubble.setPadding(scale(14), scale(10), scale(14), scale(10));
        return bubble;
    }

    /** The same as {@link #scale(Number)}. */
    public final int scaleNumber(int units) {
        return scale(units);
    }
}
