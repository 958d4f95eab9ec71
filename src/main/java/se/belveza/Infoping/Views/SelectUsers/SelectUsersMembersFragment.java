/*
 * Shows the members of one group in a searchable list and keeps track of which ones the user has
 * picked. onCreate reads the group and a mode flag from the arguments and builds the list adapter,
 * with this fragment as its listener. onCreateView attaches that adapter, hides the select-all
 * button and sends each search-text change to the adapter. Each item click adds the member to or
 * removes it from the selected list, which getRecipients hands out.
 */
package se.belveza.Infoping.Views.SelectUsers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Extensions.SearchView;
import se.belveza.Infoping.GeneralAdapters.SelectUserRecyclerViewAdapter;
import se.belveza.Infoping.Helpers.AdapterListener;
import se.belveza.Infoping.Helpers.EntityHandleListener;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragment;

public class SelectUsersMembersFragment extends InfopingFragment implements SelectUsersAdapter.RecipientsGetterFragment, AdapterListener<GroupMember> {

    private SearchView searchInput;
    private SelectUserRecyclerViewAdapter adapter;
    private LanguageStringSQLManager languageStringSQLManager;

    /**
     * Lives on the fragment rather than the view, so picks survive view re-creation. getRecipients
     * returns this same list, not a copy.
     */
    private ArrayList<GroupMember> selected = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments carrying a Serializable "group" and a boolean "asGroupMember". When the
        // flag is absent, getBoolean returns false, so the "sender_to" mode is used.
        Group group = (Group) getArguments().getSerializable("group");
        String type = getArguments().getBoolean("asGroupMember") ? "admin_of" : "sender_to";
        // Built in onCreate, so the same adapter and its state are reattached each time
        // onCreateView runs again.
        adapter = new SelectUserRecyclerViewAdapter(this,group,type);
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_recipients_members, container,false);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        searchInput = (SearchView) view.findViewById(R.id.search_view);
        view.findViewById(R.id.select_all_button).setVisibility(View.GONE);

        // Built after the views are found and before setCorrectLanguageForViews, which needs both
        // searchInput and this manager.
        languageStringSQLManager = new LanguageStringSQLManager(getActivity());

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes the whole current text after each edit, so the filter always matches what
                // is in the box.
                adapter.search(s.toString());
            }
        });

        setCorrectLanguageForViews();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setCorrectLanguageForViews() {

        searchInput.setHint(languageStringSQLManager.getLanguageString("v3_general", "txt_filter").getSelectedString());

    }

    @Override
    public void onBottomReached(int position) {

    }

    @Override
    public void onTopReached(int position) {

    }

    @Override
    public ArrayList<GroupMember> getRecipients() {
        return selected;
    }

    @Override
    public Pair<String, String> getTitle() {
        return new Pair<>("v3_general", "lbl_members");
    }

    @Override
    public void setItemClickListener(EntityHandleListener<Object> listener) {

    }

    @Override
    public void onItemClick(GroupMember item) {
        // Relies on the item's selected flag already holding the new state. A selected item is
        // appended each time, so two selected clicks add it twice, while remove takes out only the
        // first equal entry.
        if(item.isSelected()){
            selected.add(item);
            item.groupType = GroupMember.GroupType.Member;
        }else{
            selected.remove(item);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
