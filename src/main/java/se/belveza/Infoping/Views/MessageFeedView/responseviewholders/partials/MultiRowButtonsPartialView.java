/*
 * Vertical button-list response. It takes DynamicPartialView's default layout as its own and names
 * a vertical button-row layout through getLayoutResource.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

import android.content.Context;
import android.support.annotation.NonNull;

import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

public class MultiRowButtonsPartialView extends DynamicPartialView {

    public MultiRowButtonsPartialView(@NonNull Context context, MessageResponseViewHolder viewHolder, LanguageStringSQLManager languageStringSQLManager) {
        super(context, viewHolder, languageStringSQLManager);
    }

    @Override
    protected int getLayoutRes() {
        // The container layout is the shared default, while getLayoutResource below gives the
        // separate vertical row layout.
        return getDefaultDynamicLayout();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.list_message_response_button_row_vertical_v2;
    }
}
