package app.drawer;

import dev.dalsavik.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring gauge: a dim full circle with an accent arc over it for {@code fraction} of the turn,
 * starting at the top and running clockwise. Fractions above 1 draw a full ring.
 */
public final class GaugeView extends View {
    private final float fraction;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public GaugeView(Context context, float fraction, int strokeWidth) {
        super(context);
        this.fraction = Float.isNaN(fraction) ? 0f : Math.max(0f, Math.min(1f, fraction));
        for (Paint paint : new Paint[]{track, arc}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        track.setColor(context.getColor(R.color.track));
        arc.setColor(context.getColor(R.color.accent));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = track.getStrokeWidth() / 2f;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(bounds, track);
        canvas.drawArc(bounds, -90f, 360f * fraction, false, arc);
    }
}
