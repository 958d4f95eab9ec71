/*
 * Vertical variant of the dynamic button holder: it inflates the shared default dynamic layout,
 * names the vertical button-row layout through getLayoutResource and keeps the inherited
 * orientation.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.belveza.Infoping.R;

public class MultiRowButtonsViewHolder extends DynamicViewHolder {

    public static MultiRowButtonsViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        return new MultiRowButtonsViewHolder(inflater.inflate(getDefaultDynamicLayout(), parent, false));
    }

    public MultiRowButtonsViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.list_message_response_button_row_vertical_v2;
    }
}
