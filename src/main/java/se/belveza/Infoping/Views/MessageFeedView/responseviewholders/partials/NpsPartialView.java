/*
 * Slider response for a numeric score. setUpLayout makes sure the user's answer has one selected
 * entry and copies the min and max from the first selectable answer into the end labels, the
 * slider and the answer. It wires the slider so that a released drag snaps to the nearest interval
 * and stores the normalized value as a string. An answered question disables the slider, and an
 * unanswered one with no value starts at the midpoint. A task posted 10 ms later positions the
 * thumb from the stored value.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Extensions.CustomSeekbar;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class NpsPartialView extends ResponsePartialView {

    /**
     * Field initializers run after the super constructor returns, so root must already be set by
     * ResponsePartialView before these lookups run.
     */
    private TextView valueTextStart = root.findViewById(R.id.value_slider_start);
    private TextView valueTextEnd = root.findViewById(R.id.value_slider_end);
    private TextView textStart = root.findViewById(R.id.text_slider_start);
    private TextView textEnd = root.findViewById(R.id.text_slider_end);
    private CustomSeekbar slider = root.findViewById(R.id.slider);


    public NpsPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.common_message_response_nps;
    }

    public void setUpLayout(Question question) {
        if (question.getMyAnswer().getSelectedAnswers().isEmpty()) {
            // The first selectable answer object itself becomes the selection, so the min, max and
            // value writes below change that shared object.
            question.getMyAnswer().getSelectedAnswers().add(question.getResponse().getSelectableAnswers()[0]);
        }

        // Set values
        final Answer myResponseAnswer = question.getMyAnswer().getSelectedAnswers().get(0);
        MessageLayout layout = question.getLayout();
        Answer maxLimits = question.getResponse().getSelectableAnswers()[0];


        // Without limits, the end labels and the slider range are left as they are.
        if (maxLimits != null) {
            valueTextStart.setText(String.valueOf(maxLimits.minValue));
            valueTextEnd.setText(String.valueOf(maxLimits.maxValue));
            slider.setValuesAndColors(maxLimits.minValue, maxLimits.maxValue, layout.getColorStart(), layout.getColorEnd());

            // Copying the limits onto the user's answer keeps the range with the answer after
            // setup.
            myResponseAnswer.maxValue = maxLimits.maxValue;
            myResponseAnswer.minValue = maxLimits.minValue;
        }
        textStart.setText(layout.getTextStart());
        textEnd.setText(layout.getTextEnd());

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                slider.setSeekbarColor(slider.getMixedColor());
                seekBar.setThumb(slider.getThumb(progress));
                // The thumb offset grows with progress: progress 500 of max 1000 with a 40 px wide
                // thumb gives an offset of 20.
                seekBar.setThumbOffset((int) ((((double) progress / (double) slider.getMax()) * seekBar.getThumb().getIntrinsicWidth())));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener is on slider, so seekBar is the same object. getProgress on the
                // next line therefore reads the snapped progress, and the stored value matches the
                // snapped position.
                slider.setProgress(slider.findNearestInterval(seekBar.getProgress()));
                myResponseAnswer.value = String.valueOf(slider.getNormalizedAnswer(seekBar.getProgress()));
            }
        });
        slider.setEnabled(true);

        // An answered question keeps the slider disabled, so the stored value is shown but not
        // changed.
        if (question.getMyAnswer().isAnswered()) {
            slider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            slider.setEnabled(false);
        } else if (myResponseAnswer.value == null) {
            // With no value yet, the answer defaults to the normalized value of half of getMax(),
            // so the posted task has a number to parse.
            myResponseAnswer.value = String.valueOf(slider.getNormalizedAnswer(slider.getMax() / 2));
        }

        // Runs on a Handler bound to the current thread's looper, 10 ms after setup. value must
        // parse as an integer, or Integer.valueOf throws NumberFormatException.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                slider.setProgressFromNormalizedValue(Integer.valueOf(myResponseAnswer.value));
                slider.setThumb(slider.getThumb(slider.getProgress()));
                // The offset is progress / 1000 of the thumb width, so progress 250 with a 40 px
                // thumb gives 10.
                int offset = (int) (((double) slider.getProgress() / 1000.0f) * slider.getThumb().getIntrinsicWidth());
                slider.setThumbOffset(offset);
                slider.setProgressFromNormalizedValue(Integer.valueOf(myResponseAnswer.value));
            }
        }, 10);

    }
}
