/*
 * Draws the floating ball icon as a gradient-filled circle, an inner translucent white ring and a
 * bold white "U", all sized from the view's current width and height on every draw.
 */
package app.assist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

/**
 * 悬浮球图标：渐变圆 + 描边 + 「U」字。
 *
 * <p>使用软件图层绘制。</p>
 */
public final class BallIconView extends View {

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint;
    public final Paint textPaint;

    public BallIconView(Context c) {
        super(c);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(3f);
        this.strokePaint.setColor(Color.argb(0xAA, 0xFF, 0xFF, 0xFF));

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // Radius is half the shorter side so the circle fits non-square views, e.g. 100x80 gives
        // r=40 centered at (50,40).
        float r = Math.min(w, h) / 2f;

        // The shader is rebuilt on each draw so the diagonal gradient, top-left to bottom-right,
        // follows the current size.
        Shader shader = new LinearGradient(0, 0, w, h,
                new int[]{Color.parseColor("#8A6CFF"), Color.parseColor("#2FA8FF")},
                null, Shader.TileMode.CLAMP);
        fillPaint.setShader(shader);
        fillPaint.setStyle(Paint.Style.FILL);
        // Fill is inset 3px and the 3px ring is centered 7px in, so the ring sits inside the fill
        // edge.
        c.drawCircle(cx, cy, r - 3, fillPaint);
        c.drawCircle(cx, cy, r - 7, strokePaint);

        textPaint.setTextSize(r * 0.92f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative, so subtracting the midpoint of ascent and descent centers the glyph
        // vertically on cy.
        float base = cy - (fm.ascent + fm.descent) / 2f;
        c.drawText("U", cx, base, textPaint);
    }
}
