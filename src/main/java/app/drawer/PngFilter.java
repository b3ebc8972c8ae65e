/*
 * Accepts a file only when the text after the last dot is exactly "png": "IMAGE.PNG" and names
 * with no dot are both rejected.
 */
package app.drawer;

import java.io.File;
import java.io.FileFilter;

import kotlin.jvm.internal.Intrinsics;

public final class PngFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        Intrinsics.checkNotNull(file);
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        return kotlin.text.StringsKt.substringAfterLast(name, '.', "").equals("png");
    }
}
