/*
 * Vertical container for one question in a message. It inflates the header and comment area once.
 * Each setUpLayout call then builds a new response view for the question's layout type, inserts
 * it, and sets up the response, the header and the comment. Because the response view is rebuilt
 * on every call, the answer state lives in the Question objects rather than in the view. The view
 * holder and language manager from the first constructor are passed on to every response view and
 * to the comment view.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class QuestionPartialView extends LinearLayout {

    /**
     * Only the first constructor sets the view holder and language manager. The XML constructors
     * leave both null, so commentView.setup and later response views receive null.
     */
    private MessageResponseViewHolder viewHolder;
    private LanguageStringSQLManager languageStringSQLManager;
    private HeaderQuestionPartialView headerView;
    private ResponsePartialView responseView;
    private CommentPartialView commentView;

    public QuestionPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context);
        this.viewHolder = viewHolder;
        this.languageStringSQLManager = languageStringSQLManager;
        init(context);
    }

    public QuestionPartialView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuestionPartialView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Top padding is 10 dp and bottom padding three times that, 30 dp. Left and right keep
        // their existing padding.
        int pad = RandomHelper.dpToPx(10, context);
        setPadding(this.getPaddingLeft(), pad, this.getPaddingRight(), pad * 3);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setOrientation(VERTICAL);
        // Inflating with attachToRoot true adds the layout's children to this view and returns
        // this view, so the lookups below search its own children.
        View root = LayoutInflater.from(context).inflate(R.layout.list_message_question_node_v3, this, true);
        this.headerView = root.findViewById(R.id.partial_header);
        this.commentView = root.findViewById(R.id.comment_wrapper);
        // The comment view gets the holder once here; later questions reuse it through layout().
        this.commentView.setup(this.viewHolder);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setUpLayout(Question question, int questionNumber) {
        // When the view is reused for another question, the old response view is removed before
        // the new one is added.
        if (responseView != null) {
            this.removeView(responseView);
        }
        responseView = getResponseView(question);
        // For a type with no mapped view, nothing else is set up, so the header and comment keep
        // their previous state.
        if (responseView != null) {
            // Stars and Mood go just before the last existing child, while every other type goes
            // at the end. With three children, Stars and Mood go in at index 2, above the last
            // one.
            switch (question.getLayout().getType()) {
                case Stars:
                case Mood:
                    this.addView(responseView, this.getChildCount() - 1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                default:
                    this.addView(responseView, this.getChildCount(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
            }
            // The response is set up before the header. The header casts the holder's context to
            // Activity, so any other context type throws ClassCastException.
            this.responseView.setUpLayout(question);
            this.headerView.setUpLayout((Activity) this.viewHolder.context, question, questionNumber);

            // A hidden comment area uses GONE, so it takes no space.
            if (question.getResponse().allowComment()) {
                this.commentView.layout(question);
                this.commentView.setVisibility(VISIBLE);
            } else {
                this.commentView.setVisibility(GONE);
            }
        }
    }

    private ResponsePartialView getResponseView(Question question) {
        // Each mapped layout type gets a new response view that shares this view's holder and
        // language manager.
        switch (question.getLayout().getType()) {
            case Stars:
                return new RatingChooserPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Mood:
                return new MoodChooserPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Information:
                return new InformationPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Buttons_vertical:
                return new MultiRowButtonsPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Buttons_horizontal:
                return new SingleRowButtonsPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Buttons_yes_first:
                return new YesFirstPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Numbers:
                return new NumberPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Dates:
                return new DatePartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Checkboxes:
                return new CheckboxesPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
            case Nps:
                return new NpsPartialView(this.getContext(), this.viewHolder, languageStringSQLManager);
        }
        // Unmapped types return null, which setUpLayout treats as having no response view.
        return null;
    }


}
