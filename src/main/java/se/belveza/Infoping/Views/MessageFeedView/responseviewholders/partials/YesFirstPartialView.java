/*
 * A "yes first" response: answer buttons, plus either an info text or a list of who answered yes
 * first. setUpLayout reuses child views for both buttons and list rows, hiding spare ones and
 * inflating missing ones, then binds them. A tap is ignored while the message is answering.
 * Otherwise it stores the tapped answer as the only selected answer and restyles every button.
 * selectedButton links the click listener and later rebinds, so the tapped button keeps its
 * answered style once buttons are disabled.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import se.belveza.Infoping.Entities.YesFirstItem;
import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class YesFirstPartialView extends ResponsePartialView {

    private LinearLayout responseContainer;
    private LinearLayout yesFirstListContainer;
    private TextView yesFirstInfoText;
    /**
     * The last tapped button. It is cleared at the start of each setUpLayout so a view from an
     * earlier bind is not treated as selected.
     */
    private View selectedButton;

    public YesFirstPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);
        // These lookups rely on the super constructor having already inflated root from
        // getLayoutRes.
        responseContainer = root.findViewById(R.id.response_container);
        yesFirstInfoText = root.findViewById(R.id.yes_first_info);
        yesFirstListContainer = root.findViewById(R.id.yes_first_container);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.common_message_response_yes_first_v3;
    }

    @Override
    public void setUpLayout(Question question) {
        selectedButton = null;
        int numberOfButtons = getAnswersAmount(question);
        int currentChildCount = responseContainer.getChildCount();

        // With 2 children and 4 buttons, two button rows are inflated. With 5 children and 3
        // buttons, children 3 and 4 are hidden. Each inflated child is a ViewGroup whose first
        // child is the Button that setUpButtons reads.
        if (currentChildCount < numberOfButtons) {
            LayoutInflater inflater = LayoutInflater.from(viewHolder.context);
            for (int i = 0; i < numberOfButtons - currentChildCount; i++) {
                inflater.inflate(R.layout.list_message_response_answer_button_v2, responseContainer);
            }
        } else if (currentChildCount > numberOfButtons) {
            for (int i = numberOfButtons; i < currentChildCount; i++) {
                responseContainer.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // A null answeredFirst shows the info text. Any array, even an empty one, shows the list
        // instead.
        if (question.getAnsweredFirst() == null) {
            yesFirstInfoText.setText(languageStringSQLManager.getLanguageStringOpenClose("type_of_message", "yes_first").getSelectedString());
            yesFirstInfoText.setVisibility(View.VISIBLE);
            yesFirstListContainer.setVisibility(View.GONE);
        } else {
            int yesFirstChildren = question.getAnsweredFirst().length;
            int yesFirstChildCount = yesFirstListContainer.getChildCount();

            // The same reuse rule as the buttons: with 0 items, the hide loop starts at 0 and
            // hides every existing row.
            if (yesFirstChildCount < yesFirstChildren) {
                LayoutInflater inflater = LayoutInflater.from(viewHolder.context);
                for (int i = 0; i < yesFirstChildren - yesFirstChildCount; i++) {
                    inflater.inflate(R.layout.list_message_response_yes_first_row_v2, yesFirstListContainer);
                }
            } else if (yesFirstChildCount > yesFirstChildren) {
                for (int i = yesFirstChildren; i < yesFirstChildCount; i++) {
                    yesFirstListContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }

            // An empty array goes down the null path of setUpYesFirst, so no row is left visible.
            if (yesFirstChildren > 0) {
                setUpYesFirst(question.getAnsweredFirst(), question.getLayout().getYesFirstMaxCount());
            } else {
                setUpYesFirst(null, question.getLayout().getYesFirstMaxCount());
            }
            yesFirstListContainer.setVisibility(View.VISIBLE);
            yesFirstInfoText.setVisibility(View.GONE);
        }

        setUpButtons(numberOfButtons, question);
        responseContainer.requestLayout();
    }

    private void setUpYesFirst(YesFirstItem[] yesFirstItems, int yesFirstMaxCount) {
        if (yesFirstItems != null) {
            for (int i = 0, yesFirstItemsLength = yesFirstItems.length; i < yesFirstItemsLength; i++) {
                View yesFirstRow = yesFirstListContainer.getChildAt(i);
                TextView yesFirstText = yesFirstRow.findViewById(R.id.yes_first_text);
                // When more than one person can answer yes first, a position counter is added; for
                // example, the second of three reads "(2/3)".
                if (yesFirstMaxCount > 1)
                    //non-localizable
                    yesFirstText.setText(String.format(Locale.getDefault(), "%s %s (%d/%d)", yesFirstItems[i].getText(), languageStringSQLManager.getLanguageString("v3_msg", "has_answered_yes").getSelectedString(), i + 1, yesFirstMaxCount));
                else
                    //non-localizable
                    yesFirstText.setText(String.format(Locale.getDefault(), "%s %s", yesFirstItems[i].getText(), languageStringSQLManager.getLanguageString("v3_msg", "has_answered_yes").getSelectedString()));

                int gravity;
                // getAlignment must not be null, because a switch on a null String throws
                // NullPointerException.
                switch (yesFirstItems[i].getAlignment()) {
                    case "right":
                        gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        break;
                    case "center":
                    case "middle":
                        gravity = Gravity.CENTER;
                        break;
                    // Any value other than right, center or middle falls back to start alignment.
                    default:
                        // left
                        gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                        break;
                }

                yesFirstText.setGravity(gravity);
                yesFirstRow.setVisibility(View.VISIBLE);
            }
        } else if (yesFirstListContainer.getChildCount() > 0) {
            yesFirstListContainer.getChildAt(0).setVisibility(View.GONE);
        }
    }


    private void setUpButtons(int numberOfButtons, Question question) {
        // One listener serves every button; each button's tag holds its Answer, set in the bind
        // loop.
        View.OnClickListener listener = v -> {
            // Taps are dropped while the message is answering, so the selection cannot change
            // during that time.
            if (viewHolder.message.isAnswering()) {
                return;
            }
            selectedButton = v;

            Answer selectedAnswer = (Answer) v.getTag();
            // A single choice: the list is cleared, then only the tapped answer is added.
            question.getMyAnswer().getSelectedAnswers().clear();
            question.getMyAnswer().getSelectedAnswers().add(selectedAnswer);

            v.setBackgroundResource(R.drawable.ip_standard_button_gray);

            // The loop covers numberOfButtons as captured at bind time, not any hidden spare
            // children. The tapped button gets the answered style and all others the disabled
            // style.
            for (int i = 0; i < numberOfButtons; i++) {
                Button other = (Button) ((ViewGroup) responseContainer.getChildAt(i)).getChildAt(0);
                if (other != v) {
                    viewHolder.setDisabledButtonStyle(other);
                } else {
                    viewHolder.setAnsweredButtonStyle(other);
                }
            }
        };

        for (int i = 0; i < numberOfButtons; i++) {
            // getSelectableAnswers() must have at least numberOfButtons entries, or this index
            // throws.
            Answer answer = question.getResponse().getSelectableAnswers()[i];
            Button button = (Button) ((ViewGroup) responseContainer.getChildAt(i)).getChildAt(0);
            button.setText(answer.text);
            responseContainer.getChildAt(i).setVisibility(View.VISIBLE);
            // Interactive case. If a choice is already pending, the button whose value matches the
            // first selected answer gets the answered style and the others the disabled style.
            // With no choice, all buttons get the default style.
            if (!viewHolder.isDisabled && !question.isAnswered()) {
                button.setEnabled(true);
                button.setTag(answer);
                button.setOnClickListener(listener);
                if (!question.getMyAnswer().getSelectedAnswers().isEmpty()) {
                    if (answer.value.equals(question.getMyAnswer().getSelectedAnswers().get(0).value)) {
                        viewHolder.setAnsweredButtonStyle(button);
                    } else {
                        viewHolder.setDisabledButtonStyle(button);
                    }
                } else {
                    viewHolder.setDefaultButtonStyle(button);
                }
            } else {
                // Disabled or answered case. The button tapped in this bind stays answered. Other
                // buttons are answered only when their value equals the first selected answer, and
                // disabled otherwise.
                button.setEnabled(false);
                if (button != selectedButton) {
                    if (question.getMyAnswer().getSelectedAnswers().isEmpty() || !answer.value.equals(question.getMyAnswer().getSelectedAnswers().get(0).value))
                        viewHolder.setDisabledButtonStyle(button);
                    else
                        viewHolder.setAnsweredButtonStyle(button);
                } else {
                    viewHolder.setAnsweredButtonStyle(button);
                }
            }
        }
    }
}
