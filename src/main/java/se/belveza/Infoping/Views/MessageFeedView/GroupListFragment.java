/*
 * Lists the sub-groups of currentGroup with a search field, an admin settings toolbar, an
 * unanswered-messages banner and an empty-state view. Sub-groups load page by page through
 * requestNextSubGroups. It skips a request already sent at the current list size, numbers each
 * request so late replies are dropped, and replaces the list when page 1 arrives. The paging
 * fields are shared with subclasses, which reset them when the shown group changes. Subclasses
 * turn features on through hasEmptyViews, hasSettings, hasUnansweredButton and secondaryAdapter,
 * all off in this class.
 */
package se.belveza.Infoping.Views.MessageFeedView;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Extensions.SearchView;
import se.belveza.Infoping.GeneralAdapters.GroupListAdapter;
import se.belveza.Infoping.Helpers.AdapterListener;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingFragment;
import se.belveza.Infoping.Views.SettingsToolbar;

public class GroupListFragment extends InfopingFragment implements AdapterListener<Group> {
    protected GroupListAdapter groupListAdapter;
    protected LanguageStringSQLManager languageStringSQLManager;
    protected Group currentGroup;
    protected SettingsToolbar settingsToolbar;
    protected RecyclerView groupListView;
    private View unreadMessagesButton;
    private TextView unreadMessagesText;
    private SearchView searchView;
    /**
     * Page number sent with the next getGroups request. While it is 1, the reply replaces the list
     * instead of appending.
     */
    protected int currentPage = 1;
    /**
     * List size when the last sub-group request was sent. -1 forces the next request through the
     * guard.
     */
    protected int lastGetGroupIndex = -1;
    /**
     * Incremented for every request sent. A reply is used only if its number is still the latest.
     */
    private int requestCount;
    /**
     * Passed to the server with each request, and null unless setFilter was called.
     */
    private String filter;
    protected View emptyView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The UI language comes from the "selectedLanguage" preference, defaulting to "en".
        languageStringSQLManager = new LanguageStringSQLManager(getActivity(), getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_feed, container, false);

        groupListView = (RecyclerView) view.findViewById(R.id.list);
        groupListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter outlives the view, so loaded groups survive view recreation and are
        // reattached to the new RecyclerView.
        if (groupListAdapter == null) {
            groupListAdapter = new GroupListAdapter(new ArrayList<>(), this, this, secondaryAdapter());
        }

        groupListView.setAdapter(groupListAdapter);
        groupListView.setHasFixedSize(true);

        searchView = (SearchView) view.findViewById(R.id.search_view);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change restarts from page 1 with the new query.
                onSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        unreadMessagesText = (TextView) view.findViewById(R.id.non_answered_text);
        unreadMessagesButton = view.findViewById(R.id.non_answered_wrapper);
        emptyView = view.findViewById(R.id.empty_wrapper);

        settingsToolbar = (SettingsToolbar) view.findViewById(R.id.settings_toolbar);
        // The toolbar starts hidden and transparent until setUpGroupDependentViews decides from
        // the group's permissions.
        settingsToolbar.setVisibility(View.GONE);
        settingsToolbar.centerWrapper.setVisibility(View.GONE);
        settingsToolbar.setAlpha(0);

        if (currentGroup != null) {
            setUpGroupDependentViews();
        }

