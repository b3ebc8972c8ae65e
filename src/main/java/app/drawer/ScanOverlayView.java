/*
 * Draws eight strokes, two at each corner, forming L-shaped brackets whose arms are corner pixels
 * long; the view is decorative and hidden from accessibility services.
 */
package app.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The four corner brackets drawn over the camera preview while scanning. */
public final class ScanOverlayView extends View {
    private final int corner;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanOverlayView(Context context, int corner, int stroke, int color) {
        super(context);
        this.corner = corner;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke width keeps each stroke fully inside the bounds instead of
        // half clipped; with stroke 4 on a 200-wide view, the lines run from x=2 to x=198.
        float inset = paint.getStrokeWidth() / 2;
        float w = getWidth() - inset;
        float h = getHeight() - inset;
        canvas.drawLine(inset, inset, inset + corner, inset, paint);
        canvas.drawLine(inset, inset, inset, inset + corner, paint);
        canvas.drawLine(w, inset, w - corner, inset, paint);
        canvas.drawLine(w, inset, w, inset + corner, paint);
        canvas.drawLine(inset, h, inset + corner, h, paint);
        canvas.drawLine(inset, h, inset, h - corner, paint);
        canvas.drawLine(w, h, w - corner, h, paint);
        canvas.drawLine(w, h, w, h - corner, paint);
    }
}
