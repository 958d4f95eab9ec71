/*
 * Star-rating variant of the icon chooser with five buttons. A deselected star is active only
 * while the holder is not answered, not disabled and not shown as selected. Active stars use the
 * deselected star icon on the message back color or IPGreen, and inactive ones the not-active star
 * on a transparent background. Selected stars use one icon whatever their index.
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

public class RatingChooserViewHolder extends IconChooserViewHolder {

    private static final int NUMBER_OF_BUTTONS = 5;

    public static RatingChooserViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        return new RatingChooserViewHolder(inflater.inflate(R.layout.list_message_response_rating_v2, parent, false));
    }

    public RatingChooserViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getDeSelectedDrawable(int i, boolean current, boolean showSelected) {
        // An answered message therefore shows star_notactive for every deselected star.
        return isActive(showSelected) ? R.drawable.star_deselected_trans : R.drawable.star_notactive;
    }

    private boolean isActive(boolean showSelected) {
        return !isAnswered && !showSelected && !isDisabled;
    }

    @Override
    public int getSelectedDrawable(int i, boolean current, boolean showSelected) {
        return R.drawable.star_selected_trans;
    }

    @Override
    public int getSelectedBackgroundColor(int i, boolean current, boolean showSelected) {
        // Same color rule as an active deselected star: the back color with a prepended hash,
        // otherwise IPGreen.
        if(!TextUtils.isEmpty(getMessage().getBackColor())){
            return Color.parseColor("#" + message.getBackColor());
        } else {
            return ContextCompat.getColor(context, R.color.IPGreen);
        }
    }

    @Override
    public int getDeSelectedBackgroundColor(int i, boolean current, boolean showSelected) {
        if(isActive(showSelected)){
            if(!TextUtils.isEmpty(getMessage().getBackColor())){
                return Color.parseColor("#" + message.getBackColor());
            } else {
                return ContextCompat.getColor(context, R.color.IPGreen);
            }
        } else {
            return  Color.TRANSPARENT;
        }
    }

    @Override
    public void setUpLayout() {
        super.setUpLayout();

        // Replaces the description text left by the base setup with the localized star label.
        description.setText(languageStringSQLManager.getLanguageStringOpenClose("v3_msg", "lbl_star").getSelectedString());
    }

    @Override
    public void parseStatistic(StatisticsAnswer statisticsAnswer, int index, ArrayList<StatisticRow> statisticRows) {
        // For text "Good", count 4 and pr 40 the row reads "40%" and "Good: 4 " plus the quantity
        // label, with a bar fraction of 0.4 and -1 in place of an icon id.
        statisticRows.add(new StatisticRow(String.format("%s%%", statisticsAnswer.getPr()), String.format("%s: %s %s", statisticsAnswer.getText(), statisticsAnswer.getCount(), languageStringSQLManager.getLanguageStringOpenClose("v3_stats", "lbl_qty").getSelectedString()), statisticsAnswer.getColor() != null ? Color.parseColor("#" + statisticsAnswer.getColor()) : ContextCompat.getColor(context, R.color.IPGreen), true, (float) statisticsAnswer.getPr() / 100, -1));
    }

    @Override
    public int getNumberOfButtons() {
        return NUMBER_OF_BUTTONS;
    }

    @Override
    public boolean selectStartToValue() {
        // Returns true, where MoodChooserViewHolder returns false.
        return true;
    }
}
