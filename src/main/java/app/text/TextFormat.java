package app.text;

import android.view.ViewGroup;

import app.drawer.ViewFactory;

/** Small text and layout helpers of the herd screens. */
public final class TextFormat {
    private TextFormat() {
    }

    /** "3 WAITING ON YOU": the count followed by its label. */
    public static String countLabel(int count, String label) {
        return count + label;
    }

    /** The same as {@link #countLabel}. */
    public static String numberThen(int count, String text) {
        return count + text;
    }

    /** {@code prefix + count + suffix}, e.g. " · 2 redacted". */
    public static String wrapCount(int count, String prefix, String suffix) {
        return prefix + count + suffix;
    }

    /** {@code prefix + count + text}. */
    public static String numberBetween(int count, String prefix, String text) {
        return prefix + count + text;
    }

    public static String withSuffix(int value, String suffix) {
        return value + suffix;
    }

    public static String surround(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    public static String join(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** Sets the start margin to {@code units} reference units of the kit. */
    public static void setMarginStart(int units, ViewFactory factory, ViewGroup.MarginLayoutParams params) {
        params.setMarginStart(factory.scale(units));
    }

    /** Same as {@link #setMarginStart}. */
    public static void applyMargins(int units, ViewFactory factory, ViewGroup.MarginLayoutParams params) {
        setMarginStart(units, factory, params);
    }
}
