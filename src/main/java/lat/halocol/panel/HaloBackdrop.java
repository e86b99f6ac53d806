/*
 * Paints an opaque dark backdrop: a diagonal gradient, a faint radial glow near the top right,
 * then thin horizontal rules with short ticks at the right edge. Both shaders are rebuilt only
 * when the bounds change. draw reuses one paint for all layers.
 */
package lat.halocol.panel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class HaloBackdrop extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Shader base;
    private Shader glow;
    private int alpha = 255;

    HaloBackdrop(float density) {
        this.density = density;
    }

    @Override protected void onBoundsChange(Rect bounds) {
        // Empty bounds keep the earlier shaders, and before the first non-empty bounds both are
        // null, so draw fills plain black.
        if (bounds.isEmpty()) return;
        base = new LinearGradient(0, 0, bounds.width(), bounds.height(),
                0xFF081E31, 0xFF030B13, Shader.TileMode.CLAMP);
        glow = new RadialGradient(bounds.width() * .75f, bounds.height() * .10f,
                Math.max(bounds.width(), bounds.height()) * .55f, 0x30246686, 0x00141C2D, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The grid lines leave their translucent colour on the shared paint; the gradients need
        // it opaque again, at the caller's alpha, or every later frame draws them faded.
        paint.setColor(Color.BLACK);
        paint.setAlpha(alpha);
        paint.setShader(base);
        canvas.drawRect(b, paint);
        paint.setShader(glow);
        canvas.drawRect(b, paint);
        paint.setShader(null);
        paint.setColor(0x114E96B5);
        // The rule colour's own 0x11 alpha is scaled by the caller's, so alpha 128 gives
        // 17*128/255 = 8.
        paint.setAlpha(0x11 * alpha / 255);
        paint.setStrokeWidth(density);
        for (int i = 1; i <= 8; i++) {
            // Eight rules sit at ninths of the height, leaving the top and bottom edges bare.
            float y = b.height() * i / 9f;
            canvas.drawLine(0, y, b.width(), y, paint);
            // Each tick starts at 83% of the width, nine density units above its rule.
            canvas.drawLine(b.width() * .83f, y - density * 9, b.width(), y - density * 9, paint);
        }
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
