/*
 * Resizes a ViewPager to the natural height of the page passed to measureCurrentView, clamped to
 * 50–250dp. The first measure applies that height directly. Later measures animate the layout
 * height from its current value to the new one over 300ms. mAnimStarted stops the per-frame
 * relayouts from re-measuring the page until the animation ends.
 */
package se.belveza.Infoping.Extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import se.belveza.Infoping.Helpers.RandomHelper;

public class ResponsePickerViewPager extends ViewPager {

    private View mCurrentView;
    private int minHeight = 0;
    private int targetHeight = 0;
    private int heightChange = 0;
    private int currentHeight = 0;
    private Boolean mAnimStarted = false;

    public ResponsePickerViewPager(Context context) {
        super(context);
        init(context);
    }

    public ResponsePickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        minHeight = RandomHelper.dpToPx(50, context);
    }

    /**
     * One instance serves every resize. Each frame writes the layout height and requests layout:
     * going from 100px to 300px at interpolatedTime 0.25 gives 150px.
     */
    Animation anim = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The last frame sets the exact target rather than a truncated step and allows
            // measuring again.
            if (interpolatedTime >= 1) {
                getLayoutParams().height = targetHeight;
                mAnimStarted = false;
            } else {
                int stepHeight = (int) (heightChange * interpolatedTime);
                getLayoutParams().height = currentHeight + stepHeight;
            }
            requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures once so the pager's children are sized. The second call below uses the spec,
        // which may have been replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!mAnimStarted && mCurrentView != null) {

            int newHeight = 0;
            // The page is measured with unspecified height to get its natural height, which is
            // then clamped between minHeight (50dp) and 250dp.
            mCurrentView.measure(widthMeasureSpec, MeasureSpec
                    .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = mCurrentView.getMeasuredHeight();
            if (h < minHeight)
                h = minHeight;
            else if (h > RandomHelper.dpToPx(250,getContext()))
                h = RandomHelper.dpToPx(250,getContext());
            newHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

            // A layout height of 0 marks the first pass. There, the clamped height becomes the
            // spec without animation.
            if (getLayoutParams().height != 0 && heightMeasureSpec != newHeight) {
                // Not first pass, animate to the new height
                targetHeight = h;
                currentHeight = getLayoutParams().height;
                heightChange = targetHeight - currentHeight;
                // Negative heights are the MATCH_PARENT or WRAP_CONTENT constants, which cannot be
                // interpolated.
                if (currentHeight >= 0) {
                    anim.setDuration(300);
                    startAnimation(anim);
                    mAnimStarted = true;
                } else {
                    // Expand instantly if the layout height is not a fixed size
                    getLayoutParams().height = targetHeight;
                }
            } else {
                heightMeasureSpec = newHeight;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Get view reference and force to measure
    public void measureCurrentView(View currentView) {
        // Clearing the flag lets the next measure resize, even if an animation was running.
        mCurrentView = currentView;
        mAnimStarted = false;
        requestLayout();

    }
}
