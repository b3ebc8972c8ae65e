package dev.dalsavik.dictation;

/**
 * Ordinals follow declaration order, so reordering changes any stored ordinal.
 */
public enum ComposeMode {
    CHAT,
    DRAFT,
    DISCARDED;
}
