/*
 * Base for response views made of a row of icon buttons, one per consecutive numeric value. The
 * constructor finds the buttons by id. setUpLayout tags each button with an Answer, works out the
 * selected column from my answer and styles every button. Subclasses supply the button count, the
 * selection mode and the drawables and colours. A tap replaces the question's selection with the
 * tapped button's Answer and restyles the row.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

/*
    Partial class responsible for handling
    the view of the ResponseTypes with icons.
 */
public abstract class IconChooserPartialView extends ResponsePartialView implements IconChooserPartialViewInterface {

    /**
     * Button i must have the id response_icon_i in the root layout. The array length is fixed by
     * getNumberOfButtons at construction.
     */
    public ImageView[] buttons;

    public TextView description;

    public IconChooserPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);

        buttons = new ImageView[getNumberOfButtons()];

        for (int i = 0; i < buttons.length; i++) {
            String buttonResourceName = "response_icon_" + i;
            int buttonIdentifier = root.getResources().getIdentifier(buttonResourceName, "id", root.getContext().getPackageName());
            buttons[i] = root.findViewById(buttonIdentifier);
        }

        description = root.findViewById(R.id.description);
    }

    @Override
    public void setUpLayout(Question question) {
        // The first selectable answer is a template. Its minValue numbers the buttons and its text
        // labels each tagged Answer.
        Answer answer = question.getResponse().getSelectableAnswers()[0];
        int buttonValue = answer.minValue;

        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTag(question.getResponse().getSelectableAnswers()[0]);
            // Values run upward from minValue, so with minValue 1 and 5 buttons the tags hold "1"
            // to "5".
            buttons[i].setTag(new Answer(answer.text, Integer.toString(buttonValue)));
            buttonValue++;
        }

        // The column is the value minus minValue, so "4" with minValue 1 gives column 3. With no
        // selection the column is -1, which styles every button as deselected.
        int selectedAnswer = !question.getMyAnswer().getSelectedAnswers().isEmpty() ? Integer.parseInt(question.getMyAnswer().getSelectedAnswers().get(0).value) - answer.minValue : -1;

        styleButtons(question, selectedAnswer, question.isAnswered());

        if (!viewHolder.isDisabled && !question.isAnswered()) {
            View.OnClickListener onClickListener = view -> {
                if (viewHolder.message.isAnswering())
                    return;

                Answer answerToSelect = (Answer) view.getTag();
                question.getMyAnswer().getSelectedAnswers().clear();
                question.getMyAnswer().getSelectedAnswers().add(answerToSelect);

                // A tap restyles the row as active, since the question is still open. The column
                // comes from the tapped button's value, just as in the initial selection.
                styleButtons(question, Integer.parseInt(answerToSelect.value) - answer.minValue, false);
            };

            for (ImageView button : buttons) {
                button.setOnClickListener(onClickListener);
                button.setEnabled(true);
            }
        } else {
            // The row is locked while the holder is disabled or the question is answered, and the
            // styling shows the stored choice.
            for (ImageView button : buttons) {
                button.setEnabled(false);
            }
        }
    }

    private void styleButtons(Question question, int lastSelectedColumn, boolean disableStyle) {
        for (int i = 0; i < buttons.length; i++) {
            // When selectStartToValue is true, every button up to the selected column is
            // highlighted, so column 2 lights buttons 0 to 2. Otherwise only the selected button
            // is. A column of -1 highlights none.
            if (selectStartToValue() ? (i <= lastSelectedColumn && lastSelectedColumn >= 0) : lastSelectedColumn == i) {
                styleButton(getSelectedDrawable(question, i, disableStyle, lastSelectedColumn >= 0), getSelectedBackgroundColor(question, i, disableStyle, lastSelectedColumn >= 0), i);
            } else {
                styleButton(getDeSelectedDrawable(question, i, disableStyle, lastSelectedColumn >= 0), getDeSelectedBackgroundColor(question, i, disableStyle, lastSelectedColumn >= 0), i);
            }
        }
    }

    private void styleButton(int selectedImage, int backgroundcolor, int position) {
        buttons[position].setImageResource(selectedImage);
        // DST_OVER draws the image over the colour, so the colour shows only in the image's
        // transparent areas, as a background.
        buttons[position].setColorFilter(backgroundcolor, PorterDuff.Mode.DST_OVER);
    }
}
