/*
 * A dynamic response that lays out its buttons in a single horizontal row. It uses the default
 * dynamic layout as its own container and the horizontal button-row layout for each button.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.LinearLayout;

import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class SingleRowButtonsPartialView extends DynamicPartialView {
    public SingleRowButtonsPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);
    }

    @Override
    protected int getLayoutRes() {
        // Only the row resource and the orientation set this apart; the container layout is the
        // default from DynamicPartialView.
        return getDefaultDynamicLayout();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.list_message_response_button_row_horizontal_v2;
    }

    @Override
    public int getOrientation() {
        return LinearLayout.HORIZONTAL;
    }
}
