/*
 * A SeekBar over 0–1000 that snaps to evenly spaced stops, one for each whole value from
 * startValue to endValue. It tints itself with a colour blended between two hex colours by
 * progress. setValues builds the stop positions. Each progress change redraws the thumb as a
 * bitmap of an inflated layout, labelled with the nearest stop's index, and releasing the thumb
 * snaps progress to that stop. onDraw paints a tick bitmap at each stop before the normal track
 * and thumb. Colours should be set before setValues, since the first thumb is built there.
 */
package se.belveza.Infoping.Extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.belveza.Infoping.R;

public class CustomSeekbar extends SeekBar {
    private List<Integer> intervals = new ArrayList<>();

    /**
     * Progress range set in init. getMixedColor and getOffsetAtProgress use the literals 1000 and
     * 500, which match it.
     */
    private final int MAX_VALUE = 1000;
    private String colorStart;
    private String colorEnd;
    private int startValue;
    private int endValue;
    private View thumbView;
    private Bitmap tickBitmap;
    private Paint paint;
    private TextView progressTextView;

    public CustomSeekbar(Context context) {
        super(context);
        init();
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setMax(MAX_VALUE);
        setOnSeekBarChangeListener(seekBarChangeListener);

        thumbView = LayoutInflater.from(getContext()).inflate(R.layout.layout_seekbar_thumb, null, false);

        tickBitmap = getBitmap(R.drawable.tick_mark);

        paint = new Paint();
    }

