/*
 * Lays out the send button, its optional header and the remind-later link beneath a message's
 * response, and hides itself when neither the button nor the link is visible. onFinishInflate
 * binds the child views and click handlers. setup supplies the view holder that every later step
 * reads, so it must be called before layout or any click. layout then applies visibility, enabled
 * state, style and localized texts from that holder.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import se.belveza.Infoping.Extensions.Textviews.SemplicitaProButton;
import se.belveza.Infoping.Extensions.Textviews.SemplicitaProTextView;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

/**
 * Holds the 'Answer' button and the remind-later link of a message response.
 */
public class AnswersPartialView extends LinearLayout {

    public SemplicitaProTextView answerButtonHeader;
    public SemplicitaProButton answerButton;

    private SemplicitaProTextView reminderText;
    private View reminderContainer;

    private MessageResponseViewHolder holder;

    /**
     * Defaults to false, so the reminder link stays hidden unless setShouldShowRemindLater(true)
     * is called before layout.
     */
    private boolean shouldShowRemindLater;

    public AnswersPartialView(Context context)
    {
        super(context);
    }

    public AnswersPartialView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AnswersPartialView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setup(MessageResponseViewHolder holder)
    {
        this.holder = holder;
    }

    public void layout()
    {
        // Both visibility setters must run before hideAnswerWrapperVisbility, which decides this
        // view's own visibility from their results.
        setRemindLaterHidden(!shouldShowRemindLater);
        setAnswerButtonHidden(!holder.hasAnswerButton());
        hideAnswerWrapperVisbility();

        // Answered is checked before disabled, so an answered message in a disabled holder still
        // gets the answered style.
        if(holder.isAnswered()) {
            answerButton.setEnabled(false);
            holder.setAnsweredButtonStyle(answerButton);
        }
        else if(holder.isDisabled) {
            answerButton.setEnabled(false);
            holder.setDisabledButtonStyle(answerButton);
        }
        else {
            answerButton.setEnabled(true);
            holder.setDefaultButtonStyle(answerButton);
        }

        // The generic send label is set first and is replaced by the message's own button text
        // only when the message has more than one question.
        answerButton.setText(holder.languageStringSQLManager.getLanguageString("v3_b_wizard", "btn_send").getSelectedString());
        reminderText.setTextUnderlined(holder.languageStringSQLManager.getLanguageString("v3_msg", "btn_reminder").getSelectedString());

        // If there's only one question to be answered, don't show a special header above the answer button. We only want to add headers if there's multiple questions.
        if(holder.message.getQuestions().size() == 1) {
            answerButtonHeader.setVisibility(GONE);
        }
        else {
            answerButtonHeader.setVisibility(VISIBLE);
            answerButtonHeader.setText(holder.message.getSendButtonHeader());
            answerButton.setText(holder.message.getSendButtonText());
        }
    }

    public void setAnswerButtonHidden(boolean hidden)
    {
        if(answerButton != null)
            answerButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setRemindLaterHidden(boolean hidden)
    {
        if(reminderContainer != null)
            reminderContainer.setVisibility(hidden ? GONE : VISIBLE);
    }

    /**
     * Shows this wrapper when the reminder container or the send button is visible and collapses
     * it to GONE otherwise; a child that was never found counts as hidden.
     */
    public void hideAnswerWrapperVisbility(){
        if((reminderContainer != null && reminderContainer.getVisibility() == VISIBLE) || (answerButton != null && answerButton.getVisibility() == VISIBLE))
        {
           setVisibility(VISIBLE);
        }else{
           setVisibility(GONE);
        }
    }
    public void setShouldShowRemindLater(boolean shouldShowRemindLater)
    {
        this.shouldShowRemindLater = shouldShowRemindLater;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        answerButtonHeader = (SemplicitaProTextView) findViewById(R.id.answer_button_header);
        answerButton = (SemplicitaProButton) findViewById(R.id.answer_button);
        // After a successful send the button gets the answered style and is disabled for 1000 ms,
        // which blocks repeated taps during that window; a failed send leaves the button as it
        // was.
        answerButton.setOnClickListener((View v) -> {
            if(holder.answerMessage()) {
                holder.setAnsweredButtonStyle(answerButton);
                v.setEnabled(false);
                v.postDelayed(() -> v.setEnabled(true), 1000);
            }
        });

        reminderContainer = findViewById(R.id.reminder_container);

        reminderText = (SemplicitaProTextView) findViewById(R.id.reminder_later_text);
        // The snooze callback is optional here: if the holder has no listener, the tap does
        // nothing.
        reminderText.setOnClickListener((View v) -> {
            if(holder.listener != null)
                holder.listener.onSnoozeButtonClicked();
        });
    }
}
