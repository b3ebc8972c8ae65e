package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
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

public class ViewFactory {
    public final Context context;

    public ViewFactory(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final TextView createCapsLabel(String str, int i, float f, int i2) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "value");
        Context context = this.context;
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setAllCaps(true);
        FontCache fontCache = FontCache.INSTANCE;
        Context context2 = textView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        textView.setTypeface(fontCache.getBoldTypeface(context2, i2));
        textView.setTextSize(getTextScale() * f);
        textView.setLetterSpacing(0.08f);
        textView.setTextColor(context.getColor(i));
        textView.setGravity(16);
        return textView;
    }

    public static ImageView createIconView(ViewFactory viewFactory, int drawable) {
        ImageView imageView = new ImageView(viewFactory.context);
        imageView.setImageDrawable(viewFactory.getTintedDrawable(drawable, 2130771968));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setBackground(createRoundedBackground(viewFactory, 2130771996, 20));
        imageView.setImportantForAccessibility(2);
        return imageView;
    }

    public static TextView createLabel$default(ViewFactory viewFactory, String str, int i, float f, int i2) {
        // Bit 2 of i2 selects the default color and bit 4 the default size of 12. The weight is
        // always 700.
        return viewFactory.createCapsLabel(str, (i2 & 2) != 0 ? 2130771973 : i, (i2 & 4) != 0 ? 12.0f : f, 700);
    }

    public final ImageView createTintedImage(int i, int i2) {
        ImageView imageView = new ImageView(this.context);
        imageView.setImageDrawable(getTintedDrawable(i, i2));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImportantForAccessibility(2);
        return imageView;
    }

    public static TextView createBodyText$default(ViewFactory viewFactory, String str, float f, int i) {
        // Bit 2 of i selects the default size of 17. The secondary color is never used here.
        return viewFactory.createPlainText(str, (i & 2) != 0 ? 17.0f : f, false);
    }

    public final EditText createTextField(int i, String hint, String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        Context context = this.context;
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setContentDescription(hint);
        editText.setInputType(i);
        editText.setText(value);
        editText.setTextSize(getTextScale() * 17.0f);
        editText.setTextColor(context.getColor(2130771976));
        editText.setHintTextColor(context.getColor(2130771973));
        editText.setHighlightColor(context.getColor(2130771994));
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable gradientDrawableRoundedBackground = createRoundedBackground(this, 2130771977, 18);
        gradientDrawableRoundedBackground.setStroke(dp(2), context.getColor(2130771968));
        // The focused entry is added before the empty state set because a StateListDrawable uses
        // the first entry that matches, and the empty set matches every state. Swapping them would
        // hide the 2dp focus stroke.
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, gradientDrawableRoundedBackground);
        GradientDrawable gradientDrawableRoundedBackground2 = createRoundedBackground(this, 2130771977, 18);
        gradientDrawableRoundedBackground2.setStroke(dp(1), context.getColor(2130771993));
        stateListDrawable.addState(new int[0], gradientDrawableRoundedBackground2);
        editText.setBackground(stateListDrawable);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(context.getColor(2130771968));
        gradientDrawable.setSize(dp(2), dp(20));
        editText.setTextCursorDrawable(gradientDrawable);
        editText.setMinHeight(dp(56));
        editText.setPadding(dp(16), dp(12), dp(16), dp(12));
        editText.setImportantForAutofill(2);
        return editText;
    }

    /**
     * Bit 2 of i2 defaults the value to "" and bit 4 defaults the input type to 1.
     */
    public static EditText createEditText$default(ViewFactory viewFactory, String str, String str2, int i, int i2) {
        if ((i2 & 2) != 0) {
            str2 = "";
        }
        if ((i2 & 4) != 0) {
            i = 1;
        }
        return viewFactory.createTextField(i, str, str2);
    }

    public final TextView createPlainText(String str, float f, boolean z) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "value");
        Context context = this.context;
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextSize(getTextScale() * f);
        // z selects the secondary text color. Captions and summaries pass true.
        textView.setTextColor(context.getColor(z ? 2130771973 : 2130771976));
        textView.setLineSpacing(dp(2), 1.0f);
        textView.setGravity(16);
        textView.setIncludeFontPadding(true);
        return textView;
    }

    public final TextView createSectionHeader(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "label");
        // Mask 14 sets bits 2, 4 and 8, so both the color and the size fall back to the defaults
        // in createLabel$default.
        TextView textView = createLabel$default(this, str, 0, 0.0f, 14);
        // The dot is added only for a non-empty label. An empty label still gets the header
        // padding.
        boolean z = str.length() > 0;
        Context context = this.context;
        if (z) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(context.getColor(2130771968));
            gradientDrawable.setCornerRadius(dp(1));
            // setCompoundDrawablesRelative draws with the bounds the drawable already has, so the
            // bounds must be set first or the dot has zero size.
            gradientDrawable.setBounds(0, 0, dp(7), dp(7));
            textView.setCompoundDrawablesRelative(gradientDrawable, null, null, null);
            textView.setCompoundDrawablePadding(dp(9));
        }
        textView.setPadding(dp(4), dp(20), 0, dp(10));
        return textView;
    }

    public final TextView createStyledText(String value, float f, int i) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        TextView textView = createPlainText(value, f, false);
        FontCache fontCache = FontCache.INSTANCE;
        Context context = textView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        textView.setTypeface(fontCache.getTypeface(context, i));
        textView.setLetterSpacing(-0.01f);
        return textView;
    }

    public static TextView createTitleText$default(ViewFactory viewFactory, String str, float f, int i) {
        // Bit 2 of i selects the default size of 22. The weight is always 700.
        return viewFactory.createStyledText(str, (i & 2) != 0 ? 22.0f : f, 700);
    }

    public final RippleDrawable createRipple(Drawable drawable, int i, boolean z) {
        Context context = this.context;
        // When z is true, the fixed ripple color is used instead of the themed one.
        ColorStateList colorStateListValueOf = ColorStateList.valueOf(z ? 939524096 : context.getColor(2130771994));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-1);
        // The mask has the same corner radius as the content, so the ripple is clipped to the
        // rounded shape. Only the mask's alpha matters, so opaque -1 is enough.
        gradientDrawable.setCornerRadius(dp(i));
        return new RippleDrawable(colorStateListValueOf, drawable, gradientDrawable);
    }

    public final LinearLayout createVerticalLayout() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        return linearLayout;
    }

    public final LinearLayout createRow(View... items) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        linearLayout.setBaselineAligned(false);
        int i = 0;
        for (View view : items) {
            // Width 0 with weight 1 gives each item an equal share of the row. Only items after
            // the first get the 8dp start gap. No items gives an empty row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            if (i > 0) {
                layoutParams.setMarginStart(dp(8));
            }
            linearLayout.addView(view, layoutParams);
            i++;
        }
        return linearLayout;
    }

    public final ImageButton createImageButton(int i, int i2, int i3, kotlin.jvm.functions.Function0<?> action, String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "description");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action, "action");
        Context context = this.context;
        ImageButton imageButton = new ImageButton(context);
        imageButton.setImageDrawable(getTintedDrawable(i, i2));
        imageButton.setContentDescription(str);
        imageButton.setScaleType(ImageView.ScaleType.CENTER);
        // The ripple gets the fixed color only when the background is resource 2130771968.
        imageButton.setBackground(createRipple(createRoundedBackground(this, i3, 24), 24, i3 == 2130771968));
        imageButton.setMinimumWidth(dp(48));
        imageButton.setMinimumHeight(dp(48));
        imageButton.setOnClickListener(v -> action.invoke());
        return imageButton;
    }

    public static ImageButton createIconButton$default(ViewFactory viewFactory, int i, String str, int i2, kotlin.jvm.functions.Function0<?> action, int i3) {
        // Only bit 8 of i3 is read here. When it is set, i2 is replaced by the default background.
        // The icon tint is always 2130771976.
        return viewFactory.createImageButton(i, 2130771976, (i3 & 8) != 0 ? 2130771996 : i2, action, str);
    }

    public final TextView createCaption(String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        TextView textView = createPlainText(value, 14.0f, true);
        textView.setPadding(dp(4), dp(2), dp(4), dp(12));
        return textView;
    }

    /**
     * Bit 4 of i1 defaults summary to "" and bit 8 defaults z to false. z switches between the
     * filled style, which has no stroke, and the outlined one.
     */
    public static LinearLayout createSettingRow$default(ViewFactory viewFactory, String str, int i, String summary, boolean z, kotlin.jvm.functions.Function0<?> onClick, int i1) {
        if ((i1 & 4) != 0) {
            summary = "";
        }
        if ((i1 & 8) != 0) {
            z = false;
        }
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(summary, "summary");
        LinearLayout linearLayoutCreateVerticalLayout = viewFactory.createVerticalLayout();
        linearLayoutCreateVerticalLayout.setClickable(true);
        linearLayoutCreateVerticalLayout.setFocusable(true);
        // The content description is the title joined to the summary with ". ", or the title alone
        // when summary is empty.
        linearLayoutCreateVerticalLayout.setContentDescription(summary.length() == 0 ? str : str + ". " + summary);
        int i2 = z ? 2130771968 : 2130771977;
        GradientDrawable gradientDrawableRoundedBackground = createRoundedBackground(viewFactory, i2, 20);
        Context context = viewFactory.context;
        if (!z) {
            gradientDrawableRoundedBackground.setStroke(viewFactory.dp(1), context.getColor(2130771993));
        }
        linearLayoutCreateVerticalLayout.setBackground(viewFactory.createRipple(gradientDrawableRoundedBackground, 20, z));
        linearLayoutCreateVerticalLayout.setPadding(viewFactory.dp(14), viewFactory.dp(14), viewFactory.dp(10), viewFactory.dp(12));
        linearLayoutCreateVerticalLayout.setMinimumHeight(viewFactory.dp(92));
        linearLayoutCreateVerticalLayout.addView(viewFactory.createTintedImage(i, z ? 2130771992 : 2130771968), new LinearLayout.LayoutParams(viewFactory.dp(26), viewFactory.dp(26)));
        View view = new View(linearLayoutCreateVerticalLayout.getContext());
        // Through its weight, the spacer takes whatever height is left of the 92dp minimum,
        // pushing the title to the bottom below the icon.
        linearLayoutCreateVerticalLayout.addView(view, new LinearLayout.LayoutParams(0, viewFactory.dp(10), 1.0f));
        TextView textView = new TextView(linearLayoutCreateVerticalLayout.getContext());
        textView.setText(str);
        // This title uses a fixed size of 16 and does not follow getTextScale.
        textView.setTextSize(16.0f);
        FontCache fontCache = FontCache.INSTANCE;
        Context context2 = textView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        textView.setTypeface(fontCache.getTypeface(context2, 600));
        textView.setTextColor(context.getColor(z ? 2130771992 : 2130771976));
        textView.setLineSpacing(0.0f, 0.95f);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        linearLayoutCreateVerticalLayout.addView(textView);
        linearLayoutCreateVerticalLayout.setOnClickListener(v -> onClick.invoke());
        return linearLayoutCreateVerticalLayout;
    }

    public final LinearLayout createListItem(String title, String summary, Integer num, kotlin.jvm.functions.Function0<?> onClick) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(summary, "summary");
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        linearLayout.setClickable(true);
        linearLayout.setFocusable(true);
        linearLayout.setContentDescription(summary.length() == 0 ? title : title + ". " + summary);
        linearLayout.setBackground(createRipple(createRoundedBackground(this, 2130771977, 20), 20, false));
        linearLayout.setMinimumHeight(dp(68));
        linearLayout.setPadding(dp(14), dp(12), dp(10), dp(12));
        // The leading icon is added only when num is non-null, and the summary line only when
        // summary is non-empty.
        if (num != null) {
            ImageView imageViewCreateIconView = createIconView(this, num.intValue());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            layoutParams.setMarginEnd(dp(14));
            linearLayout.addView(imageViewCreateIconView, layoutParams);
        }
        LinearLayout linearLayoutCreateVerticalLayout = createVerticalLayout();
        TextView textViewTitle = createPlainText(title, 17.0f, false);
        FontCache fontCache = FontCache.INSTANCE;
        Context context2 = textViewTitle.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        textViewTitle.setTypeface(fontCache.getTypeface(context2, 500));
        linearLayoutCreateVerticalLayout.addView(textViewTitle);
        if (summary.length() > 0) {
            TextView textViewSummary = createPlainText(summary, 14.0f, true);
            textViewSummary.setPadding(0, dp(2), 0, 0);
            textViewSummary.setMaxLines(3);
            textViewSummary.setEllipsize(TextUtils.TruncateAt.END);
            linearLayoutCreateVerticalLayout.addView(textViewSummary);
        }
        linearLayout.addView(linearLayoutCreateVerticalLayout, new LinearLayout.LayoutParams(0, -2, 1.0f));
        ImageView imageViewCreateTintedImage = createTintedImage(2130837517, 2130771975);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(dp(20), dp(20));
        layoutParams2.setMarginStart(dp(8));
        linearLayout.addView(imageViewCreateTintedImage, layoutParams2);
        linearLayout.setOnClickListener(v -> onClick.invoke());
        // Layout params are set on the item itself, so a parent that adds it without params still
        // gives it full width and an 8dp bottom gap.
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams3.bottomMargin = dp(8);
        linearLayout.setLayoutParams(layoutParams3);
        return linearLayout;
    }

    public static Button createButton$default(ViewFactory viewFactory, String label, boolean z, boolean z1, kotlin.jvm.functions.Function0<?> onClick, int i) {
        if ((i & 2) != 0) {
            z = false;
        }
        // Bit 2 of i defaults z to false, and bit 4 defaults z1 to false.
        boolean z2 = (i & 4) != 0 ? false : z1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
        Context context = viewFactory.context;
        Button button = new Button(context);
        button.setText(label);
        button.setContentDescription(label);
        button.setAllCaps(false);
        button.setTextSize(viewFactory.getTextScale() * 17.0f);
        FontCache fontCache = FontCache.INSTANCE;
        Context context2 = button.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        button.setTypeface(fontCache.getTypeface(context2, z ? 700 : 600));
        button.setLetterSpacing(0.0f);
        // Each state array pairs with the color at the same index, and the disabled color comes
        // first for the same first-match reason. z wins over z2 when both are set.
        button.setTextColor(new ColorStateList(new int[][]{new int[]{-16842910}, new int[0]}, new int[]{context.getColor(2130771975), context.getColor(z ? 2130771992 : z2 ? 2130771974 : 2130771976)}));
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable gradientDrawableRoundedBackground = createRoundedBackground(viewFactory, 2130771977, 28);
        gradientDrawableRoundedBackground.setStroke(viewFactory.dp(1), context.getColor(2130771993));
        // The disabled background has to come before the catch-all empty state set, or it would
        // never be drawn.
        stateListDrawable.addState(new int[]{-16842910}, gradientDrawableRoundedBackground);
        stateListDrawable.addState(new int[0], createRoundedBackground(viewFactory, z ? 2130771968 : 2130771996, 28));
        button.setBackground(viewFactory.createRipple(stateListDrawable, 28, z));
        // A null state list animator removes the Button's default press elevation animation.
        button.setStateListAnimator(null);
        // Both the TextView and the View minimums are set, so the 56dp floor holds whichever one
        // measuring reads.
        button.setMinHeight(viewFactory.dp(56));
        button.setMinimumHeight(viewFactory.dp(56));
        button.setMinWidth(viewFactory.dp(56));
        button.setMinimumWidth(viewFactory.dp(56));
        button.setPadding(viewFactory.dp(18), viewFactory.dp(10), viewFactory.dp(18), viewFactory.dp(10));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = viewFactory.dp(10);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(v -> onClick.invoke());
        return button;
    }

    public final Switch createSwitch(String label, boolean z, kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
        Context context = this.context;
        Switch r0 = new Switch(context);
        r0.setText(label);
        r0.setContentDescription(label);
        r0.setTextSize(getTextScale() * 17.0f);
        FontCache fontCache = FontCache.INSTANCE;
        Context context2 = r0.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        r0.setTypeface(fontCache.getTypeface(context2, 500));
        r0.setTextColor(context.getColor(2130771976));
        GradientDrawable gradientDrawableRoundedBackground = createRoundedBackground(this, 2130771977, 20);
        r0.setBackground(createRipple(gradientDrawableRoundedBackground, 20, false));
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable gradientDrawableRoundedBackground2 = createRoundedBackground(this, 2130771968, 14);
        gradientDrawableRoundedBackground2.setSize(dp(52), dp(28));
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, gradientDrawableRoundedBackground2);
        GradientDrawable gradientDrawableRoundedBackground3 = createRoundedBackground(this, 2130771996, 14);
        gradientDrawableRoundedBackground3.setStroke(dp(2), context.getColor(2130771975));
        gradientDrawableRoundedBackground3.setSize(dp(52), dp(28));
        stateListDrawable.addState(new int[0], gradientDrawableRoundedBackground3);
        r0.setTrackDrawable(stateListDrawable);
        StateListDrawable stateListDrawable2 = new StateListDrawable();
        stateListDrawable2.addState(new int[]{android.R.attr.state_checked}, createSwitchThumb(this, 2130771992));
        stateListDrawable2.addState(new int[0], createSwitchThumb(this, 2130771973));
        r0.setThumbDrawable(stateListDrawable2);
        // Clearing the tint lists lets the track and thumb show their own state-list colors
        // instead of a theme tint.
        r0.setTrackTintList(null);
        r0.setThumbTintList(null);
        r0.setShowText(false);
        r0.setMinHeight(dp(64));
        r0.setPadding(dp(16), dp(10), dp(14), dp(10));
        r0.setSwitchPadding(dp(14));
        // setChecked runs before the listener is attached, so the initial value never reaches
        // callback.
        r0.setChecked(z);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = dp(8);
        r0.setLayoutParams(layoutParams);
        // With a null callback, the switch has no listener at all.
        if (callback != null) {
            r0.setOnCheckedChangeListener((button, checked) -> callback.invoke(checked));
        }
        return r0;
    }

    public final LinearLayout createCard() {
        LinearLayout linearLayoutCreateVerticalLayout = createVerticalLayout();
        linearLayoutCreateVerticalLayout.setBackground(createRoundedBackground(this, 2130771977, 20));
        linearLayoutCreateVerticalLayout.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = dp(8);
        linearLayoutCreateVerticalLayout.setLayoutParams(layoutParams);
        return linearLayoutCreateVerticalLayout;
    }

    public final PageLayout createPage(String title, kotlin.jvm.functions.Function0<?> onBack) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onBack, "onBack");
        LinearLayout linearLayoutCreateVerticalLayout = createVerticalLayout();
        Context context = this.context;
        linearLayoutCreateVerticalLayout.setBackgroundColor(context.getColor(2130771970));
        linearLayoutCreateVerticalLayout.setFocusableInTouchMode(true);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(16);
        linearLayout.setPadding(dp(10), dp(10), dp(10), dp(6));
        // Mask 12 sets bits 4 and 8, so the 0 passed here is ignored and the default background is
        // used.
        linearLayout.addView(createIconButton$default(this, 2130837512, "Back", 0, onBack, 12), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView textView = new TextView(context);
        textView.setText(title);
        FontCache fontCache = FontCache.INSTANCE;
        Context context2 = textView.getContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        textView.setTypeface(fontCache.getTypeface(context2, 700));
        textView.setTextColor(context.getColor(2130771976));
        textView.setLetterSpacing(-0.01f);
        textView.setMaxLines(1);
        // With a single line allowed, a long title shrinks from 25 down to 16 in steps of 1
        // instead of wrapping.
        textView.setAutoSizeTextTypeUniformWithConfiguration(16, 25, 1, 2);
        textView.setPadding(dp(14), 0, dp(4), 0);
        textView.setGravity(16);
        linearLayout.addView(textView, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        linearLayoutCreateVerticalLayout.addView(linearLayout);
        LinearLayout linearLayoutCreateVerticalLayout2 = createVerticalLayout();
        linearLayoutCreateVerticalLayout2.setPadding(dp(14), dp(8), dp(14), dp(28));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(true);
        GradientDrawable gradientDrawableRoundedBackground = createRoundedBackground(this, 2130771968, 2);
        gradientDrawableRoundedBackground.setAlpha(150);
        scrollView.setVerticalScrollbarThumbDrawable(gradientDrawableRoundedBackground);
        scrollView.setScrollBarSize(dp(3));
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(dp(18));
        scrollView.addView(linearLayoutCreateVerticalLayout2);
        // Height 0 with weight 1 lets the scroll view fill the space the header leaves.
        linearLayoutCreateVerticalLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // The values are passed in this order: page root, scrolling content container, scroll
        // view, header row.
        return new PageLayout(linearLayoutCreateVerticalLayout, linearLayoutCreateVerticalLayout2, scrollView, linearLayout);
    }

    public final LinearLayout createGrid(List<? extends View> cells, int i) {
        LinearLayout linearLayoutCreateVerticalLayout = createVerticalLayout();
        // Split the cells into rows of at most two
        ArrayList<List> rows;
        // For 5 cells, fullRows is 2 and partialRow is 1, so the list gets capacity 3 and the rows
        // come out as [0,1], [2,3], [4].
        if (cells instanceof RandomAccess) {
            int size = cells.size();
            int fullRows = size / 2;
            int partialRow = size % 2 == 0 ? 0 : 1;
            rows = new ArrayList<>(fullRows + partialRow);
            // The start >= 0 test ends the loop if start += 2 overflows past Integer.MAX_VALUE,
            // instead of reading from negative indexes.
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
            // Lists without RandomAccess are chunked through their iterator, so get(k) is never
            // called on them; each chunk becomes one row.
            rows = new ArrayList<>();
            Iterator iterator = cells.iterator();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(iterator, "iterator");
            Iterator chunks = kotlin.collections.CollectionsKt.chunked(cells, 2).iterator();
            while (chunks.hasNext()) {
                rows.add((List) chunks.next());
            }
        }
        for (List list : rows) {
            LinearLayout linearLayout = new LinearLayout(linearLayoutCreateVerticalLayout.getContext());
            linearLayout.setBaselineAligned(false);
            int i2 = 0;
            for (Object obj : list) {
                int i3 = i2 + 1;
                if (i2 < 0) {
                    kotlin.collections.CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                View view = (View) obj;
                // Every cell gets width 0 and weight 1, so cells in a row share the width equally.
                // i is the cell height in dp, not pixels.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, dp(i), 1.0f);
                if (i2 > 0) {
                    layoutParams.setMarginStart(dp(10));
                }
                linearLayout.addView(view, layoutParams);
                i2 = i3;
            }
            // A lone cell in the last row gets an empty spacer with the same weight and margin.
            // The cell then keeps half the width and lines up with the left column above, instead
            // of stretching across the row.
            if (list.size() == 1) {
                View view2 = new View(linearLayout.getContext());
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, 0, 1.0f);
                layoutParams2.setMarginStart(dp(10));
                linearLayout.addView(view2, layoutParams2);
            }
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams3.bottomMargin = dp(10);
            linearLayoutCreateVerticalLayout.addView(linearLayout, layoutParams3);
        }
        return linearLayoutCreateVerticalLayout;
    }

    public static final LayerDrawable createSwitchThumb(ViewFactory viewFactory, int i) {
        Context context = viewFactory.context;
        // Layer 0 is transparent and only gives the thumb its intrinsic 26x28dp size, which
        // matches the 28dp track height. Layer 1 is the visible 20dp circle placed inside it.
        LayerDrawable layerDrawable = new LayerDrawable(new GradientDrawable[]{new GradientDrawable(), new GradientDrawable()});
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
        gradientDrawable.setColor(0);
        gradientDrawable.setSize(viewFactory.dp(26), viewFactory.dp(28));
        GradientDrawable gradientDrawable2 = (GradientDrawable) layerDrawable.getDrawable(1);
        gradientDrawable2.setShape(1);
        gradientDrawable2.setColor(context.getColor(i));
        layerDrawable.setLayerSize(1, viewFactory.dp(20), viewFactory.dp(20));
        layerDrawable.setLayerGravity(1, 17);
        return layerDrawable;
    }

    public final Drawable getTintedDrawable(int drawable, int color) {
        Context context = this.context;
        Drawable drawable2 = context.getDrawable(drawable);
        if (drawable2 == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        // mutate() gives this drawable its own state, so the tint does not spill onto other
        // drawables loaded from the same resource. A missing resource throws
        // IllegalArgumentException instead of returning null.
        Drawable drawableMutate = drawable2.mutate();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(drawableMutate, "mutate(...)");
        drawableMutate.setTint(context.getColor(color));
        return drawableMutate;
    }

    public final GradientDrawable createOvalDrawable(int i, int i2) {
        Context context = this.context;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(1);
        gradientDrawable.setColor(context.getColor(i));
        gradientDrawable.setSize(dp(i2), dp(i2));
        return gradientDrawable;
    }

    public static GradientDrawable createRoundedBackground(ViewFactory viewFactory, int i, int i2) {
        viewFactory.getClass();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(viewFactory.context.getColor(i));
        gradientDrawable.setCornerRadius(viewFactory.dp(i2));
        return gradientDrawable;
    }

    public final int dp(int i) {
        float f = this.context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input. At
        // density 2.625, dp(7) is 18.375 + 0.5 = 18.875, which becomes 18.
        return (int) ((i * f) + 0.5f);
    }

    public final float getTextScale() {
        Context applicationContext = this.context.getApplicationContext();
        App app = applicationContext instanceof App ? (App) applicationContext : null;
        ChatConfig config;
        int textSize;
        // Size 17 is used when the application context is not App or the store has no config.
        // Dividing by 17 turns the result into a multiplier on each base size: if i0.c_2.n
        // returned 20, a 17 base size becomes 20.
        if (app != null && (config = app.getStore().chatConfig()) != null) {
            textSize = config.textSize;
        } else {
            textSize = 17;
        }
        return kotlin.ranges.RangesKt.coerceIn(textSize, 14, 26) / 17.0f;
    }

    // Short names the screens use for the builders above.

    public final GradientDrawable createRoundedBackground(int color, int radiusDp) {
        return createRoundedBackground(this, color, radiusDp);
    }

    public final RippleDrawable rippled(Drawable drawable, int radiusDp, boolean onAccent) {
        return createRipple(drawable, radiusDp, onAccent);
    }

    public final TextView label(String value, int color, float size, int weight) {
        return createCapsLabel(value, color, size, weight);
    }

    public final TextView createStyledText(String value, int color, float size, int weight) {
        return createCapsLabel(value, color, size, weight);
    }

    public final TextView createLabel(String value) {
        return createLabel$default(this, value, 0, 0.0f, 6);
    }

    public final TextView createBodyText(String value) {
        return createBodyText$default(this, value, 0.0f, 2);
    }

    public final TextView createBodyText(String value, float size) {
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
        return createStyledText(value, 22.0f, 700);
    }

    public final TextView heading(String value, float size, int weight) {
        return createStyledText(value, size, weight);
    }

    public final TextView section(String label) {
        return createSectionHeader(label);
    }

    public final Button button(String label, kotlin.jvm.functions.Function0<?> onClick) {
        return createButton$default(this, label, false, false, onClick, 0);
    }

    public final Button button(String label, boolean primary, kotlin.jvm.functions.Function0<?> onClick) {
        return createButton$default(this, label, primary, false, onClick, 0);
    }

    public final LinearLayout buttonRow(View... buttons) {
        return createRow(buttons);
    }

    public final EditText input(int inputType, String hint, String value) {
        return createTextField(inputType, hint, value);
    }

    public final Switch toggle(String label, boolean checked, kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> onChange) {
        return createSwitch(label, checked, onChange);
    }

    public final GradientDrawable rounded(int color) {
        return createRoundedBackground(this, color, 20);
    }

    public final LinearLayout row(String title, String summary, Integer icon, kotlin.jvm.functions.Function0<?> onClick) {
        return createListItem(title, summary, icon, onClick);
    }

    // The builders with optional arguments under the names Java callers use; each set bit of the
    // last argument takes that argument's default, as in the $default forms above.

    public static EditText createEditText(ViewFactory viewFactory, String hint, String value, int inputType, int defaults) {
        return createEditText$default(viewFactory, hint, value, inputType, defaults);
    }

    public static TextView createTitleText(ViewFactory viewFactory, String value, float size, int defaults) {
        return createTitleText$default(viewFactory, value, size, defaults);
    }

    public static ImageButton createIconButton(ViewFactory viewFactory, int icon, String description, int background, kotlin.jvm.functions.Function0<?> action, int defaults) {
        return createIconButton$default(viewFactory, icon, description, background, action, defaults);
    }

    public static LinearLayout createSettingRow(ViewFactory viewFactory, String title, int icon, String summary, boolean filled, kotlin.jvm.functions.Function0<?> onClick, int defaults) {
        return createSettingRow$default(viewFactory, title, icon, summary, filled, onClick, defaults);
    }

    public static TextView createLabel(ViewFactory viewFactory, String value, int color, float size, int defaults) {
        return createLabel$default(viewFactory, value, color, size, defaults);
    }

    public static TextView createBodyText(ViewFactory viewFactory, String value, float size, int defaults) {
        return createBodyText$default(viewFactory, value, size, defaults);
    }

    public static TextView textBlock(ViewFactory viewFactory, String value, float size, int defaults) {
        return createBodyText$default(viewFactory, value, size, defaults);
    }

    public static Button createButton(ViewFactory viewFactory, String label, boolean primary, boolean destructive, kotlin.jvm.functions.Function0<?> onClick, int defaults) {
        return createButton$default(viewFactory, label, primary, destructive, onClick, defaults);
    }

    public static Button button(ViewFactory viewFactory, String label, boolean primary, boolean destructive, kotlin.jvm.functions.Function0<?> onClick, int defaults) {
        return createButton$default(viewFactory, label, primary, destructive, onClick, defaults);
    }
}
