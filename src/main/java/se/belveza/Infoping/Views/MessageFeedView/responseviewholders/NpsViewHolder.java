/*
 * Shows the first question as a slider between a minimum and maximum taken from the first
 * selectable answer, with colored ends and start and end labels from the question layout. The
 * value lives in the first selected answer, which setUpLayout creates from the first selectable
 * answer when none exists. Releasing the slider snaps it to the nearest interval and stores the
 * normalized value as a string. Thumb drawing is redone in posted Runnables, and an answered
 * question gets a disabled slider.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.StatisticRow;
import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Entities.message.StatisticsAnswer;
import se.belveza.Infoping.Extensions.CustomSeekbar;
import se.belveza.Infoping.R;

public class NpsViewHolder extends MessageResponseViewHolder {

    private TextView valueTextStart;
    private TextView textStart;
    private TextView valueTextEnd;
    private TextView textEnd;
    private CustomSeekbar slider;

    public static NpsViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        return new NpsViewHolder(inflater.inflate(R.layout.list_message_response_nps, parent, false));
    }

    public NpsViewHolder(View itemView) {
        super(itemView);

        this.valueTextStart = (TextView) itemView.findViewById(R.id.value_slider_start);
        this.valueTextEnd = (TextView) itemView.findViewById(R.id.value_slider_end);
        this.textStart = (TextView) itemView.findViewById(R.id.text_slider_start);
        this.textEnd = (TextView) itemView.findViewById(R.id.text_slider_end);
        this.slider = (CustomSeekbar) itemView.findViewById(R.id.slider);



    }

    @Override
    public void setUpLayout() {
        super.setUpLayout();

        final Question question = message.getQuestions().get(0);

        // Seeds the user's answer with the first selectable answer so get(0) below always finds an
        // element; the same Answer object is added, so later writes to value, minValue and
        // maxValue land on it.
        if(question.getMyAnswer().getSelectedAnswers().isEmpty()) {
            question.getMyAnswer().getSelectedAnswers().add(question.getResponse().getSelectableAnswers()[0]);
        }

        Answer answer = question.getMyAnswer().getSelectedAnswers().get(0);

        final MessageLayout layout = message.getQuestions().get(0).getLayout();



        if(message.getQuestions() != null && message.getQuestions().size() > 0) {
            Question q = message.getQuestions().get(0);
            Answer a = q.getResponse().getSelectableAnswers()[0];

            if(a != null) {
                valueTextStart.setText(String.valueOf(a.minValue));
                valueTextEnd.setText(String.valueOf(a.maxValue));
                // The slider receives its range and both end colors in one call, and the range is
                // also copied onto the answer.
                slider.setValuesAndColors(a.minValue, a.maxValue, layout.getColorStart(), layout.getColorEnd());
                answer.maxValue = a.maxValue;
                answer.minValue = a.minValue;
            }
        }

        this.textStart.setText(layout.getTextStart());
        this.textEnd.setText(layout.getTextEnd());

        this.slider.setEnabled(true);

        this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move recolors the bar and swaps in a thumb for the new progress, then
                // shifts the thumb by the progress fraction of its width: progress 250 of max 1000
                // with a 40 px thumb gives an offset of 10 px.
                slider.setSeekbarColor(slider.getMixedColor());
                seekBar.setThumb(slider.getThumb(progress));
                int offset = (int) (( (double) progress / slider.getMax()) * seekBar.getThumb().getIntrinsicWidth());
                seekBar.setThumbOffset(offset);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener is set on slider, so seekBar is the same view and the next line
                // normalizes the already snapped progress.
                slider.setProgress(slider.findNearestInterval(seekBar.getProgress()));
                answer.value = String.valueOf(slider.getNormalizedAnswer(seekBar.getProgress()));
            }
        });

        // A null value means nothing is stored yet: the slider stays hidden until the delayed
        // Runnable below shows it, and the answer gets the normalized value of raw progress 500.
        if(answer.value == null) {
            slider.setVisibility(View.INVISIBLE);
            answer.value = String.valueOf(slider.getNormalizedAnswer(500));
        }
        // The touch listener returns false, so events still reach the seek bar; disabling it is
        // what stops input.
        if(question.getMyAnswer().isAnswered()) {
            slider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            slider.setEnabled(false);
        }
        // Runs 10 ms later, after this method has returned; the stored string is parsed with
        // Integer.valueOf, so it must hold an integer. Progress is set before and again after the
        // thumb swap, and only then is the slider made visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                slider.setProgressFromNormalizedValue(Integer.valueOf(answer.value));
                slider.setThumb(slider.getThumb(slider.getProgress()));

                // Same offset rule as the change listener, but computed against a fixed 1000:
                // progress 500 with a 40 px thumb gives 20 px.
                int offset = (int)((double)slider.getProgress() / 1000 * slider.getThumb().getIntrinsicWidth());
                slider.setThumbOffset(offset);
                slider.setProgressFromNormalizedValue(Integer.valueOf(answer.value));
                slider.setVisibility(View.VISIBLE);
            }
        }, 10);
    }

    @Override
    public void setMessage(Message message, int adapterIndex, int messageIndex) {
        super.setMessage(message, adapterIndex, messageIndex);
    }

    /**
     * Re-applies the thumb drawable and offset for the current progress in a posted Runnable,
     * returning early when no slider is set; setting the progress to itself at the end leaves the
     * position unchanged.
     */
    public void updateThumb() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(slider == null) return;

                slider.setThumb(slider.getThumb(slider.getProgress()));

                int offset = (int)((double)slider.getProgress() / 1000 * slider.getThumb().getIntrinsicWidth());
                slider.setThumbOffset(offset);

                slider.setProgress(slider.getProgress());
            }
        }, 0);
    }

    @Override
    public boolean hasAnswerButton() {
        return true;
    }

    /**
     * Produces no statistic rows for this kind of question.
     */
    @Override
    public void parseStatistic(StatisticsAnswer statisticsAnswer, int index, ArrayList<StatisticRow> statisticRows) {

    }
}
