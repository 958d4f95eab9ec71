/*
 * Base view holder for one message in the feed. It binds a Message, works out whether it is
 * answered or disabled, and lays out whichever optional header, comment, answer and statistics
 * partial views its layout contains. setMessage has to run before setUpLayout, which subclasses
 * extend to draw their response controls. answerMessage checks each question's minimum answer
 * count and hands the message to the MessageResponseListener, using the message's answering flag
 * to block repeat submissions. The class also holds the shared button styles, the long-press
 * delete dialog and statistic row building.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.CallSuper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Locale;

import se.belveza.Infoping.Entities.StatisticRow;
import se.belveza.Infoping.Entities.message.Answer;
import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Entities.message.StatisticsAnswer;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials.AnswersPartialView;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials.CommentPartialView;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials.HeaderPartialView;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials.QuickStatisticsPartialView;

public abstract class MessageResponseViewHolder extends RecyclerView.ViewHolder implements MessageResponseViewHolderInterface {
    public View root;
    public Context context;
    public LanguageStringSQLManager languageStringSQLManager;

    public HeaderPartialView headerView;
    private CommentPartialView commentView;
    public AnswersPartialView answerView;
    private QuickStatisticsPartialView statisticsView;


    public int adapterIndex;
    public int messageIndex;
    public Message message;

    /**
     * Receives answers, removals and button events; answerMessage treats a null listener as a
     * failed submission.
     */
    public MessageResponseListener listener;

    /**
     * Snapshot of message.isAnswered, taken in setMessage.
     */
    protected boolean isAnswered = false;
    /**
     * Stack holders skip the long-press delete dialog and are never marked disabled.
     */
    public boolean isStack = false;
    public boolean isDisabled = false;


    /**
     * Each callback gets back the adapterIndex and messageIndex stored in setMessage, so the feed
     * can locate the bound message.
     */
    public interface MessageResponseListener {
        boolean onAnswer(Message message, int adapterIndex, int messageIndex);

        void onAttachmentButtonClicked(final Question question, final int adapterIndex, final int messageIndex);

        void onPinButtonClicked(Message message, int adapterIndex, int messageIndex);

        void onSnoozeButtonClicked();

        void onRemoveMessage(Message messageToRemove, int adapterIndex, int messageIndex);
    }

    MessageResponseViewHolder(final View root) {
        super(root);

        this.context = root.getContext();
        // UI strings come in the language stored under selectedLanguage in the "prefs"
        // preferences, with "en" as the default.
        languageStringSQLManager = new LanguageStringSQLManager(root.getContext(), root.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));

        this.root = root;

        // A long press offers delete and cancel, and picking item 0 asks the listener to remove
        // the bound message. In a stack it returns false, leaving the long click unhandled.
        this.root.setOnLongClickListener(v -> {
            if (!isStack) {
                AlertDialog.Builder alertDialog;
                // Lollipop and later get the material light alert theme.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    alertDialog = new AlertDialog.Builder(context);
                }

                final CharSequence[] options = {languageStringSQLManager.getLanguageString("messages", "delete_msg").getSelectedString(), languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString()};

                alertDialog.setItems(options,
                        (dialog, which) -> {

                            if (which == 0) {
                                MessageResponseViewHolder.this.listener.onRemoveMessage(MessageResponseViewHolder.this.message, adapterIndex, messageIndex);
                            }
                        }).show();
                return true;
            }
            return false;
        });

        // Each partial is optional, and each one found receives this holder through setup before
        // any layout call.
        headerView = root.findViewById(R.id.partial_header);
        if (headerView != null) {
            headerView.setup(this);
        }

        commentView = root.findViewById(R.id.comment_wrapper);
        if (commentView != null) {
            commentView.setup(this);
        }


        answerView = root.findViewById(R.id.answer_button_wrapper);
        if (answerView != null) {
            answerView.setup(this);
        }

        statisticsView = root.findViewById(R.id.statistics_wrapper);
        if (statisticsView != null) {
            statisticsView.setup(this);
        }
    }

    /**
     * Passes a new language manager on to DateViewHolder's static language state.
     */
    public static void updateAllHolderLanguages(final LanguageStringSQLManager languageStringSQLManager) {
        DateViewHolder.updateLanguage(languageStringSQLManager);
    }

    /**
     * Subclasses must call this first. The comment partial reads the first question, so a message
     * shown with a comment view needs at least one question.
     */
    @CallSuper
    public void setUpLayout() {
        if (headerView != null) {
            headerView.layout();
        }

        if (commentView != null) {
            commentView.layout(message.getQuestions().get(0));
        }

        if (answerView != null) {
            answerView.layout();
        }

        if (statisticsView != null) {
            statisticsView.layout();
        }
    }


    public void setShouldHideStatistics(final boolean shouldHide) {
        if (statisticsView != null) {
            statisticsView.setForceHideQuickStats(shouldHide);
        }
    }

    /**
     * Adds one row per statistics answer: pr 42 gives the text "42%" and a progress of 0.42. The
     * color is a hex string without '#', and the app green is used when it is absent.
     */
    public void parseStatistic(final StatisticsAnswer statisticsAnswer, int index, ArrayList<StatisticRow> rows) {

        int colorInt;
        if (statisticsAnswer.getColor() != null) {
            colorInt = Color.parseColor("#" + statisticsAnswer.getColor());
        } else {
            colorInt = ContextCompat.getColor(context, R.color.IPGreen);
        }

        String progressText = String.format(Locale.getDefault(), "%d%%", statisticsAnswer.getPr());
        String headerText;
        float progress;
        // The header joins text, count and unit; text "Yes", count 12 and unit "votes" give "Yes:
        // 12 votes".
        headerText = String.format(Locale.getDefault(), "%s: %s %s", statisticsAnswer.getText(), statisticsAnswer.getCount(), statisticsAnswer.getUnit());
        progress = statisticsAnswer.getPr() / 100f;

        rows.add(new StatisticRow(progressText,
                headerText, colorInt,
                true, progress, -1));
    }

    public View getRoot() {
        return root;
    }

    public void setRoot(final View root) {
        this.root = root;
    }

    /**
     * This method and hideAnswerWrapperVisbility do not check answerView for null, so their
     * callers need a layout that has the answer wrapper.
     */
    public void setAnswerButtonHidden(final boolean isAnswerButtonHidden) {
        answerView.setAnswerButtonHidden(isAnswerButtonHidden);
    }

    public void hideAnswerWrapperVisbility() {
        answerView.hideAnswerWrapperVisbility();
    }

    /**
     * The count comes from the first question's layout, not from how many selectable answers
     * exist.
     */
    protected int getAnswersAmount() {
        return getMessage().getQuestions().get(0).getLayout().getAnswersToShow();
    }


    public void setMessage(final Message message, int adapterIndex, int messageIndex) {
        this.message = message;
        this.adapterIndex = adapterIndex;
        this.messageIndex = messageIndex;
        this.isAnswered = message.isAnswered();

        // Outside a stack, a message is disabled when the reader is not a receiver or the message
        // has expired. In a stack it is never disabled.
        this.isDisabled = !isStack && (!message.isReceiver() || message.isExpired());
    }

    public void setIsStack(final boolean isStack) {
        this.isStack = isStack;
    }

    public Message getMessage() {
        return message;
    }

    public void setListener(MessageResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when validation passes and the listener accepts. The answering flag set
     * here stays on after a success and is cleared on every failure, so the user can try again.
     */
    public boolean answerMessage() {
        // While a submission is in progress, further calls return false.
        if (message.isAnswering()) {
            return false;
        }
        message.setAnswering(true);

        for (Question question : message.getQuestions()) {
            // Checks each question that has a minimum; a minimum of 2 with only one counted
            // selection shows the missing answers dialog and returns false.
            if (question.getLayout().getMinAnswers() > 0) {
                int selectedAnswersAmount = 0;
                for (final Answer a : question.getMyAnswer().getSelectedAnswers()) {
                    // For date questions, selected values equal to "-1" are not counted.
                    if (question.getLayout().getType() == MessageLayout.Type.Dates) {
                        if (!a.value.equals("-1")) {
                            selectedAnswersAmount++;
                        }
                    } else {
                        selectedAnswersAmount++;
                    }
                }

                if (selectedAnswersAmount < question.getLayout().getMinAnswers()) {
                    showMissingAnswersDialog();
                    message.setAnswering(false);
                    return false;
                }
            }
        }

        // A null listener counts as a failed submission.
        final boolean success = listener != null && listener.onAnswer(message, adapterIndex, messageIndex);

        if(!success) {
            message.setAnswering(false);
        }

        return success;
    }

    private void showMissingAnswersDialog() {
        DialogUtils.showDialog(context, languageStringSQLManager.getLanguageString("v3_date", "popup_title").getSelectedString(), languageStringSQLManager.getLanguageString("v3_date", "popup_txt").getSelectedString(), languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString(), true);
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public void setShouldShowGroupTitle(final boolean shouldShowGroupTitle) {
        if (headerView != null) {
            headerView.setShouldShowGroupTitle(shouldShowGroupTitle);
        }
    }

    public void setShouldShowRemindLater(final boolean shouldShow) {
        if (answerView != null) {
            answerView.setShouldShowRemindLater(shouldShow);
        }
    }

    public boolean hasComment() {
        return true;
    }

    /**
     * Disabled look: white background with a gray border and gray text.
     */
    public void setDisabledButtonStyle(final Button button) {
        button.setBackgroundResource(R.drawable.ip_white_gray_border);
        button.setTextColor(ContextCompat.getColor(context, R.color.IPButtonDisabledGray));
    }

    /**
     * Chosen look: gray background with white text.
     */
    public void setAnsweredButtonStyle(final Button button) {
        button.setBackgroundResource(R.drawable.ip_standard_button_gray);
        button.setTextColor(Color.WHITE);
    }

    /**
     * The default look uses the message's back and front hex colors when a back color is set, and
     * otherwise the app green with white text.
     */
    public void setDefaultButtonStyle(final Button button) {
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.ip_standard_button);
        // The background must be a StateListDrawable whose first child is a GradientDrawable. It is
        // mutated so the color stays with this button, not every one using the resource.
        StateListDrawable stateListDrawable = (StateListDrawable) button.getBackground().mutate();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        if (drawableContainerState != null) {
            Drawable[] children = drawableContainerState.getChildren();
            GradientDrawable gradientDrawableChecked = (GradientDrawable) children[0];
            // Both colors are hex without '#'. The front color is parsed whenever the back color
            // is non-empty, so it must then hold a valid color too.
            if (!TextUtils.isEmpty(getMessage().getBackColor())) {
                gradientDrawableChecked.setColor(Color.parseColor("#" + message.getBackColor()));
                button.setTextColor(Color.parseColor("#" + message.getFrontColor()));
            } else {
                gradientDrawableChecked.setColor(ContextCompat.getColor(context, R.color.IPGreen));
            }
        }
    }
}
