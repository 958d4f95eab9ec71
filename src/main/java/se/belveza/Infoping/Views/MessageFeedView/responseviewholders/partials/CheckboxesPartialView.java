/*
 * Lays out a multiple-choice question as vertical checkbox rows, one per selectable answer. A tap
 * flips the Answer's selected flag, swaps the checkbox image, and adds that answer to the
 * question's selected answers or removes it. Answered questions show inert rows with grey ticks
 * instead. onAnswerMessage rebuilds the selected answers from the flags before the reply is sent.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class CheckboxesPartialView extends DynamicPartialView
{
    public CheckboxesPartialView(@NonNull Context context, MessageResponseViewHolder holder, LanguageStringSQLManager lssm)
    {
        super(context, holder, lssm);
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.common_message_response_dynamic_v3;
    }

    @Override
    public int getOrientation()
    {
        return android.widget.LinearLayout.VERTICAL;
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.list_message_response_checkbox_row_v2;
    }

    @Override
    public void setUpButtons(int amount, Question questionToLayout)
    {
        // Each tap updates both the flag and the selected list, so the list reflects the current
        // choice even before onAnswerMessage runs; removal uses List.remove, which finds the
        // element through equals.
        View.OnClickListener onClickListener = (View v) -> {
            Answer a = (Answer)v.getTag();
            a.selected = !a.selected;

            ((ImageView)v).setImageResource(a.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);

            if (a.selected) {
                questionToLayout.getMyAnswer().getSelectedAnswers().add(a);
            }
            else {
                questionToLayout.getMyAnswer().getSelectedAnswers().remove(a);
            }
        };

        // Row i of responseContainer is paired with selectable answer i, so the container must
        // hold at least amount rows.
        for(int i = 0; i < amount; ++i) {
            Answer a = questionToLayout.getResponse().getSelectableAnswers()[i];

            View childLayout = responseContainer.getChildAt(i);

            ImageView checkboxImage = (ImageView)childLayout.findViewById(R.id.checkbox_icon);

            TextView checkBoxText = (TextView)childLayout.findViewById(R.id.checkbox_text);
            checkboxImage.setTag(a);

            checkBoxText.setText(a.text);

            if(questionToLayout.isAnswered()) {
                checkboxImage.setEnabled(false);

                // The answered state is compared by value against the stored answers, so a tick
                // appears even when the stored Answer objects are not the ones in the selectable
                // array.
                boolean contains = false;
                for(Answer selectedAnswer : questionToLayout.getMyAnswer().getSelectedAnswers()) {
                    if(selectedAnswer.value.equals(a.value)) {
                        contains = true;
                        break;
                    }
                }

                checkboxImage.setImageResource(contains ? R.drawable.checkbox_checked_grey : R.drawable.checkbox_unchecked);
            }
            else {
                checkboxImage.setEnabled(true);
                checkboxImage.setImageResource(a.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
                checkboxImage.setOnClickListener(onClickListener);
            }
        }
    }

    @Override
    public void onAnswerMessage(Question questionToLayout)
    {
        // The list is rebuilt from the flags in selectable order: tapping C and then A gives the
        // list C, A, but after this call it reads A, C, and entries whose flag is off are dropped.
        questionToLayout.getMyAnswer().getSelectedAnswers().clear();

        for (Answer checkboxAnswer : questionToLayout.getResponse().getSelectableAnswers()) {
            if (checkboxAnswer.selected) {
                questionToLayout.getMyAnswer().getSelectedAnswers().add(checkboxAnswer);
            }
        }
    }
}
