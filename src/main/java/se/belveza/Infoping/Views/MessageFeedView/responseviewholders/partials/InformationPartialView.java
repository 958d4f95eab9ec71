/*
 * Information-only response that gives no layout of its own. For an unanswered question it
 * preselects the response's first selectable answer as the user's single choice.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.support.annotation.NonNull;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class InformationPartialView extends ResponsePartialView {

    public InformationPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);
    }

    @Override
    protected int getLayoutRes() {
        // No layout resource id is supplied for this response type.
        return 0;
    }

    public void setUpLayout(Question question) {
        // Clearing first keeps exactly one selected answer even if setUpLayout runs again for the
        // same question. An empty selectable array makes the index 0 lookup throw
        // ArrayIndexOutOfBoundsException.
        if (!question.isAnswered()) {
            question.getMyAnswer().getSelectedAnswers().clear();
            question.getMyAnswer().getSelectedAnswers().add(question.getResponse().getSelectableAnswers()[0]);
        }
    }
}
