/*
 * Draws a pie chart from the list handed to setValues, which is kept as given and redrawn through
 * invalidate. onDraw sums the counts, fits the largest square inside the padding and centres it,
 * then draws one filled wedge per slice in its colour. Each wedge starts where the previous one
 * ended. The Paint and RectF are reused on every draw.
 */
package se.belveza.Infoping.Helpers.PacPie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie chart: each slice's share of the circle is its count over the sum of all counts, drawn
 * clockwise from the top in list order.
 */
public class Pacpie extends View {

    private List<PacpieSlice> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public Pacpie(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValues(List<PacpieSlice> slices) {
        this.slices = slices;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for (PacpieSlice slice : slices) total += slice.count;
        // An empty list, or counts that sum to zero or less, draws nothing. This also keeps the
        // divisions below from dividing by zero.
        if (total <= 0) return;

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: content 200 wide and 100 high gives a 100 square whose left edge sits 50 past
        // the left padding.
        float size = Math.min(width, height);
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        oval.set(left, top, left + size, top + size);

        // Android measures angles clockwise from three o'clock, so -90 starts at twelve. With
        // counts 1 and 3, the wedges sweep 90 and 270 degrees.
        float start = -90;
        for (PacpieSlice slice : slices) {
            float sweep = 360 * slice.count / total;
            paint.setColor(slice.color);
            // useCenter true closes each arc through the centre, which turns it into a wedge.
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
