/*
 * Lays out a message holding several questions by building one QuestionPartialView per question
 * inside the responses container, handing each the holder itself and the language manager.
 * setUpLayout relies on the base setup having made message and context available. It empties both
 * the container and questionViews before rebuilding, so a recycled holder never keeps the views of
 * its previous message. questionViews keeps the partial views in question order.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials.QuestionPartialView;

public class MultipleViewHolder extends MessageResponseViewHolder {

    private LinearLayout responseContainer;
    private ArrayList<QuestionPartialView> questionViews = new ArrayList<>();

    public static MultipleViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        return new MultipleViewHolder(inflater.inflate(R.layout.list_message_response_v3, parent, false));
    }

    public MultipleViewHolder(View itemView) {
        super(itemView);

        this.responseContainer = itemView.findViewById(R.id.responses_container);
    }

    @Override
    public void setUpLayout() {
        super.setUpLayout();

        responseContainer.removeAllViews();
        questionViews.clear();

        for (int i = 0; i < message.getQuestions().size(); i++){

            Question question = message.getQuestions().get(i);
            QuestionPartialView partialView = new QuestionPartialView(context, this, languageStringSQLManager);
            // The loop index is passed along so each partial view knows its question's position
            // within the message.
            partialView.setUpLayout(question, i);

            questionViews.add(partialView);

            responseContainer.addView(partialView);
        }
    }

    @Override
    public boolean answerMessage() {
        return super.answerMessage();
    }

    @Override
    public boolean hasAnswerButton() {
        return true;
    }
}
