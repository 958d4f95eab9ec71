/*
 * A five-star rating version of the icon chooser. It gives star drawables and colors to the base
 * class's per-button callbacks and sets a localized star label. Stars look active only while the
 * question is unanswered, no selection is shown and the holder is not disabled. Otherwise
 * unselected stars use the inactive drawable on a transparent background. Selected stars take the
 * message's hex back color, or the app green when that color is empty.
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

public class RatingChooserPartialView extends IconChooserPartialView {
    /**
     * Returned by getNumberOfButtons; the base chooser uses it as the star count.
     */
    private static final int NUMBER_OF_BUTTONS = 5;

    public RatingChooserPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);
    }

    @Override
    public int getDeSelectedDrawable(Question parentQuestion, int position, boolean questionIsAnswered, boolean showSelected) {
        return isActive(parentQuestion, showSelected) ? R.drawable.star_deselected_trans : R.drawable.star_notactive;
    }

    /**
     * Stars react only while the question is unanswered, no selection is shown and the holder is
     * not disabled.
     */
    private boolean isActive(Question parentQuestion, boolean showSelected) {
        return !parentQuestion.isAnswered() && !showSelected && !viewHolder.isDisabled;
    }

    @Override
    public int getSelectedBackgroundColor(Question parentQuestion, int position, boolean questionIsAnswered, boolean showSelected) {
        // The back color is stored without '#', so the prefix is added before parsing.
        // Color.parseColor throws IllegalArgumentException on a value it cannot read.
        if (!TextUtils.isEmpty(viewHolder.message.getBackColor())) {
            return Color.parseColor("#" + viewHolder.message.getBackColor());
        } else {
            return ContextCompat.getColor(viewHolder.context, R.color.IPGreen);
        }
    }

    @Override
    public int getDeSelectedBackgroundColor(Question parentQuestion, int position, boolean questionIsAnswered, boolean showSelected) {
        // Active stars share the selected background color; only the drawable tells selected and
        // unselected apart.
        if (isActive(parentQuestion, showSelected)) {
            if (!TextUtils.isEmpty(viewHolder.message.getBackColor())) {
                return Color.parseColor("#" + viewHolder.message.getBackColor());
            } else {
                return ContextCompat.getColor(viewHolder.context, R.color.IPGreen);
            }
        } else {
            // empty means transparent
            return Color.TRANSPARENT;
        }
    }

    @Override
    public void setUpLayout(Question question) {
        super.setUpLayout(question);
        // The base setup runs first, then the description is set to the localized star label.
        description.setText(languageStringSQLManager.getLanguageStringOpenClose("v3_msg", "lbl_star").getSelectedString());
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.common_message_response_rating_v2;
    }

    @Override
    public boolean selectStartToValue() {
        return true;
    }

    @Override
    public int getNumberOfButtons() {
        return NUMBER_OF_BUTTONS;
    }

    @Override
    public int getSelectedDrawable(Question parentQuestion, int position, boolean questionIsAnswered, boolean showSelected) {
        // Selected stars use the same drawable whatever the question's state.
        return R.drawable.star_selected_trans;
    }
}
