/*
 * Horizontal variant of the dynamic button holder: it inflates the shared default dynamic layout,
 * names the horizontal button-row layout through getLayoutResource and reports
 * RecyclerView.HORIZONTAL as its orientation.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.belveza.Infoping.R;

public class SingleRowButtonsViewHolder extends DynamicViewHolder{

    public static SingleRowButtonsViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        return new SingleRowButtonsViewHolder(inflater.inflate(getDefaultDynamicLayout(), parent, false));
    }

    public SingleRowButtonsViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.list_message_response_button_row_horizontal_v2;
    }

    /**
     * Overrides the orientation that MultiRowButtonsViewHolder inherits unchanged.
     */
    @Override
    public int getOrientation() {
        return RecyclerView.HORIZONTAL;
    }
}