    /**
     * Renders the thumb layout and its label into a fresh ARGB bitmap at its natural size, then
     * multiplies that by the blended colour. The label is the stop's index, 0 to endValue -
     * startValue, not the value itself. It also retints the progress drawable.
     */
    public Drawable getThumb(int progress) {
        ((TextView) thumbView.findViewById(R.id.tvProgress)).setText(String.valueOf(getNormalizedAnswer(findNearestInterval(progress))));
        thumbView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        Bitmap b = Bitmap.createBitmap(thumbView.getMeasuredWidth(), thumbView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        thumbView.layout(0, 0, thumbView.getMeasuredWidth(), thumbView.getMeasuredHeight());
        thumbView.draw(c);
        setSeekbarColor(getMixedColor());

        Drawable d = new BitmapDrawable(getResources(), b);
        d.setColorFilter(Color.parseColor(getMixedColor()), PorterDuff.Mode.MULTIPLY);
        return d;
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for user drags and programmatic setProgress alike, so the snap in
            // onStopTrackingTouch causes one more thumb rebuild.
            setSeekbarColor(getMixedColor());
            seekBar.setThumb(getThumb(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBar.bringToFront();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Snap to the closest interval when the user lets go
            setProgress(findNearestInterval(seekBar.getProgress()));
            seekBar.bringToFront();
        }
    };

    /**
     * Rasterises a drawable at its intrinsic size. A drawable with no intrinsic size reports -1,
     * and Bitmap.createBitmap rejects that.
     */
    private Bitmap getBitmap(int drawableRes) {
        Drawable drawable = getResources().getDrawable(drawableRes);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Expects six hex digits without '#', e.g. "FF0000". The '#' is added here for
     * Color.parseColor and for the substring offsets in getMixedColor.
     */
    public void setColors(String first, String second) {
        colorStart = "#" + first;
        colorEnd = "#" + second;
    }

    public void setValues(int startValue, int endValue) {
        this.startValue = startValue;
        this.endValue = endValue;

        // Stops must exist before getThumb(0), which looks up the nearest stop.
        setIntervals(startValue, endValue);
        setThumb(getThumb(0));
        invalidate();
    }

    public void setValuesAndColors(int startValue, int endValue, String first, String second) {
        setColors(first, second);
        setValues(startValue, endValue);
    }

    private void setIntervals(int start, int end) {
        intervals.clear();
        int max = getMax();
        // There is one stop per whole value: 1..5 gives 5 stops, 250 apart, at 0, 250, 500, 750
        // and 1000. Spacing uses integer division, so 1..7 gives 6 gaps of 166 and a last stop at
        // 996. A range with fewer than 2 stops leaves the list empty.
        int intervalCount = end - start + 1;
        if (intervalCount < 2) {
            Log.e("Error", "setIntervals: startValue and endValue invalid");
            return;
        }
        int spaceCount = intervalCount - 1;
        int spaceSize = Math.round((max / spaceCount));

        for (int i = 0; i < intervalCount; i++) {
            intervals.add(i * spaceSize);
        }
    }

    public int findNearestInterval(int value) {
        if (intervals == null || intervals.size() == 0) {
            setIntervals(startValue, endValue);
        }

        // A linear scan keeps the first closest stop. Ties go to the lower stop because the test
        // is strict: 375 with stops 250 and 500 returns 250. The result is the stop's progress
        // value, not its index.
        int result = 0;
        int before = Math.abs(intervals.get(0) - value);
        for (int i = 1; i < intervals.size(); i++) {
            int candidate = Math.abs(intervals.get(i) - value);
            if (candidate < before) {
                before = candidate;
                result = i;
            }
        }

        return intervals.get(result);
    }

    public int getNormalizedAnswer(int intervalValue) {
        if (intervals == null || intervals.size() == 0) {
            setIntervals(startValue, endValue);
        }
        // Maps a stop value back to its index. A value that is not exactly a stop yields 0.
        for (int i = 0; i < intervals.size(); i++) {
            if (intervals.get(i) == intervalValue)
                return i;
        }
        return 0;
    }

    public void setProgressFromNormalizedValue(int answer) {
        // answer is a stop index. Outside 0..size-1, List.get throws.
        setProgress(intervals.get(answer));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Pixels per progress unit across the measured width.
        double step = width / (double) getMax();

        int drawableW = tickBitmap.getWidth();
        int drawableH = tickBitmap.getHeight();

        if (intervals != null && intervals.size() > 0 && tickBitmap != null) {
            if (paint == null) {
                paint = new Paint();
            }
            paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(getMixedColor()), PorterDuff.Mode.SRC_IN));
            for (int i = 0; i < intervals.size(); i++) {
                // x is step * stop, plus the thumb-centre correction, minus half the tick width. y
                // centres the tick vertically. Ticks are drawn before super.onDraw, so the track
                // and thumb cover them.
                canvas.drawBitmap(tickBitmap, Math.round(step * intervals.get(i)) + getOffsetAtProgress(intervals.get(i)) - (drawableW / 2), height / 2 - (drawableH / 2), null);
            }
        }

        super.onDraw(canvas);
    }

    // Horizontal shift of a tick so it lines up with the thumb centre at the given progress
    private int getOffsetAtProgress(int progress) {
        // Shifts by up to half the thumb width. With an 80px thumb, progress 0 gives +40, 500
        // gives 0 and 1000 gives -40.
        double ratio = (500 - progress) / 1000.0;
        int offset = (int) (getThumb().getIntrinsicWidth() * ratio);
        Log.e("OFFSET", "onProgressChanged: " + offset + ", ratio: " + ratio);
        return offset;
    }

    public void setSeekbarColor(String color) {
        getProgressDrawable().setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
    }

    // Linear blend between the start and end colours according to the current progress
    public String getMixedColor() {
        // For example, progress 500 with FF0000 and 0000FF gives red round(127.5) = 128 = 80, blue
        // likewise 80, so the result is "#800080". If either colour is unset, the result is black.
        double ratio = ((double) getProgress() / (double) 1000);

        String sColor = colorStart;
        String eColor = colorEnd;

        if (sColor != null && eColor != null) {
            String sr = sColor.substring(1, 3);
            String sg = sColor.substring(3, 5);
            String sb = sColor.substring(5, 7);

            String er = eColor.substring(1, 3);
            String eg = eColor.substring(3, 5);
            String eb = eColor.substring(5, 7);

            String r = String.format("%02X", Math.round(((1 - ratio) * Integer.parseInt(sr, 16)) + (ratio * Integer.parseInt(er, 16))));
            String g = String.format("%02X", Math.round(((1 - ratio) * Integer.parseInt(sg, 16)) + (ratio * Integer.parseInt(eg, 16))));
            String b = String.format("%02X", Math.round(((1 - ratio) * Integer.parseInt(sb, 16)) + (ratio * Integer.parseInt(eb, 16))));

            return "#" + r + g + b;
        } else {
            return "#000000";
        }
    }
}
