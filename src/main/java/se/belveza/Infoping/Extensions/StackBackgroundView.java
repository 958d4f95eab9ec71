/*
 * Draws two overlapping rounded rectangles beneath the children. The first covers the full view in
 * the border colour; the second is white, with its bottom raised by 2dp, so only a strip of border
 * shows at the bottom. Bounds are recomputed on every layout. Children paint over the result
 * because onDraw runs before they are dispatched.
 */
package se.belveza.Infoping.Extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.R;

/**
 * A RelativeLayout that draws a rounded white background with a border-coloured strip along its bottom edge.
 */
public class StackBackgroundView extends RelativeLayout {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF mBound = new RectF();
    private final RectF mInnerBound = new RectF();
    private int innerPadding = 0;

    public StackBackgroundView(Context context) {
        this(context, null);
    }

    public StackBackgroundView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        radius = getResources().getDimension(R.dimen.stack_corner_radius);
        // ViewGroups skip onDraw by default. Without this line the background would never be
        // painted.
        setWillNotDraw(false);
        innerPadding = RandomHelper.dpToPx(2, context);
    }

    public StackBackgroundView(Context context, AttributeSet attributeSet, int defStyle) {
        // defStyle is ignored.
        this(context, attributeSet);
    }

    private final float radius;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mBound.set(0f, 0f, getWidth(), getHeight());
        // The inner rectangle shares the top and sides, so the border shows only as a band
        // innerPadding high along the bottom edge.
        mInnerBound.set(0f, 0f, mBound.right, mBound.bottom - innerPadding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The border colour is resolved on every draw, and the paint is reset to white for the
        // inner fill.
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.IPStackBorderColor));
        canvas.drawRoundRect(mBound, radius, radius, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(mInnerBound, radius, radius, mPaint);
    }
}
