/*
 * Draws a diamond logo on black, with its palette chosen once in the constructor from the TimeSlot
 * ordinal. All shapes are built once in a 480-unit reference space, and onDraw scales the canvas
 * to the view width. In outline mode only a dashed inner diamond is drawn. Otherwise DUSK adds two
 * stacked circles and NIGHT adds a crescent and seven dots behind a filled diamond. The diamond is
 * then crossed by guide lines and outlined.
 */
package app.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import dev.dalsavik.herdr.ui.HerdActivity;

import kotlin.NoWhenBranchMatchedException;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class LogoView extends View {
    public final boolean outlineOnly;
    public final TimeSlot theme;
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint gradientPaint;
    /**
     * The outer diamond spans x 10 to 470 and y 170 to 400 in reference units.
     */
    public final Path diamondPath;
    /**
     * The smaller inner diamond spans x 38 to 442 and y 202 to 332, and only outline mode draws
     * it.
     */
    public final Path innerPath;
    public final List<float[]> guideLines;
    public final int[] colors;

    public LogoView(HerdActivity activity, TimeSlot logoTheme, boolean outlineOnly) {
        super(activity);
        this.theme = logoTheme;
        this.outlineOnly = outlineOnly;
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f);
        this.strokePaint = p;
        this.gradientPaint = new Paint();
        Path dPath = new Path();
        dPath.moveTo(240.0f, 170.0f);
        dPath.lineTo(470.0f, 285.0f);
        dPath.lineTo(240.0f, 400.0f);
        dPath.lineTo(10.0f, 285.0f);
        dPath.close();
        this.diamondPath = dPath;
        Path iPath = new Path();
        iPath.moveTo(240.0f, 202.0f);
        iPath.lineTo(442.0f, 268.0f);
        iPath.lineTo(240.0f, 332.0f);
        iPath.lineTo(38.0f, 268.0f);
        iPath.close();
        this.innerPath = iPath;
        // Each array holds x0, y0, x1, y1. The first three lines have slope 1/2 and the last three
        // slope -1/2, so each runs parallel to one pair of the diamond's edges.
        this.guideLines = kotlin.collections.CollectionsKt.listOf(new float[][]{new float[]{182.5f, 198.75f, 412.5f, 313.75f}, new float[]{125.0f, 227.5f, 355.0f, 342.5f}, new float[]{67.5f, 256.25f, 297.5f, 371.25f}, new float[]{297.5f, 198.75f, 67.5f, 313.75f}, new float[]{355.0f, 227.5f, 125.0f, 342.5f}, new float[]{412.5f, 256.25f, 182.5f, 371.25f}});
        // The colors are chosen by ordinal: index 0 is the gradient top, 1 the fill, 2 the stroke.
        // Reordering TimeSlot changes them, and a fifth constant throws.
        int ordinal = logoTheme.ordinal();
        if (ordinal == 0) {
            this.colors = new int[]{-15457222, -15919072, -14535622};
        } else if (ordinal == 1) {
            // -16777216 equals Color.BLACK, so for this slot and ordinal 3 onDraw skips the
            // gradient.
            this.colors = new int[]{-16777216, -15986676, -14800354};
        } else if (ordinal == 2) {
            this.colors = new int[]{-12904694, -14937590, -12966376};
        } else if (ordinal == 3) {
            this.colors = new int[]{-16777216, -16447734, -15459810};
        } else {
            throw new NoWhenBranchMatchedException();
        }
        // The logo is decorative, so screen readers skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Shapes are drawn in a 480-unit-wide space and scaled to the view width.
        float width = getWidth() / 480.0f;
        float gradientHeight = 380.0f * width;
        canvas.drawColor(Color.BLACK);
        if (this.colors[0] != Color.BLACK) {
            // The gradient fades from colors[0] to fully transparent. CLAMP keeps the transparent
            // end below gradientHeight, so the black fill shows there.
            this.gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, gradientHeight, this.colors[0], 0, Shader.TileMode.CLAMP));
            canvas.drawRect(0.0f, 0.0f, getWidth(), gradientHeight, this.gradientPaint);
        }
        // Saving before scaling lets both return paths restore the unscaled canvas.
        canvas.save();
        canvas.scale(width, width);
        if (this.outlineOnly) {
            this.strokePaint.setColor(-12961741);
            Paint paint = this.strokePaint;
            paint.setPathEffect(new DashPathEffect(new float[]{6.0f, 6.0f}, 0.0f));
            canvas.drawPath(this.innerPath, this.strokePaint);
            // strokePaint is shared with the normal drawing path, so the dash is cleared here;
            // otherwise the next full draw would dash the outline.
            this.strokePaint.setPathEffect(null);
            canvas.restore();
            return;
        }
        if (this.theme == TimeSlot.DUSK) {
            this.fillPaint.setColor(1508414810);
            // These circles are drawn before the diamond, so the diamond fill covers their lower
            // part.
            canvas.drawCircle(240.0f, 190.0f, 70.0f, this.fillPaint);
            this.fillPaint.setColor(-2131578758);
            canvas.drawCircle(240.0f, 190.0f, 42.0f, this.fillPaint);
        }
        if (this.theme == TimeSlot.NIGHT) {
            this.fillPaint.setColor(-638982954);
            canvas.drawCircle(389.0f, 149.0f, 17.0f, this.fillPaint);
            this.fillPaint.setColor(Color.BLACK);
            // A black circle offset by (12, -6) covers most of the previous one and leaves a
            // crescent.
            canvas.drawCircle(401.0f, 143.0f, 17.0f, this.fillPaint);
            this.fillPaint.setColor(-1712001050);
            for (Pair point : (List<Pair>) kotlin.collections.CollectionsKt.listOf(new Pair[]{new Pair(60, 150), new Pair(140, 178), new Pair(250, 140), new Pair(310, 190), new Pair(440, 200), new Pair(28, 220), new Pair(200, 196)})) {
                canvas.drawCircle(((Number) point.getFirst()).intValue(), ((Number) point.getSecond()).intValue(), 1.4f, this.fillPaint);
            }
        }
        // The order matters: fill first, then guide lines, then the outline on top.
        this.fillPaint.setColor(this.colors[1]);
        canvas.drawPath(this.diamondPath, this.fillPaint);
        this.strokePaint.setColor(this.colors[2]);
        // setColor resets alpha to the color's own, so alpha is lowered after it and set back to
        // 255 before the outline.
        this.strokePaint.setAlpha(140);
        for (float[] line : this.guideLines) {
            canvas.drawLine(line[0], line[1], line[2], line[3], this.strokePaint);
        }
        this.strokePaint.setAlpha(255);
        canvas.drawPath(this.diamondPath, this.strokePaint);
        canvas.restore();
    }
}
