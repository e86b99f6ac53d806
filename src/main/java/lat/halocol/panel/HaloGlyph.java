/*
 * Draws a small icon chosen by a symbol string: a filled rounded square in the frame colour, then
 * a stroked line figure in the glyph colour. Both are laid out in a 28-by-28 design space that is
 * scaled to the bounds. Figures are built from polylines through the path helper, plus a circle or
 * arc for two symbols, and an unknown symbol falls back to three horizontal bars. Changing alpha
 * or the colour filter invalidates the drawable so it repaints.
 */
package lat.halocol.panel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class HaloGlyph extends Drawable {
    private final String symbol;
    private final int color;
    private final int frame;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    HaloGlyph(String symbol, int color, int frame) {
        this.symbol = symbol;
        this.color = color;
        this.frame = frame;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The save is paired with the restore at the end so the translate and scale do not carry
        // over to later drawing on the canvas.
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Non-square bounds stretch the figure, so 56x28 bounds scale x by 2 and y by 1.
        canvas.scale(bounds.width() / 28f, bounds.height() / 28f);
        // The paint is shared, so style, width, joins and colour are set again on every draw; each
        // colour's alpha is scaled by the caller's.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(frame);
        paint.setAlpha(Color.alpha(frame) * alpha / 255);
        canvas.drawRoundRect(0, 0, 28, 28, 5, 5, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        // A null symbol throws NullPointerException here, because a switch on a String calls
        // hashCode.
        switch (symbol) {
            case "▤":
                path(canvas, 7, 6, 21, 6, 21, 22, 7, 22, 7, 6);
                path(canvas, 10, 10, 18, 10); path(canvas, 10, 14, 18, 14); path(canvas, 10, 18, 16, 18);
                break;
            case "⚙":
                canvas.drawCircle(14, 14, 5, paint);
                path(canvas, 14, 5, 14, 8); path(canvas, 14, 20, 14, 23); path(canvas, 5, 14, 8, 14); path(canvas, 20, 14, 23, 14);
                path(canvas, 8, 8, 10, 10); path(canvas, 18, 18, 20, 20); path(canvas, 8, 20, 10, 18); path(canvas, 18, 10, 20, 8);
                break;
            case "▶":
                path(canvas, 9, 6, 21, 14, 9, 22, 9, 6);
                break;
            case "▱":
                path(canvas, 6, 8, 11, 6, 17, 8, 22, 6, 22, 20, 17, 22, 11, 20, 6, 22, 6, 8);
                path(canvas, 11, 6, 11, 20); path(canvas, 17, 8, 17, 22);
                break;
            case "↻":
                // The arc runs clockwise from 0 to 315 degrees, leaving a 45-degree gap at the
                // upper right next to the arrowhead.
                canvas.drawArc(6, 6, 22, 22, 0, 315, false, paint);
                path(canvas, 20, 7, 20, 12, 25, 12);
                break;
            case "➜":
                path(canvas, 6, 14, 21, 14, 15, 8); path(canvas, 21, 14, 15, 20);
                break;
            case "❄":
                path(canvas, 10, 7, 10, 21); path(canvas, 18, 7, 18, 21);
                break;
            default:
                path(canvas, 6, 8, 22, 8); path(canvas, 6, 14, 22, 14); path(canvas, 6, 20, 22, 20);
                break;
        }
        canvas.restore();
    }

    /**
     * Joins consecutive x,y pairs into segments, so (a,b,c,d,e,f) draws a,b to c,d and c,d to e,f.
     * Coordinates must come in pairs, and fewer than two pairs draws nothing.
     */
    private void path(Canvas canvas, float... points) {
        for (int i = 2; i < points.length; i += 2) {
            canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
        }
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
