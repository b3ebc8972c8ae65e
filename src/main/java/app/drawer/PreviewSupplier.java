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

    public PreviewSupplier(DesignPreviewActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Context context = this.activity;
        switch (this.kind) {
            case 0:
                ImageView imageView = new ImageView(context);
                // -16777216 is 0xFF000000, opaque black.
                imageView.setBackgroundColor(-16777216);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return imageView;
            default:
                // This is null when external storage is unavailable, and then the result falls
                // back to y.s_2.a.
                File externalFilesDir = context.getExternalFilesDir("preview");
                List list = null;
                File[] fileArrListFiles = externalFilesDir != null ? externalFilesDir.listFiles(new PngFilter()) : null;
                if (fileArrListFiles != null) {
                    SortComparator sortComparator = new SortComparator(2);
                    if (fileArrListFiles.length != 0) {
                        // The listing is sorted as a copy. An empty array skips the copy, and
                        // arrays of one element skip the sort.
                        Object objCopyOf = Arrays.copyOf(fileArrListFiles, fileArrListFiles.length);
                        Intrinsics.checkNotNullExpressionValue(objCopyOf, "copyOf(...)");
                        File[] fileArr = (File[]) objCopyOf;
                        if (fileArr.length > 1) {
                            Arrays.sort(fileArr, sortComparator);
                        }
                        list = java.util.Arrays.asList((Object[]) fileArr);
                    } else {
                        list = java.util.Arrays.asList((Object[]) fileArrListFiles);
                    }
                }
                // A null list, from a missing directory or a failed listing, is replaced by
                // y.s_2.a, so the result is never null.
                return list == null ? java.util.Collections.emptyList() : list;
        }
    }
}
