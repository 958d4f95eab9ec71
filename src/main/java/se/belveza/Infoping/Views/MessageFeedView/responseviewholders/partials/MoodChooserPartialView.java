/*
 * Four-button mood response built on IconChooserPartialView. It finds smiley drawables by name at
 * runtime and takes colours from the message's back colour. Selected icons use the transparent
 * variant on the message colour. Deselected icons turn grey on a transparent background whenever a
 * selection is shown, the holder is disabled or the question is answered. setUpLayout runs the
 * base setup and then puts the localized mood label in description.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class MoodChooserPartialView extends IconChooserPartialView {

    /**
     * Buttons are numbered 0 to 3, and drawable names use number + 1, so they run from smiley1 to
     * smiley4.
     */
    private static final int NUMBER_OF_BUTTONS = 4;

    public MoodChooserPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);
    }

    @Override
    public int getSelectedDrawable(Question question, int number, boolean isAnswered, boolean showSelected) {
        // The drawable is looked up by name, so number 2 gives "smiley3_trans". getIdentifier
        // returns 0 if no drawable has that name.
        return root.getResources().getIdentifier("smiley" + (number + 1) + "_trans", "drawable", this.viewHolder.context.getPackageName());
    }

    @Override
    public int getDeSelectedDrawable(Question question, int number, boolean isAnswered, boolean showSelected) {
        // Icons turn grey while a selection is shown, when the view holder is disabled, or when
        // the question is already answered.
        if (isGreyButton(question, showSelected)) {
            return root.getResources().getIdentifier("smiley" + (number + 1) + "_grey", "drawable", this.viewHolder.context.getPackageName());
        }
        return root.getResources().getIdentifier("smiley" + (number + 1) + "_trans", "drawable", this.viewHolder.context.getPackageName());
    }

    /**
     * Shared by the drawable and background methods, so a grey icon always sits on a transparent
     * background.
     */
    private boolean isGreyButton(Question question, boolean showSelected) {
        return showSelected || this.viewHolder.isDisabled || question.isAnswered();
    }

    @Override
    public int getSelectedBackgroundColor(Question question, int number, boolean isAnswered, boolean showSelected) {
        // The back colour is expected without a leading '#': "00AA55" becomes "#00AA55". An empty
        // or null value falls back to IPGreen, and a malformed hex string makes Color.parseColor
        // throw IllegalArgumentException.
        if (!TextUtils.isEmpty(this.viewHolder.message.getBackColor())) {
            return Color.parseColor("#" + this.viewHolder.message.getBackColor());
        }
        return ContextCompat.getColor(this.viewHolder.context, R.color.IPGreen);
    }

    @Override
    public int getDeSelectedBackgroundColor(Question question, int number, boolean isAnswered, boolean showSelected) {
        // Grey buttons get a transparent background so only the grey icon shows. Other deselected
        // buttons use the same colour as the selected one.
        if (isGreyButton(question, showSelected)) {
            return Color.TRANSPARENT;
        }
        if (!TextUtils.isEmpty(this.viewHolder.message.getBackColor())) {
            return Color.parseColor("#" + this.viewHolder.message.getBackColor());
        }
        return ContextCompat.getColor(this.viewHolder.context, R.color.IPGreen);
    }

    public void setUpLayout(Question question) {
        // The base setup runs first, so the mood label set next replaces any text the base put in
        // description.
        super.setUpLayout(question);
        description.setText(languageStringSQLManager.getLanguageStringOpenClose("v3_msg", "lbl_mood").getSelectedString());
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.common_message_response_mood_v2;
    }

    @Override
    public int getNumberOfButtons() {
        return NUMBER_OF_BUTTONS;
    }

    @Override
    public boolean selectStartToValue() {
        return false;
    }
}
