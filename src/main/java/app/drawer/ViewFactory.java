package app.drawer;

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

    // Bits of i4 select which arguments take their default values.
    public static TextView createButtonWithDefaults(ViewFactory viewFactory, String str, int i, int i2, int i3, Function0 action, int i4) {
        // Bit 1 is never checked, so the label is always used as given; bits 2, 4 and 8 replace
        // the background color, text color and height.
        if ((i4 & 2) != 0) {
            i = 2130771971;
        }
        if ((i4 & 4) != 0) {
            i2 = 2130771992;
        }
        if ((i4 & 8) != 0) {
            i3 = 60;
        }
        // createButton takes the label last, unlike this helper.
        return viewFactory.createButton(i, i2, i3, action, str);
    }

    // Bits of i4 select which arguments take their default values.
    public static TextView createTextWithDefaults(ViewFactory viewFactory, CharSequence charSequence, int i, int i2, int i3, boolean z, int i4) {
        // Bits 1 and 2 are never checked, so text and size always pass through. The callers here
        // pass 16, which only forces bold to false.
        if ((i4 & 4) != 0) {
            i2 = 2130771976;
        }
        if ((i4 & 8) != 0) {
            i3 = 400;
        }
        if ((i4 & 16) != 0) {
            z = false;
        }
        return viewFactory.createText(charSequence, i, i2, i3, z);
    }

    public static final FrameLayout agentIcon(ViewFactory viewFactory, AgentKind h, int i) {
        // Integer division happens before scaling: i = 48 gives 528 / 20 = 26 units. It reads only
        // i, so it runs before h is checked.
        int iconSize = i * 11 / 20;
        Intrinsics.checkNotNullParameter(h, "h");
        Context context = viewFactory.context;
        FrameLayout frameLayout = new FrameLayout(context);
        // titleRes is used as a color here. Corner radius is also integer-divided: i = 48 gives 15
        // units.
        frameLayout.setBackground(viewFactory.roundedBackground(h.titleRes, i * 5 / 16));
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the tile.
        frameLayout.setImportantForAccessibility(2);
        ImageView imageView = new ImageView(frameLayout.getContext());
        imageView.setImageResource(h.logoRes);
        imageView.setColorFilter(imageView.getContext().getColor(h.subtitleRes));
        // Gravity 17 is CENTER, which centers the logo in the larger tile.
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(viewFactory.scale(Integer.valueOf(iconSize)), viewFactory.scale(Integer.valueOf(iconSize)), 17));
        // These are LinearLayout params, so the tile is meant for a LinearLayout parent.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(viewFactory.scale(Integer.valueOf(i)), viewFactory.scale(Integer.valueOf(i))));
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

    public final TextView createText(CharSequence text, int i, int i2, int i3, boolean z) {
        Intrinsics.checkNotNullParameter(text, "value");
        TextView textView = new TextView(this.context);
        textView.setText(text);
        // Sizes below 13 reference units are raised to 13 before scaling.
        if (i < 13) {
            i = 13;
        }
        // Unit 0 is COMPLEX_UNIT_PX: the size is already in pixels, so the system font scale does
        // not enlarge it.
        textView.setTextSize(0, i * this.scaleFactor);
        FontCache fontCache = FontCache.INSTANCE;
        Context context = textView.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // i3 is passed as the weight; z chooses the bold lookup.
        textView.setTypeface(z ? fontCache.getBoldTypeface(context, i3) : fontCache.getTypeface(context, i3));
        if (z) {
            // Letter spacing is only widened for bold text.
            textView.setLetterSpacing(0.08f);
        }
        textView.setTextColor(textView.getContext().getColor(i2));
        // Dropping font padding makes the view height fit the glyphs, so spacing comes only from
        // explicit padding.
        textView.setIncludeFontPadding(false);
        return textView;
    }

    public final TextView createLabelWithAside(String str, String aside, int i, int i2, int i3) {
        Intrinsics.checkNotNullParameter(str, "main");
        Intrinsics.checkNotNullParameter(aside, "aside");
        // The added space separates the two parts. The span covers only the aside: "Build" plus
        // "2m" gives "Build 2m" with the span over 6..8.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str.concat(" "));
        int length = spannableStringBuilder.length();
        spannableStringBuilder.append((CharSequence) aside);
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not take the
        // aside color.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(this.context.getColor(i3)), length, spannableStringBuilder.length(), 33);
        // The weight is fixed at 700 whatever the caller wants; mask 16 only resets bold.
        TextView textView = createTextWithDefaults(this, spannableStringBuilder, i, i2, 700, false, 16);
        textView.setLineSpacing(0.0f, 1.08f);
        return textView;
    }

    public final GradientDrawable roundedBackground(int i, int i2) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(this.context.getColor(i));
        // The radius is in reference units and is scaled like every other size.
        gradientDrawable.setCornerRadius(scale(Integer.valueOf(i2)));
        return gradientDrawable;
    }

    public final LinearLayout createCard(int i, int i2) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        linearLayout.setBackground(roundedBackground(i, 24));
        // The padding is uneven on purpose: i2 = 16 gives 18 units left and right, 12 on top and
        // 14 at the bottom.
        linearLayout.setPadding(scale(Integer.valueOf(i2 + 2)), scale(Integer.valueOf(i2 - 4)), scale(Integer.valueOf(i2 + 2)), scale(Integer.valueOf(i2 - 2)));
        return linearLayout;
    }

    public final LinearLayout createHeaderRow(String str, CharSequence subtitle, Function0 action) {
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        // Gravity 16 is CENTER_VERTICAL, so the back button and the text column line up on their
        // centers.
        linearLayout.setGravity(16);
        ImageButton imageButton = new ImageButton(linearLayout.getContext());
        Drawable drawable = imageButton.getContext().getDrawable(2130837512);
        // getDrawable can return null; this throws at once instead of failing later on tint.
        Intrinsics.checkNotNull(drawable);
        // mutate() keeps the tint from changing the drawable state shared with other users of the
        // same resource.
        Drawable drawableMutate = drawable.mutate();
        drawableMutate.setTint(imageButton.getContext().getColor(2130771971));
        imageButton.setImageDrawable(drawableMutate);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(imageButton.getContext().getColor(2130771996));
        imageButton.setBackground(gradientDrawable);
        imageButton.setContentDescription("Back");
        imageButton.setOnClickListener(new ButtonClickAction(action, 2));
        linearLayout.addView(imageButton, new LinearLayout.LayoutParams(scale(64), scale(64)));
        LinearLayout linearLayout2 = new LinearLayout(linearLayout.getContext());
        linearLayout2.setOrientation(1);
        linearLayout2.addView(createTextWithDefaults(this, str, 28, 2130771971, 700, false, 16));
        TextView subtitleView = createText(subtitle, 14, 2130771973, 500, true);
        subtitleView.setPadding(0, scale(3), 0, 0);
        linearLayout2.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all width left over after the 64-unit
        // button.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.setMarginStart(scale(16));
        linearLayout.addView(linearLayout2, layoutParams);
        return linearLayout;
    }

    /**
     * i is the background color and i2 the text color. The radius is half of i3, which makes a
     * pill: i3 = 60 gives 30.
     */
    public final TextView createButton(int i, int i2, int i3, Function0 action, String str) {
        Intrinsics.checkNotNullParameter(str, "label");
        TextView textView = createTextWithDefaults(this, str, 18, i2, 700, false, 16);
        textView.setGravity(17);
        textView.setMinHeight(scale(Integer.valueOf(i3)));
        // Only horizontal padding is set; the height comes from minHeight, and gravity centers the
        // label.
        textView.setPadding(scale(22), 0, scale(22), 0);
        textView.setBackground(roundedBackground(i, i3 / 2));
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
        textView.setGravity(17);
        textView.setMinHeight(scale(Integer.valueOf(height)));
        textView.setPadding(scale(22), 0, scale(22), 0);
        textView.setBackground(roundedBackground(background, height / 2));
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setOnClickListener(listener);
        return textView;
    }

    /** A screen title in the given reference size. */
    public final TextView createTitle(CharSequence text, int size) {
        return createText(text, size, 2130771976, 700, false);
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
        return scale(Integer.valueOf(units));
    }
}
