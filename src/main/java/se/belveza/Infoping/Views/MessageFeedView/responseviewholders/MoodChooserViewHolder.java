/*
 * Supplies the mood-smiley variant of the icon chooser: four buttons whose icons and background
 * colors are looked up per zero-based button index and per state. Background colors come from the
 * message back color when set and from the IPGreen resource otherwise. A button counts as grey
 * when the row is shown as selected, the holder is disabled or the message is already answered.
 * Statistic rows pair each answer's percentage and count with the matching opaque smiley.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.StatisticRow;
import se.belveza.Infoping.Entities.message.StatisticsAnswer;
import se.belveza.Infoping.R;

public class MoodChooserViewHolder extends IconChooserViewHolder {

    private static final int NUMBER_OF_BUTTONS = 4;

    public static MoodChooserViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        return new MoodChooserViewHolder(inflater.inflate(R.layout.list_message_response_mood_v2, parent, false));
    }

    public MoodChooserViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getSelectedDrawable(int i, boolean current, boolean showSelected) {
        // The icon is resolved by name at runtime, so index 2 looks up "smiley3_trans"; if no
        // drawable of that name exists, getIdentifier returns 0.
        return root.getResources().getIdentifier("smiley" + (i + 1) + "_trans", "drawable", context.getPackageName());
    }

    @Override
    public int getDeSelectedDrawable(int i, boolean current, boolean showSelected) {
        // Grey buttons use the "_grey" icon and all others reuse the "_trans" icon of the selected
        // state, so for index 0 the choice is between smiley1_grey and smiley1_trans.
        return isGreyButton(showSelected) ?
                root.getResources().getIdentifier("smiley" + (i + 1) + "_grey", "drawable", context.getPackageName()) :
                root.getResources().getIdentifier("smiley" + (i + 1) + "_trans", "drawable", context.getPackageName());
    }

    /**
     * Any one of the three flags is enough to grey a button, and the same test picks both the
     * deselected icon and its background.
     */
    private boolean isGreyButton(boolean showSelected) {
        return showSelected || isDisabled || isAnswered;
    }

    @Override
    public int getSelectedBackgroundColor(int i, boolean current, boolean showSelected) {
        if(!TextUtils.isEmpty(getMessage().getBackColor())){
            // The stored back color is kept without a leading hash, so one is prepended before
            // parsing; text that is not a valid color makes parseColor throw.
            return Color.parseColor("#" + message.getBackColor());
        } else {
            return ContextCompat.getColor(context, R.color.IPGreen);
        }
    }

    /**
     * Grey buttons get a transparent background, all others the message color or the default green.
     */
    @Override
    public int getDeSelectedBackgroundColor(int i, boolean current, boolean showSelected) {
        if(isGreyButton(showSelected)){
            return Color.TRANSPARENT;
        } else {
            if(!TextUtils.isEmpty(getMessage().getBackColor())){
                return Color.parseColor("#" + message.getBackColor());
            } else {
                return ContextCompat.getColor(context, R.color.IPGreen);
            }
        }
    }

    @Override
    public void setUpLayout() {
        super.setUpLayout();

        // Replaces the description text left by the base setup with the localized mood label, so
        // it must run after super.setUpLayout().
        description.setText(languageStringSQLManager.getLanguageStringOpenClose("v3_msg", "lbl_mood").getSelectedString());
    }

    @Override
    public void parseStatistic(StatisticsAnswer statisticsAnswer, int index, ArrayList<StatisticRow> statisticRows) {
        // For pr 25 this gives "25%" and a bar fraction of 0.25, with the opaque smiley for row index
        // + 1. Only a null color falls back to IPGreen here.
        statisticRows.add(new StatisticRow(String.format("%s%%", statisticsAnswer.getPr()), String.format(": %s %s", statisticsAnswer.getCount(), languageStringSQLManager.getLanguageStringOpenClose("v3_stats", "lbl_qty").getSelectedString()), statisticsAnswer.getColor() != null ? Color.parseColor("#" + statisticsAnswer.getColor()) : ContextCompat.getColor(context, R.color.IPGreen), true, (float) statisticsAnswer.getPr() / 100, context.getResources().getIdentifier("smiley" + (index + 1), "drawable", context.getPackageName())));
    }

    @Override
    public int getNumberOfButtons() {
        return NUMBER_OF_BUTTONS;
    }

    @Override
    public boolean selectStartToValue() {
        // Returns false, where RatingChooserViewHolder returns true.
        return false;
    }
}
