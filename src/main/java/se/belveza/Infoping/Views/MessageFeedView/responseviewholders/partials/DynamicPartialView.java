/*
 * Base for partial views that build one child row per answer inside responseContainer, stacked
 * vertically or spread horizontally. Subclasses choose the orientation and row layout through
 * DynamicPartialViewInterface. setUpLayout sizes the container to the answer count, reusing or
 * inflating rows, and then hands off to setUpButtons. The default setUpButtons treats the first
 * child of each row as a Button and keeps at most one selected answer in the question's my-answer
 * list.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public abstract class DynamicPartialView extends ResponsePartialView implements DynamicPartialViewInterface {

    /**
     * The container is looked up in the root once per instance, and its rows are reused across
     * binds.
     */
    public LinearLayout responseContainer;

    public DynamicPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);

        responseContainer = root.findViewById(R.id.response_container);
        // This runs during construction, so the subclass's getOrientation override is already in
        // effect here.
        responseContainer.setOrientation(getOrientation());
    }

    @Override
    public void setUpLayout(Question question) {
        int answers = getAnswersAmount(question);

        int currentViews = responseContainer.getChildCount();

        // In horizontal mode each row gets weight 1, so a weight sum equal to the answer count
        // splits the width evenly. With 4 answers, each row takes a quarter.
        if (getOrientation() == LinearLayout.HORIZONTAL)
            responseContainer.setWeightSum(answers);
        else
            responseContainer.setWeightSum(0);

        // Only the missing rows are inflated. With 2 existing rows and 5 answers, 3 are added.
        if (currentViews < answers) {
            LayoutInflater inflater = LayoutInflater.from(responseContainer.getContext());

            for (int i = 0; i < answers - currentViews; i++) {
                View newChild = inflater.inflate(getLayoutResource(), responseContainer, false);
                responseContainer.addView(newChild, getLayoutParams(newChild));
            }
        } else if (currentViews > answers) {
            // Extra rows are hidden rather than removed so a later bind with more answers can
            // reuse them. The base setUpButtons makes the first rows visible again.
            for (int i = answers; i < currentViews; i++)
                responseContainer.getChildAt(i).setVisibility(View.GONE);
        }

        setUpButtons(answers, question);

        // The redraw is deferred until after the current layout pass, so it covers the rows just
        // added or hidden.
        responseContainer.post(() -> responseContainer.invalidate());
    }

    private LinearLayout.LayoutParams getLayoutParams(View button) {
        // Horizontal rows get zero width and weight 1. Vertical rows keep the params from
        // inflation, which were built for this LinearLayout parent because it was passed to
        // inflate. That makes the cast valid.
        if (getOrientation() == LinearLayout.HORIZONTAL)
            return new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        else
            return (LinearLayout.LayoutParams) button.getLayoutParams();
    }

    public void setUpButtons(int answers, Question question) {
        // Taps are ignored while the message is being sent. Otherwise the tapped answer replaces
        // any earlier choice, the tapped button gets the answered style and every other button
        // gets the disabled style.
        View.OnClickListener buttonClick = v -> {
            if (viewHolder.message.isAnswering())
                return;

            Answer answer = (Answer) v.getTag();

            question.getMyAnswer().getSelectedAnswers().clear();
            question.getMyAnswer().getSelectedAnswers().add(answer);

            for (int i = 0; i < answers; i++) {
                Button child = (Button)((ViewGroup) responseContainer.getChildAt(i)).getChildAt(0);

                if (child != v) {
                    viewHolder.setDisabledButtonStyle(child);
                } else {
                    viewHolder.setAnsweredButtonStyle(child);
                }
            }
        };

        for (int i = 0; i < answers; i++) {
            responseContainer.getChildAt(i).setVisibility(View.VISIBLE);
            // Row i shows selectable answer i. Each row layout must have a Button as its first
            // child.
            Answer answer = question.getResponse().getSelectableAnswers()[i];

            Button newButton = (Button)((ViewGroup) responseContainer.getChildAt(i)).getChildAt(0);
            newButton.setText(answer.text);
            newButton.setVisibility(View.VISIBLE);

            if (!viewHolder.isDisabled && !question.isAnswered()) {
                newButton.setEnabled(true);
                newButton.setTag(answer);
                newButton.setOnClickListener(buttonClick);

                // The match is by value against the first selected answer, so two answers with
                // equal values would both look chosen. With nothing selected yet, every button
                // keeps the default style.
                if (!question.getMyAnswer().getSelectedAnswers().isEmpty()) {
                    if (answer.value.equals(question.getMyAnswer().getSelectedAnswers().get(0).value))
                        viewHolder.setAnsweredButtonStyle(newButton);
                    else
                        viewHolder.setDisabledButtonStyle(newButton);
                } else {
                    viewHolder.setDefaultButtonStyle(newButton);
                }
            } else {
                newButton.setEnabled(false);

                // Buttons on an answered question or a disabled holder are locked. Only the one
                // matching the stored choice gets the answered style.
                if (!question.getMyAnswer().getSelectedAnswers().isEmpty() && answer.value.equals(question.getMyAnswer().getSelectedAnswers().get(0).value)) {
                    viewHolder.setAnsweredButtonStyle(newButton);
                } else {
                    viewHolder.setDisabledButtonStyle(newButton);
                }
            }
        }
    }

    @Override
    public int getOrientation() {
        return LinearLayout.VERTICAL;
    }

    protected static int getDefaultDynamicLayout() {
        return R.layout.common_message_response_dynamic_v3;
    }
}
