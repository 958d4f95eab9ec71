/*
 * Holds the message feed's filter field and forwards every text change to the adapter listener as
 * a search string. The hint is loaded from the language table once, when the holder is built. The
 * listener is assigned by inflate after construction, so text typed into a holder made through the
 * plain constructor reaches no one.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.belveza.Infoping.Extensions.SearchView;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.MessageFeedView.MessageFeedRecyclerViewAdapter;

public class SearchViewHolder extends RecyclerView.ViewHolder {

    public SearchView searchView;

    private MessageFeedRecyclerViewAdapter.AdapterListener listener;

    public static SearchViewHolder inflate(LayoutInflater inflater, ViewGroup parent, MessageFeedRecyclerViewAdapter.AdapterListener listener) {
        SearchViewHolder holder = new SearchViewHolder(inflater.inflate(R.layout.list_message_search_view_v2, parent, false));
        holder.listener = listener;

        return holder;
    }

    public SearchViewHolder(View itemView) {
        super(itemView);

        this.searchView = itemView.findViewById(R.id.search_view);

        this.searchView.setHint(new LanguageStringSQLManager(itemView.getContext()).getLanguageStringOpenClose("v3_general", "txt_filter").getSelectedString());

        this.searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only afterTextChanged reports, and it sends the whole current text rather than
                // the changed part, so the listener receives the full filter on each edit.
                if(listener != null) {
                    listener.onSearch(editable.toString());
                }
            }
        });
    }
}
