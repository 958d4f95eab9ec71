/*
 * Paints a drawable that first fills the whole canvas with one solid colour (white unless setColor
 * changes it) and then draws an optional drawable resource stretched over it. The stretch
 * rectangle is taken from the canvas size on the first draw after construction or after a
 * setImageResource call, then reused.
 */
package se.belveza.Infoping.Extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class BackgroundDrawable extends Drawable {
    private int res;
    private int color;
    private Drawable drawable;
    private Rect rect;
    private boolean firstDraw;
    private Context context;

    public BackgroundDrawable(Context context) {
        this.context = context;
        color = Color.WHITE;
        rect = new Rect();
        firstDraw = true;
    }

    public BackgroundDrawable(Context context, @DrawableRes int res) {
        this.context = context;
        setImageResource(res);
        color = Color.WHITE;
        rect = new Rect();
        firstDraw = true;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setImageResource(@DrawableRes int res) {
        // res starts at 0, so a first call with 0 loads nothing: drawable stays null and only the
        // colour is painted. Repeating the current id skips the reload.
        if (this.res != res) {
            this.res = res;
            drawable = ContextCompat.getDrawable(context, res);
        }

        firstDraw = true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Bounds come from the canvas, not getBounds. A later canvas of another size keeps the old
        // rectangle until setImageResource resets the flag.
        if (firstDraw) {
            firstDraw = false;
            rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        }

        canvas.drawColor(color);
        if (drawable != null) {
            drawable.setBounds(rect);
            drawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
