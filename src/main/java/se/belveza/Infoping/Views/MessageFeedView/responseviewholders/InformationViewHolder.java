/*
 * Binds a message that needs no choice from the reader: it preselects the first selectable answer
 * and shows no comment field. Outside a stack, it hides the answer controls and, if the message is
 * still open, answers it as soon as it is laid out. Inside a stack, the answer button is
 * relabelled to move on to the next message.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.R;

public class InformationViewHolder extends MessageResponseViewHolder {

    public static InformationViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        final View root = inflater.inflate(R.layout.list_message_response_information_v2, parent, false);
        return new InformationViewHolder(root);
    }

    public InformationViewHolder(View root) {
        super(root);
    }

    @Override
    public boolean hasAnswerButton() {
        return true;
    }

    @Override
    public boolean hasComment() {
        return false;
    }

    @Override
    public void setUpLayout() {
        super.setUpLayout();

        if (!isStack) {
            setAnswerButtonHidden(true);
            hideAnswerWrapperVisbility();

            // An answered or disabled message is not sent again.
            if(!isAnswered && !isDisabled) {
                answerMessage();
            }
        } else {
            answerView.answerButton.setText(languageStringSQLManager.getLanguageStringOpenClose("v3_buttons", "btn_nextmsg").getSelectedString());
        }
    }

    @Override
    public void setMessage(Message message, int adapterIndex, int messageIndex) {
        super.setMessage(message, adapterIndex, messageIndex);

        // Preselecting the first answer gives the first question one selected answer before
        // answerMessage counts selections against its minimum.
        if(!message.getQuestions().isEmpty()) {
            message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().clear();
            message.getQuestions().get(0).getMyAnswer().getSelectedAnswers().add(message.getQuestions().get(0).getResponse().getSelectableAnswers()[0]);
        }
    }
}
