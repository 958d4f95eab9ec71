/*
 * Number response: a tappable row shows either a localized prompt with the allowed range or the
 * chosen number. The user's answer is the first selectable answer object, and its value "-1" marks
 * that no number is chosen yet. While the holder is enabled and the question is unanswered,
 * tapping opens a dialog with a NumberPicker bounded by the answer's min and max. OK writes the
 * picked number to the answer and swaps the prompt for it.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class NumberPartialView extends ResponsePartialView {

    private View numberWrapper = root.findViewById(R.id.number_wrapper);
    private TextView numberText = root.findViewById(R.id.number_text);
    private TextView numberAnswer = root.findViewById(R.id.number_answer);

    public NumberPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.list_message_response_number_row_v2;
    }

    public void setUpLayout(Question question) {
        if (question.getMyAnswer().getSelectedAnswers().isEmpty()) {
            question.getMyAnswer().getSelectedAnswers().add(question.getResponse().getSelectableAnswers()[0]);
            // The sentinel is written to the selectable answer after adding it, which works
            // because it is the same object the user's answer now holds. An existing selection
            // keeps its value.
            question.getResponse().getSelectableAnswers()[0].value = "-1";
        }
        Answer myAnswer = question.getMyAnswer().getSelectedAnswers().get(0);
        // value must be an integer string; null or non-numeric text makes parseInt throw
        // NumberFormatException.
        int number = Integer.parseInt(myAnswer.value);

        // The prompt and the answer are toggled with INVISIBLE rather than GONE, so both keep
        // their space. With -1, min 1 and max 10, the prompt reads "label (1 - 10)".
        numberText.setVisibility(number == -1 ? View.VISIBLE : View.INVISIBLE);
        numberText.setText(String.format(Locale.getDefault(), "%s (%d - %d)",
                languageStringSQLManager.getLanguageStringOpenClose("v3_new_msg", "lbl_select_number").getSelectedString(),
                myAnswer.minValue, myAnswer.maxValue));
        numberAnswer.setVisibility(number != -1 ? View.VISIBLE : View.INVISIBLE);
        numberAnswer.setText(Integer.toString(number));

        // Taps open the picker only while the holder is enabled and the question is unanswered.
        if (!viewHolder.isDisabled && !question.isAnswered()) {
            numberWrapper.setEnabled(true);
            numberWrapper.setOnClickListener(v -> {
                final Dialog dialog = new Dialog(viewHolder.context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A transparent window background means only the custom layout's own background
                // shows.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                dialog.setContentView(R.layout.custom_dialog_numberpicker);
                Button ok = dialog.findViewById(R.id.custom_dialog_numberpicker_button);
                final NumberPicker numberPicker = dialog.findViewById(R.id.custom_dialog_numberpicker_picker);

                ok.setText(languageStringSQLManager.getLanguageString("v3_popup", "btn_ok").getSelectedString());

                // The picker bounds match the range shown in the prompt.
                numberPicker.setMinValue(myAnswer.minValue);
                numberPicker.setMaxValue(myAnswer.maxValue);
                // With no number chosen, the picker starts at the layout's minimum answers rather
                // than at minValue, else at the number chosen last. NumberPicker clamps the value
                // to its range.
                numberPicker.setValue(myAnswer.value.equals("-1") ? question.getLayout().getMinAnswers() : Integer.parseInt(myAnswer.value));

                ok.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    // Only the user's answer and the label change here; the picker opens at the
                    // answer next time.
                    myAnswer.value = Integer.toString(numberPicker.getValue());
                    numberAnswer.setText(Integer.toString(numberPicker.getValue()));

                    // This is the same state setUpLayout gives to any value other than -1.
                    numberText.setVisibility(View.INVISIBLE);
                    numberAnswer.setVisibility(View.VISIBLE);
                });

                dialog.show();
            });

        } else {
            // A disabled wrapper does not fire clicks, so the shown number stays fixed.
            numberWrapper.setEnabled(false);
        }
    }
}
