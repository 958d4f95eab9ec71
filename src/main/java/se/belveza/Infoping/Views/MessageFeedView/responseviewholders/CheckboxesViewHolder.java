/*
 * Shows the first question of a message as a list of check boxes, one per selectable answer, with
 * an answer button. A tap flips the selected flag on the Answer kept in the box's tag, and
 * answerMessage copies every selected Answer into the question's own answer before the superclass
 * sends it. For answered messages the boxes are disabled and shown grey-checked where the stored
 * answer has the same value.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.R;

public class CheckboxesViewHolder extends DynamicViewHolder {

	/**
	 * The row is inflated without attaching it to parent, as RecyclerView requires of created
	 * views.
	 */
	public static CheckboxesViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
		View root = inflater.inflate(R.layout.list_message_response_dynamic_date_v2, parent, false);
		return new CheckboxesViewHolder(root);
	}

	public CheckboxesViewHolder(View itemView) {
		super(itemView);
	}


	@Override
	public int getLayoutResource() {
		return R.layout.list_message_response_checkbox_row_v2;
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
	public void setUpButtons(int size) {
		// One listener serves every box, since the Answer it changes comes from the tapped view's
		// tag.
		View.OnClickListener onClick = (view -> {
			// Update highlight on the clicked alternative and update the underlying model.
			Answer answer = (Answer) view.getTag();
			answer.selected = !answer.selected;
			ImageView checkbox = (ImageView)view;
			checkbox.setImageResource(answer.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
		});
		for (int i = 0; i < size; i++) {
			// Child i of responseContainer is paired with selectable answer i, so size must not
			// exceed either count.
			Answer answer = message.getQuestions().get(0).getResponse().getSelectableAnswers()[i];
			View child = responseContainer.getChildAt(i);
			ImageView checkbox = child.findViewById(R.id.checkbox_icon);
			TextView label = child.findViewById(R.id.checkbox_text);


			checkbox.setTag(answer);
			label.setText(answer.text);

			if (isAnswered) {
				checkbox.setEnabled(false);
				boolean validValue = false;
				// Stored answers are matched by value, not by object identity.
				for (Answer e : (message.getQuestions().get(0).getMyAnswer().getSelectedAnswers())) {
					if (e.value.equals(answer.value)) {
						validValue = true;
						break;
					}
				}
				if (!validValue) {
					checkbox.setImageResource(R.drawable.checkbox_unchecked);
				}
				else {
					checkbox.setImageResource(R.drawable.checkbox_checked_grey);
				}
			}
			else {
				checkbox.setEnabled(true);
				checkbox.setImageResource(answer.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
				checkbox.setOnClickListener(onClick);
			}


		}
	}

	@Override
	public void setMessage(Message message, int adapterPosition, int messageIndex) {
		super.setMessage(message, adapterPosition, messageIndex);
	}


	@Override
	public boolean answerMessage() {
		// Clearing first means pressing answer again never duplicates; with boxes 1 and 3 ticked,
		// the selected list becomes those two in their order.
		message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().clear();
		for (Answer answer : message.getQuestions().get(0).getResponse().getSelectableAnswers()) {
			if (answer.selected) {
				message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().add(answer);
			}
		}
		return super.answerMessage();
	}
}
