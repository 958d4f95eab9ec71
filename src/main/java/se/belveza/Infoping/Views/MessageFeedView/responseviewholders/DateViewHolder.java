/*
 * Shows each alternative of a message's first question as a row of three option icons with shared
 * labels; tapping one stores its index as that alternative's answer value and tints the row.
 * Labels and colours are static and shared by all instances: labels are read from language strings
 * on first construction and rebuilt by updateLanguage. setMessage seeds an unanswered message with
 * one selected answer per alternative valued "-1", meaning no choice, which setUpButtons then
 * reads. For an answered message the stored choice is found by matching the alternative's text,
 * and every icon is disabled.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.StatisticRow;
import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.StatisticsAnswer;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class DateViewHolder extends DynamicViewHolder {

	/**
	 * Options are indexed 0 to 2 in the icon ids, the label texts and the background colours
	 * alike.
	 */
	private static final int NUMBER_OF_OPTIONS = 3;
	/**
	 * Static, so rows only get new labels after updateLanguage and a rebind.
	 */
	private static String[] alternativeTexts;
	private static int[] backgroundColors;

	public static DateViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
		View root = inflater.inflate(R.layout.list_message_response_dynamic_date_v2, parent, false);
		return new DateViewHolder(root);
	}

	public DateViewHolder(View itemView) {
		super(itemView);
		// Colour i is the background for option i.
		if (backgroundColors == null) {
			backgroundColors = new int[] {
				Color.parseColor("#ECF9F3"),
				Color.parseColor("#FEFCE8"),
				Color.parseColor("#FDF2F2"),
			};
		}
		if (alternativeTexts == null) {
			alternativeTexts = new String[] {
				languageStringSQLManager.getLanguageString("_stats", "yes_no_yes").getSelectedString(),
				languageStringSQLManager.getLanguageString("v3_stats", "lbl_(yes)").getSelectedString(),
				languageStringSQLManager.getLanguageString("_stats", "yes_no_no").getSelectedString(),
			};
		}
	}

	/**
	 * Rebuilds the shared labels; rows already bound keep the old text until bound again.
	 */
	public static void updateLanguage(LanguageStringSQLManager languageStringSQLManager) {
		alternativeTexts = new String[] {
		languageStringSQLManager.getLanguageString("_stats", "yes_no_yes").getSelectedString(),
		languageStringSQLManager.getLanguageString("v3_stats", "lbl_(yes)").getSelectedString(),
		languageStringSQLManager.getLanguageString("_stats", "yes_no_no").getSelectedString(),
	};}

	@Override
	public int getLayoutResource() {
		return R.layout.list_message_response_date_row_v2;
	} 
	
	@Override
	public int getOrientation() {
		return LinearLayout.VERTICAL;
	}

	@Override
	public boolean hasAnswerButton() {
		return true;
	}


	@Override
	public void setUpButtons(int answersAmount) {
		for (int index = 0; index < answersAmount; index++) {
			Answer answer;
			final ImageView[] responseIcons = new ImageView[NUMBER_OF_OPTIONS];
			final TextView[] responseTexts = new TextView[NUMBER_OF_OPTIONS];
			final Answer selectedAnswer;
			// When unanswered the alternative comes from the seeded selected answers, so a tap
			// writes its value into the list that is sent.
			if (isAnswered) {
				answer = message.getQuestions().get(0).getResponse().getSelectableAnswers()[index];
			} else {
				answer = message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(index);
			}
			View child = responseContainer.getChildAt(index);
			TextView text = child.findViewById(R.id.response_type_number_text);
			text.setText(answer.textFormatted);
			selectedAnswer = answer;

			// Marks the tapped icon as chosen and the others as unchecked; tapping icon 2 gives
			// the row the third colour and the value "2".
			View.OnClickListener onClick = (v) -> {
				for (ImageView iconView : responseIcons) {
					iconView.setImageResource(v == iconView ? R.drawable.checkbox_radiobutton : R.drawable.checkbox_unchecked);
				}
				Integer valueId = (Integer) v.getTag();

				int colorId = valueId == -1 ? Color.WHITE : backgroundColors[valueId];
				child.setBackgroundColor(colorId);

				// Store the chosen option index as the answer's value
				selectedAnswer.value = Integer.toString(valueId);
			};

			for (int optionIndex = 0; optionIndex < NUMBER_OF_OPTIONS; optionIndex++) {
				responseIcons[optionIndex] = (ImageView) child.findViewById(child.getResources().getIdentifier("response_icon_" + optionIndex, "id", root.getContext().getPackageName()));
				responseIcons[optionIndex].setTag(optionIndex);
				responseTexts[optionIndex] = (TextView) child.findViewById(child.getResources().getIdentifier("response_text_" + optionIndex, "id", root.getContext().getPackageName()));
				responseTexts[optionIndex].setText(alternativeTexts[optionIndex]);

				// −1 means no choice: white background and no icon marked. For an answered message
				// the stored answer with the same text supplies the option.
				int chosenOption = -1;
				if (isAnswered) {
					if (message.getQuestions().get(0).getMyAnswer().getSelectedAnswers() != null) {
						for (int in = 0; in < message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().size(); in++) {
							if (message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(in).text.equals(answer.text)) {
								chosenOption = Integer.parseInt(message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().get(in).value);
								break;
							}
						}
					}
				} else {
					chosenOption = Integer.parseInt(answer.value);
				}
				int colorId = chosenOption == -1 ? Color.WHITE : backgroundColors[chosenOption];
				child.setBackgroundColor(colorId);
				responseIcons[optionIndex].setImageResource(chosenOption == optionIndex ? R.drawable.checkbox_radiobutton : R.drawable.checkbox_unchecked);
				responseIcons[optionIndex].setOnClickListener(onClick);
				// Icons are disabled when the holder is disabled or the message is answered; the
				// listener stays attached either way.
				boolean enabled = true;
				if (isDisabled) {
					enabled = false;
				}
				if (isAnswered) {
					enabled = false;
				}
				responseIcons[optionIndex].setEnabled(enabled);
			}

		}
	}


	@Override
	public void setMessage(Message message, int adapterPosition, int messageIndex) {
		super.setMessage(message, adapterPosition, messageIndex);
		// Seeds only when the list is empty, so rebinding keeps choices already made. The
		// selectable Answer objects themselves are added, so "-1" is written onto them too.
		if (!isAnswered && message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().size() == 0) {
			for (Answer e : (message.getQuestions().get(0).getResponse().getSelectableAnswers())) {
				e.value = "-1";
				message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().add(e);
			}
		}
		
	}

	@Override
	public void parseStatistic(StatisticsAnswer answer, int index, ArrayList<StatisticRow> statisticRowList) {
		// Each statistic becomes one row with its text, result and colour, with '#' put before the
		// colour code for Color.parseColor.
		statisticRowList.add(new StatisticRow(answer.getText(), answer.getResult(), Color.parseColor("#" + answer.getColor()), false, 0, -1));
	}

}
