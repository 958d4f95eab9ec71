/*
 * The base for the response widgets inside a message card. The constructor stores the view holder
 * and language manager, then inflates the subclass's layout and adds it as root at full width and
 * wrapped height. Subclasses supply the layout id and bind a question in setUpLayout.
 * onAnswerMessage is an empty hook that subclasses may override.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public abstract class ResponsePartialView extends FrameLayout {
    protected View root;
    protected MessageResponseViewHolder viewHolder;
    protected LanguageStringSQLManager languageStringSQLManager;

    public ResponsePartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context);
        this.viewHolder = viewHolder;
        this.languageStringSQLManager = languageStringSQLManager;
        // init calls the overridable getLayoutRes from this constructor, before any subclass field
        // is initialized. Overrides must therefore not depend on their own fields.
        init(context);
    }

    private void init(Context context) {
        // A layout id of zero or less skips inflation and leaves root null, so subclasses that use
        // root need a positive id.
        if(getLayoutRes()>0) {
            // Inflating with attachToRoot false returns the layout root itself. addView then
            // attaches it with explicit MATCH_PARENT/WRAP_CONTENT params.
            root = LayoutInflater.from(context).inflate(getLayoutRes(), this, false);
            addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    protected abstract int getLayoutRes();

    /**
     * The number of answers to show comes from the question's layout, not from the count of
     * selectable answers.
     */
    protected int getAnswersAmount(Question question) {
        return question.getLayout().getAnswersToShow();
    }

    public abstract void setUpLayout(Question question);

    public void onAnswerMessage(Question question) {

    }
}
