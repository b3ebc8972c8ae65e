package app.drawer;

import android.content.Context;
import android.widget.ImageView;

import app.actions.SortComparator;
import kotlin.jvm.functions.Function0;

import dev.dalsavik.herdr.ui.DesignPreviewActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * With kind 0, run returns a black FIT_CENTER ImageView. With any other kind it returns the PNG
 * files from the "preview" external files directory.
 */
public final class PreviewSupplier implements Function0 {
    public final int kind;
    public final DesignPreviewActivity activity;

    public PreviewSupplier(DesignPreviewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Context context = this.activity;
        switch (this.kind) {
            case 0:
                ImageView imageView = new ImageView(context);
                imageView.setBackgroundColor(android.graphics.Color.BLACK);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return imageView;
            default:
                // This is null when external storage is unavailable, and then the result falls
                // back to an empty list.
                File externalFilesDir = context.getExternalFilesDir("preview");
                List list = null;
                File[] files = externalFilesDir != null ? externalFilesDir.listFiles(new PngFilter()) : null;
                if (files != null) {
                    SortComparator sortComparator = new SortComparator(2);
                    if (files.length != 0) {
                        // The listing is sorted as a copy. An empty array skips the copy, and
                        // arrays of one element skip the sort.
                        File[] sorted = Arrays.copyOf(files, files.length);
                        Intrinsics.checkNotNullExpressionValue(sorted, "copyOf(...)");
                        if (sorted.length > 1) {
                            Arrays.sort(sorted, sortComparator);
                        }
                        list = java.util.Arrays.asList(sorted);
                    } else {
                        list = java.util.Arrays.asList(files);
                    }
                }
                // A null list, from a missing directory or a failed listing, is replaced by
                // an empty list, so the result is never null.
                return list == null ? java.util.Collections.emptyList() : list;
        }
    }
}
