/*
 * Shows a whole-number answer: a prompt with the allowed range while nothing is chosen, otherwise
 * the chosen number, plus a dialog with a NumberPicker to choose or change it. The value lives in
 * the first selected answer of the first question, where the string "-1" means nothing chosen.
 * setMessage puts that placeholder in place before the base class stores the message, and
 * setUpLayout then parses it. Picking is wired up only while the holder is neither disabled nor
 * answered.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import se.belveza.Infoping.Entities.StatisticRow;
import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Entities.message.StatisticsAnswer;
import se.belveza.Infoping.R;

public class NumberViewHolder extends MessageResponseViewHolder {

    private View numberWrapper;
    private TextView numberText;
    private TextView numberAnswer;

    public static NumberViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        return new NumberViewHolder(inflater.inflate(R.layout.list_message_response_number_v2, parent, false));
    }

    public NumberViewHolder(View itemView) {
        super(itemView);

        this.numberWrapper = itemView.findViewById(R.id.number_wrapper);
        this.numberText = itemView.findViewById(R.id.number_text);
        this.numberAnswer = itemView.findViewById(R.id.number_answer);
    }

    @Override
    public void setUpLayout() {
        super.setUpLayout();
        Answer answer = message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(0);

        // The value must parse as an integer; setMessage supplies "-1" for a fresh answer, and any
        // other non-numeric text makes parseInt throw.
        final int currentAnswer = Integer.parseInt(answer.value);

        this.numberText.setVisibility(currentAnswer == -1 ? View.VISIBLE : View.INVISIBLE);
        // With minValue 1 and maxValue 10 this reads as the localized label followed by " (1 -
        // 10)"; the text is set even while the view is hidden.
        this.numberText.setText(String.format(Locale.getDefault(), "%s (%d - %d)", languageStringSQLManager.getLanguageStringOpenClose("v3_new_msg", "lbl_select_number").getSelectedString(), answer.minValue, answer.maxValue));

        this.numberAnswer.setVisibility(currentAnswer != -1 ? View.VISIBLE : View.INVISIBLE);
        this.numberAnswer.setText(Integer.toString(currentAnswer));

        if(!isDisabled & !isAnswered) {
            this.numberWrapper.setEnabled(true);
            // Each click builds a fresh dialog with no title on a transparent window, so nothing
            // from an earlier pick is reused.
            this.numberWrapper.setOnClickListener(view -> {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.custom_dialog_numberpicker);

                Button button = dialog.findViewById(R.id.custom_dialog_numberpicker_button);
                final NumberPicker picker = dialog.findViewById(R.id.custom_dialog_numberpicker_picker);

                button.setText(languageStringSQLManager.getLanguageString("v3_popup", "btn_ok").getSelectedString());

                picker.setMinValue(answer.minValue);
                picker.setMaxValue(answer.maxValue);
                // Without a previous answer the picker starts at the layout's minimum answer
                // count, not at minValue.
                picker.setValue(currentAnswer == -1 ? message.getQuestions().get(0).getLayout().getMinAnswers() : currentAnswer);

                // OK dismisses the dialog, stores the picked number as the answer value and swaps
                // the prompt for the number; currentAnswer was captured when the layout was set
                // up, so reopening the dialog before the next setup starts from that older value.
                button.setOnClickListener(buttonview -> {
                    dialog.dismiss();

                    answer.value = Integer.toString(picker.getValue());

                    numberAnswer.setText(Integer.toString(picker.getValue()));

                    numberText.setVisibility(View.INVISIBLE);
                    numberAnswer.setVisibility(View.VISIBLE);
                });
                dialog.show();
            });
        } else {
            numberWrapper.setEnabled(false);
        }
    }

    @Override
    public void parseStatistic(StatisticsAnswer statisticsAnswer, int index, ArrayList<StatisticRow> statisticRows) {
        // For value 7, count 3 and pr 15 the row reads "15%" and "7: 3 " plus the quantity label,
        // with a bar fraction of 0.15 and -1 in place of an icon id.
        statisticRows.add(new StatisticRow(String.format("%s%%", statisticsAnswer.getPr()), String.format("%s: %s %s", statisticsAnswer.getValue(), statisticsAnswer.getCount(), languageStringSQLManager.getLanguageStringOpenClose("v3_stats", "lbl_qty").getSelectedString()), statisticsAnswer.getColor() != null ? Color.parseColor("#" + statisticsAnswer.getColor()) : ContextCompat.getColor(context, R.color.IPGreen), true, (float) statisticsAnswer.getPr() / 100, -1));
    }

    @Override
    public void setMessage(Message message, int adapterIndex, int messageIndex) {

        // Only an empty selection gets the placeholder: the first selectable answer is added and
        // its value set to "-1", which changes that selectable answer object itself.
        if(message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().isEmpty()){
            message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().add(message.getQuestions().get(0).getResponse().getSelectableAnswers()[0]);
            message.getQuestions().get(0).getResponse().getSelectableAnswers()[0].value = "-1";
        }

        super.setMessage(message, adapterIndex, messageIndex);
    }

    @Override
    public boolean hasAnswerButton() {
        return true;
    }
}