        return view;
    }

    protected void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Dereferences currentGroup and settingsToolbar, so it needs a non-null group and must run
     * after onCreateView.
     */
    public void setUpGroupDependentViews() {
        if (activity != null && getHost() != null) {
            activity.getNewMessageButton().setVisibility(View.VISIBLE);

            // New messages are allowed for private groups, for admins, or when the group has any
            // senders. Otherwise the button is disabled and dimmed to 40%.
            if (currentGroup.isPrivate() || currentGroup.getPermissions().isAdmin() || currentGroup.getGroupsSenderCount() > 0) {
                activity.getNewMessageButton().setEnabled(true);
                activity.getNewMessageButton().setAlpha(1.0f);
            } else {
                activity.getNewMessageButton().setEnabled(false);
                activity.getNewMessageButton().setAlpha(0.4f);
            }
        }

        if (hasSettings() && currentGroup.getPermissions().isAdmin()) {
            settingsToolbar.setVisibility(View.VISIBLE);
            settingsToolbar.setAlpha(1);
            // Edit is shown for every sub-group, but for a top group only when it is not private
            // and its organisation key is not 0.
            if ((!currentGroup.isPrivate() && currentGroup.getOrgKey() != 0) || !currentGroup.isTopGroup()) {
                settingsToolbar.editButton.setVisibility(View.VISIBLE);
            } else {
                settingsToolbar.editButton.setVisibility(View.GONE);
            }
        } else {
            settingsToolbar.setVisibility(View.GONE);
        }

        // The listeners read currentGroup when clicked, so they follow later group changes without
        // being set again.
        settingsToolbar.createButton.setOnClickListener((view) -> activity.createGroup(currentGroup, GroupListFragment.this));
        settingsToolbar.editButton.setOnClickListener((view) -> activity.editGroup(currentGroup, GroupListFragment.this));

        setCorrectLanguage();
    }

    public void setCorrectLanguage() {
        if (currentGroup != null) {
            ((TextView) settingsToolbar.editButton).setText(languageStringSQLManager.getLanguageString("sp3_groups", currentGroup.isTopGroup() ? "edit_top_group" : "edit_sub_group").getSelectedString());
            ((TextView) settingsToolbar.createButton).setText(languageStringSQLManager.getLanguageString("sp3_groups", currentGroup.isTopGroup() ? "create_group" : "create_sub_group").getSelectedString());
        }
    }

    private void setUpEmptyViews() {
        // The empty state shows only for subclasses that enable it and only when the adapter holds
        // no rows.
        if (hasEmptyViews() && groupListAdapter.getItemCount() == 0) {
            TextView lbl = (TextView) emptyView.findViewById(R.id.empty_text);
            lbl.setText(languageStringSQLManager.getLanguageString("v3_feed", "lbl_no_groups_bottom").getSelectedString());
            emptyView.findViewById(R.id.empty_arrow).setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void addGroup(Group group) {
        groupListAdapter.add(group);
    }

    public void requestNextSubGroups() {
        // Skips the call when no group is set or a request was already sent at this list size.
        // After 20 rows, for example, a second bottom-reach at 20 returns here.
        if (currentGroup == null || lastGetGroupIndex == groupListAdapter.getItemCount()) {
            return;
        }

        lastGetGroupIndex = groupListAdapter.getItemCount();
        // The number of this request is captured. A reply that arrives after a later request was
        // made (another query, page or group, or the same one again) is discarded.
        int request = ++requestCount;

        // The search text is read when the request is sent, so later typing triggers its own
        // request.
        Request.getGroups(getActivity(), currentGroup, currentPage, searchView.getText().toString(), filter, (error, status_code, subGroups, count, jsonObject) -> {
            if (request == requestCount && subGroups != null) {
                // Clearing on the reply instead of on the request keeps old rows visible until
                // their replacement arrives.
                if (currentPage == 1) {
                    groupListAdapter.clear();
                }

                groupListAdapter.addAll(subGroups);
                currentPage++;
            }

            // Runs for stale and failed replies too, so the empty state reflects whatever the list
            // holds.
            setUpEmptyViews();
        });
    }

    public void checkNotAnsweredMessages() {
        // Only the total count from the reply is used, to set the banner.
        Request.getMessages(getActivity(), "not_answered", 1, "", 5, (error, statusCode, input, count, response) -> {
            setNotAnsweredMessages(count);
        });
    }

    public void setNotAnsweredMessages(int count) {
        // Zero or a negative count hides the banner.
        if (count <= 0) {
            unreadMessagesButton.setVisibility(View.GONE);
        } else {
            unreadMessagesText.setText(count + " " + languageStringSQLManager.getLanguageString("v3_stack", "lbl_unread").getSelectedString());
            unreadMessagesButton.setVisibility(View.VISIBLE);

            unreadMessagesButton.setOnClickListener((v) -> {
                activity.checkAndGoToStack();
            });
        }
    }

    public void onResume() {
        super.onResume();

        if (hasUnansweredButton()) {
            checkNotAnsweredMessages();
        }

        // Reloads from page 1 only when the list is empty, so returning to a loaded list keeps its
        // rows.
        if (currentGroup != null && (groupListAdapter == null || groupListAdapter.getGroups().size() == 0)) {
            currentPage = 1;
            lastGetGroupIndex = -1;
            requestNextSubGroups();
        }


        setCorrectLanguage();
    }

    /**
     * Does not fetch anything itself. The caller or the next onResume must request page 1.
     */
    public void resetRequest() {
        groupListAdapter.clear();
        lastGetGroupIndex = -1;
        currentPage = 1;
    }

    public void onTopReached(int count) {

    }

    public void onBottomReached(int count) {
        // count is the list size reported by the adapter. A request is made only if none was sent
        // at that size.
        if (lastGetGroupIndex != count) {
            requestNextSubGroups();
        }
    }

    public Group getCurrentGroup() {
        return currentGroup;
    }

    public void onSearch() {
        lastGetGroupIndex = -1;
        currentPage = 1;
        requestNextSubGroups();
    }

    @Override
    public void onItemClick(Group group) {

    }

    public boolean hasEmptyViews() {
        return false;
    }

    public boolean secondaryAdapter() {
        return false;
    }

    public boolean hasSettings() {
        return false;
    }

    public boolean hasUnansweredButton() {
        return false;
    }
}
