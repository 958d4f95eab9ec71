/*
 * Shows a message's first question as a column or row of answer buttons, one per answer to show,
 * inside a reusable LinearLayout container. setUpLayout grows the container by inflating the
 * subclass item layout, or hides surplus items, and then calls setUpButtons to label, style and
 * wire each button from the question's selectable answers. A click records the tapped answer as
 * the only selection and restyles the whole group. When there is no separate answer button, the
 * click also submits the message through answerMessage. Subclasses choose the item layout and the
 * orientation through DynamicViewHolderInterface.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.R;

public abstract class DynamicViewHolder extends MessageResponseViewHolder implements DynamicViewHolderInterface {

    /**
     * Holds one inflated item per answer. Each item must be a ViewGroup whose first child is the
     * Button, and setUpButtons and the click handler cast to that without checking.
     */
    public LinearLayout responseContainer;


    public DynamicViewHolder(View root) {
        super(root);

        responseContainer = root.findViewById(R.id.response_container);
        // Orientation is applied once here, but setUpLayout and getLayoutParams ask for it again,
        // so getOrientation must give the same value for the holder's whole lifetime.
        responseContainer.setOrientation(getOrientation());
    }

    @Override
    public boolean hasAnswerButton() {
        return false;
    }

    @Override
    public int getOrientation() {
        return LinearLayout.VERTICAL;
    }

    @Override
    public void setUpLayout() {
        super.setUpLayout();

        int answersAmount = getAnswersAmount();

        final int childCount = responseContainer.getChildCount();
        // A horizontal row gets a weight sum equal to the answer count, so each weight-1 item
        // takes an equal share; 4 answers give each item a quarter of the width. A weight sum of 0
        // lets LinearLayout add up the children's own weights instead.
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            responseContainer.setWeightSum(answersAmount);
        } else {
            responseContainer.setWeightSum(0);
        }

        // Items are reused across binds and only the shortfall is inflated. With 3 existing items
        // and 5 answers, 2 are inflated; with 5 existing items and 3 answers, items 3 and 4 are
        // hidden. setUpButtons makes the first answersAmount items visible again.
        if (childCount < answersAmount) {
            LayoutInflater inflater = LayoutInflater.from(responseContainer.getContext());

            for (int i = 0; i < answersAmount - childCount; i++) {
                final View v = inflater.inflate(getLayoutResource(), responseContainer, false);
                responseContainer.addView(v, getLayoutParams(v));
            }
        } else {
            if (childCount > answersAmount) {
                for (int i = answersAmount; i < childCount; i++) {
                    responseContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }

        setUpButtons(answersAmount);

        // The invalidate is posted, so it runs on a later pass of the UI thread queue, after the
        // children added or hidden above.
        responseContainer.post(() -> responseContainer.invalidate());
    }

    /**
     * Horizontal items get zero width and weight 1 so they share the row. Vertical items keep the
     * params the inflater built from the item layout.
     */
    private LinearLayout.LayoutParams getLayoutParams(final View v) {
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        }

        return ((LinearLayout.LayoutParams) v.getLayoutParams());
    }

    /**
     * Needs at least answersAmount selectable answers on the first question and at least
     * answersAmount items in the container; setUpLayout guarantees the items before it calls this.
     */
    public void setUpButtons(final int answersAmount) {
        View.OnClickListener answerListener = v -> {
            // Taps are ignored while a submission runs, so the selection cannot change underneath
            // it.
            if (message.isAnswering()) {
                return;
            }

            Answer answerToSelect = ((Answer) v.getTag());

            this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().clear();
            this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().add(answerToSelect);

            // Restyles every shown button so only the tapped one looks chosen. Hidden items beyond
            // answersAmount are skipped.
            for (int i = 0; i < answersAmount; i++) {
                Button button = ((Button) ((ViewGroup) responseContainer.getChildAt(i)).getChildAt(0));
                if (button != v) {
                    setDisabledButtonStyle(button);
                } else {
                    setAnsweredButtonStyle(button);
                }
            }

            // With no separate answer button, the tap itself submits the message.
            if (!hasAnswerButton()) {
                answerMessage();
            }
        };

        for (int i = 0; i < answersAmount; i++) {
            responseContainer.getChildAt(i).setVisibility(View.VISIBLE);

            Answer answerToShow = this.getMessage().getQuestions().get(0).getResponse().getSelectableAnswers()[i];
            Button btn = ((Button) ((ViewGroup) responseContainer.getChildAt(i)).getChildAt(0));
            btn.setText(answerToShow.text);
            btn.setVisibility(View.VISIBLE);

            // A disabled or already answered message gets no new tag or listener, and its buttons
            // are disabled. Only the button whose value equals the first selected answer's value
            // keeps the answered look.
            if (isDisabled || isAnswered) {
                btn.setEnabled(false);
                if (this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().isEmpty() || !answerToShow.value.equals(this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(0).value)) {
                    setDisabledButtonStyle(btn);
                } else {
                    setAnsweredButtonStyle(btn);
                }
            } else {
                btn.setEnabled(true);
                btn.setTag(answerToShow);
                btn.setOnClickListener(answerListener);
                // An open message that already has a selection shows it as chosen and the others
                // greyed, while every button stays clickable. With no selection, all buttons get
                // the message's default colors.
                if (!this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().isEmpty()) {
                    if (answerToShow.value.equals(this.getMessage().getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(0).value)) {
                        setAnsweredButtonStyle(btn);
                    } else {
                        setDisabledButtonStyle(btn);
                    }
                } else {
                    setDefaultButtonStyle(btn);
                }
            }
        }
    }

    /**
     * Item layout that subclasses can return from getLayoutResource.
     */
    protected static int getDefaultDynamicLayout() {
        return R.layout.list_message_response_dynamic_default_v2;
    }
}
