package se.belveza.Infoping.Extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import se.belveza.Infoping.Helpers.RandomHelper;

/**
 * Class to take a Scrollview & give it with maximum height (dp), Currently size is hard coded.
 * When the scrollview reaches this height, it will extend no further, but the user will be able to scroll upwards to access previously hidden content.
 */
public class MaxHeightScrollView extends ScrollView {
    Context context;

    public MaxHeightScrollView(Context context) {
        super(context);
        this.context = context;
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored. Height is always capped at 90dp via AT_MOST, and
        // the content scrolls beyond that.
        MaxHeightScrollView.super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(RandomHelper.dpToPx(90,context), MeasureSpec.AT_MOST));
    }
}
