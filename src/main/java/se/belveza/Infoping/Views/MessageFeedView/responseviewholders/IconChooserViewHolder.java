/*
 * Shows the first question as a fixed row of icon buttons. Each icon stands for one integer value,
 * counting up from the first selectable answer's minValue. setUpLayout tags every icon with its
 * value, restores any saved selection, styles the row and, for an open message, lets taps change
 * the stored selection and restyle the icons. Taps never submit, because hasAnswerButton returns
 * true and a separate answer button does that. Subclasses supply the icon count, the drawables,
 * the tints, and whether a choice fills every icon up to it.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.graphics.PorterDuff;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.R;

public abstract class IconChooserViewHolder extends MessageResponseViewHolder implements IconChooserViewHolderInterface {
    /**
     * getNumberOfButtons runs while the superclass fields are initialized, before any subclass
     * field is set, so it must not depend on subclass state.
     */
    public ImageView[] buttons = new ImageView[getNumberOfButtons()];
    public TextView description;

    public IconChooserViewHolder(View root) {
        super(root);

        // Views are looked up by generated id names, response_icon_0 up to response_icon_(n-1),
        // which the layout has to define.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = root.findViewById(root.getResources().getIdentifier("response_icon_" + i, "id", root.getContext().getPackageName()));
        }

        description = root.findViewById(R.id.description);
    }

    @Override
    public boolean hasAnswerButton() {
        return true;
    }

    @Override
    public void setUpLayout() {
        super.setUpLayout();

        ArrayList<Question> questions = message.getQuestions();
        Answer first = questions.get(0).getResponse().getSelectableAnswers()[0];
        int startValue = first.minValue;

        // Each button gets an answer with consecutive values starting at the first answer's minimum
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTag(message.getQuestions().get(0).getResponse().getSelectableAnswers()[0]);
            buttons[i].setTag(new Answer(first.text, Integer.toString(startValue)));
            startValue++;
        }

        // Turns the saved value into an icon index; minValue 1 and a saved "3" give index 2, and
        // -1 means nothing is selected. The saved value has to be an integer string.
        int answered = -1;
        if (!this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().isEmpty()) {
            answered = Integer.parseInt(this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(0).value) - first.minValue;
        }

        styleButtons(answered, isAnswered);

        // Only an open message gets click listeners; for an answered or disabled one the icons are
        // disabled.
        if (!isDisabled && !isAnswered) {
            final View.OnClickListener onClickListener = view -> {
                Answer answerToSelect = ((Answer) view.getTag());

                this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().clear();
                this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().add(answerToSelect);
                // Restyles with isAnswered false, because a tap only changes the pending choice.
                int value = Integer.parseInt(answerToSelect.value) - first.minValue;
                styleButtons(value, false);
            };

            for (ImageView smileyView : buttons) {
                smileyView.setOnClickListener(onClickListener);
                smileyView.setEnabled(true);
            }

        } else {
            for (ImageView smileyView : buttons) {
                smileyView.setEnabled(false);
            }
        }

    }

    /**
     * With selectStartToValue, every icon from 0 up to the chosen index is selected, so index 2
     * selects icons 0, 1 and 2; otherwise only that index is selected. Index -1 selects none and
     * passes hasAnswered false to the style getters.
     */
    private void styleButtons(int answered, boolean isAnswered) {
        for (int i = 0; i < buttons.length; i++) {
            if ((selectStartToValue() ? i <= answered && answered >= 0 : answered == i)) {
                styleButton(getSelectedDrawable(i, isAnswered, answered >= 0), getSelectedBackgroundColor(i, isAnswered, answered >= 0), i);
            } else {
                styleButton(getDeSelectedDrawable(i, isAnswered, answered >= 0), getDeSelectedBackgroundColor(i, isAnswered, answered >= 0), i);
            }
        }
    }

    private void styleButton(@DrawableRes int resId, @ColorInt int colorId, int index) {
        buttons[index].setImageResource(resId);
        // DST_OVER draws the color behind the icon, so it shows only through the icon's
        // transparent areas.
        buttons[index].setColorFilter(colorId, PorterDuff.Mode.DST_OVER);
    }
}
