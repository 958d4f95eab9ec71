/*
 * Renders a single-choice question of a message as a column of reply buttons, plus a list of
 * people who have already answered yes, capped by a maximum from the question's layout.
 * setUpLayout first grows or hides the pooled button rows and yes-first rows to match the data,
 * then fills the yes-first list, and last calls setUpButtons, which binds texts, styles and the
 * tap handler. Tapping a button makes that answer the question's only selected answer. Because
 * hasAnswerButton returns false, the tap also sends the reply at once through answerMessage. The
 * selectedButton field carries the tapped view into the re-styling pass that follows a successful
 * send.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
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
import se.belveza.Infoping.R;

public class YesFirstViewHolder extends MessageResponseViewHolder
{
    public static YesFirstViewHolder inflate(LayoutInflater inflater, ViewGroup parent)
    {
        return new YesFirstViewHolder(inflater.inflate(R.layout.list_message_response_yes_first_v2, parent, false));
    }

    private LinearLayout    responseContainer;
    private LinearLayout    yesFirstListContainer;
    private TextView        yesFirstInfoText;

    /**
     * Button tapped in the current binding; it is reset in setUpLayout so a recycled holder never
     * matches a view from an earlier message, and setUpButtons uses it to keep the tapped button
     * gray once the holder is answered.
     */
    private View selectedButton;

    public YesFirstViewHolder(View itemView)
    {
        super(itemView);

        responseContainer = (LinearLayout) itemView.findViewById(R.id.response_container);
        yesFirstInfoText = (TextView) itemView.findViewById(R.id.yes_first_info);
        yesFirstListContainer = (LinearLayout) itemView.findViewById(R.id.yes_first_container);
    }

    @Override
    public void setUpLayout()
    {
        super.setUpLayout();
        selectedButton = null;

        int answersAmount = getAnswersAmount();
        // Button rows are pooled in responseContainer: missing rows are inflated and surplus rows
        // are hidden rather than removed, so with 2 answers and 4 existing rows, rows 2 and 3
        // become GONE and setUpButtons later shows rows 0 and 1.
        int currentButtons = responseContainer.getChildCount();

        if (currentButtons < answersAmount) {
            LayoutInflater inflater = LayoutInflater.from(context);
            for (int i = 0; i < answersAmount - currentButtons; ++i) {
                inflater.inflate(R.layout.list_message_response_answer_button_v2, responseContainer);
            }
        }
        else if(currentButtons > answersAmount) {
            for(int i = answersAmount; i < currentButtons; ++i) {
                responseContainer.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // A null answered-first array shows a localized info text in place of the list, while an
        // empty array shows the list container with no visible rows.
        if(message.getQuestions().get(0).getAnsweredFirst() == null) {
            yesFirstInfoText.setText(languageStringSQLManager.getLanguageStringOpenClose("type_of_message", "yes_first").getSelectedString());
            yesFirstInfoText.setVisibility(View.VISIBLE);
            yesFirstListContainer.setVisibility(View.GONE);
        }
        else {
            int yesFirstLength = message.getQuestions().get(0).getAnsweredFirst().length;
            int yesFirstChildAmount = yesFirstListContainer.getChildCount();

            // Same pooling as for the buttons: rows are inflated until there is one per
            // answered-first entry and extra rows are hidden, which with zero entries hides every
            // existing row.
            if (yesFirstChildAmount < yesFirstLength) {
                LayoutInflater inflater = LayoutInflater.from(context);
                for (int i = 0; i < yesFirstLength - yesFirstChildAmount; ++i) {
                    inflater.inflate(R.layout.list_message_response_yes_first_row_v2, yesFirstListContainer);
                }
            } else if (yesFirstChildAmount > yesFirstLength) {
                for (int i = yesFirstLength; i < yesFirstChildAmount; ++i) {
                    yesFirstListContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }

            if (yesFirstLength > 0) {
                setUpYesFirst(message.getQuestions().get(0).getAnsweredFirst(), message.getQuestions().get(0).getLayout().getYesFirstMaxCount());
            } else {
                setUpYesFirst(null, message.getQuestions().get(0).getLayout().getYesFirstMaxCount());
            }

            yesFirstListContainer.setVisibility(View.VISIBLE);
            yesFirstInfoText.setVisibility(View.GONE);
        }

        // Runs after both pools are sized, since setUpButtons reads the first answersAmount
        // children of responseContainer by index.
        setUpButtons(answersAmount);

        responseContainer.requestLayout();
    }

    /**
     * Fills row i of yesFirstListContainer from item i, so the container must already hold at
     * least as many rows as there are items. When maxCount is above 1 each row gets a position
     * counter: with maxCount 3 the second item shows its text, the localized has-answered-yes
     * phrase and (2/3). With a null array only the first row is hidden.
     */
    private void setUpYesFirst(YesFirstItem[] yesFirstItems, int maxCount)
    {
        if(yesFirstItems != null) {
            int length = yesFirstItems.length;

            for (int i = 0; i < length; ++i) {
                View child = yesFirstListContainer.getChildAt(i);
                TextView yesFirstText = (TextView) child.findViewById(R.id.yes_first_text);

                yesFirstText.setText(maxCount > 1 ?
                        String.format(Locale.getDefault(), "%s %s (%d/%d)", yesFirstItems[i].getText(), languageStringSQLManager.getLanguageString("v3_msg", "has_answered_yes").getSelectedString(), i + 1, maxCount) :
                        String.format(Locale.getDefault(), "%s %s", yesFirstItems[i].getText(), languageStringSQLManager.getLanguageString("v3_msg", "has_answered_yes").getSelectedString()));

                // The default label falls through to left, so any unrecognized alignment string is
                // drawn start-aligned and vertically centered; center and middle both center the
                // text.
                switch(yesFirstItems[i].getAlignment())
                {
                    default:
                    case "left":
                        yesFirstText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        break;

                    case "center":
                    case "middle":
                        yesFirstText.setGravity(Gravity.CENTER);
                        break;

                    case "right":
                        yesFirstText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        break;
                }

                child.setVisibility(View.VISIBLE);
            }
        }
        else if (yesFirstListContainer.getChildCount() > 0) {
            yesFirstListContainer.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * Binds the first max rows of responseContainer to selectableAnswers by index. Each row is a
     * ViewGroup whose first child is the Button, and both the rows and the answers array must hold
     * at least max entries.
     */
    private void setUpButtons(final int max)
    {
        View.OnClickListener clickListener = (View v) -> {
            selectedButton = v;
            Answer buttonAnswer = (Answer)v.getTag();

            Question question = getMessage().getQuestions().get(0);
            // Single choice: the selected answers list is emptied and then given only the tapped
            // answer, before any styling happens.
            question.getMyAnswer().getSelectedAnswers().clear();
            question.getMyAnswer().getSelectedAnswers().add(buttonAnswer);

            for (int i = 0; i < max; ++i) {
                ViewGroup buttonContainer = (ViewGroup)responseContainer.getChildAt(i);
                Button childButton = (Button)buttonContainer.getChildAt(0);

                if (childButton != v) {
                    setDisabledButtonStyle(childButton);
                }
                else {
                    setAnsweredButtonStyle(childButton);
                }
            }

            // With no separate send button, the tap itself sends the reply; on success the holder
            // is marked answered and the rows are bound again, which takes the disabled branch
            // below and leaves the tapped button gray.
            if (!this.hasAnswerButton()) {
                if (answerMessage()) {
                    this.isAnswered = true;
                    this.setUpButtons(max);
                }
            }
        };

        for (int i = 0; i < max; ++i) {
            Answer answer = getMessage().getQuestions().get(0).getResponse().getSelectableAnswers()[i];

            ViewGroup buttonContainer = (ViewGroup)responseContainer.getChildAt(i);
            Button childButton = (Button)buttonContainer.getChildAt(0);
            childButton.setText(answer.text);
            buttonContainer.setVisibility(View.VISIBLE);

            if (!isDisabled && !isAnswered) {
                childButton.setEnabled(true);
                childButton.setTag(answer);
                childButton.setOnClickListener(clickListener);

                // A stored selection is matched by answer value, not by object, so a restored
                // answer highlights the right button: the matching one gets the answered style and
                // the others the disabled style.
                if (!message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().isEmpty()) {
                    if (answer.value.equals(message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(0).value)) {
                        setAnsweredButtonStyle(childButton);
                    } else {
                        setDisabledButtonStyle(childButton);
                    }
                } else {
                    setDefaultButtonStyle(childButton);
                }
            }
            else {
                // Answered or disabled holders show inert buttons. The chosen one is found either
                // by reference to the tapped view or by value against the first selected answer,
                // and it gets a gray fill with white text.
                childButton.setEnabled(false);

                if (childButton == selectedButton || (!message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().isEmpty() && answer.value.equals(message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(0).value))) {
                    childButton.setBackgroundResource(R.drawable.ip_standard_button_gray);
                    childButton.setTextColor(Color.WHITE);
                }
                else {
                    childButton.setBackgroundResource(R.drawable.ip_white_gray_border);
                    childButton.setTextColor(ContextCompat.getColor(context, R.color.IPButtonDisabledGray));
                }
            }
        }
    }

    /**
     * Returning false makes the reply go out on a button tap, and AnswersPartialView.layout hides
     * its send button for any holder that returns false.
     */
    @Override
    public boolean hasAnswerButton()
    {
        return false;
    }
}
