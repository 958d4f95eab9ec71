/*
 * Shows the sub-groups of the current top group and lets the user switch top group from a dropdown
 * list that opens when the header title is tapped. On resume it either refreshes the known current
 * group, or, when there is none, asks the server for the top group with the latest message and
 * starts loading from there. Top groups for the dropdown are fetched page by page, appended to the
 * application-wide list, and the dropdown adapter is told which rows were inserted. Results from
 * the create-account, manage-group and create-message screens replace the shown group or reset its
 * list, and unanswered-count updates change row counters in place.
 */
package se.belveza.Infoping.Views.MessageFeedView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.AccountManagement.AccountReyclerViewAdapter;
import se.belveza.Infoping.Views.AccountManagement.CreateAccountActivity;
import se.belveza.Infoping.Views.GroupManagement.ManageGroupActivity;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.NewMessageView.CreateMessageActivity;

public class GroupFeedFragment extends GroupListFragment implements MainActivity.TitleClickListener {
    private AccountReyclerViewAdapter accountAdapter;
    private RecyclerView dropdownRecyclerView;
    /**
     * Next page of top groups to request. It starts at 1 and is recomputed from the cached
     * top-group count in onResume.
     */
    private int accountPage = 1;
    /**
     * Dropdown size at the last top-group request. -1 means nothing is recorded, so any size
     * passes the guard in getTopGroups.
     */
    private int lastFetchCount = -1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null on first launch, and onResume handles that case by fetching a top group from
        // the server.
        currentGroup = InfoPingApplication.getCurrentTopGroup();
    }

    /**
     * fetchCount is the list size the dropdown reported when it reached the bottom. A repeated
     * size means the previous page added nothing, so the same page is not requested twice. A
     * failed page can be requested again.
     */
    private void getTopGroups(int fetchCount) {
        if (fetchCount == lastFetchCount) {
            return;
        }

        lastFetchCount = fetchCount;

        Request.getTopGroups(getActivity(), accountPage, (error, status_code, topGroups, count, jsonObject) -> {
            if (topGroups == null) {
                lastFetchCount = -1;
                return;
            }

            // The counter is advanced before storing, so accountPage - 1 is the page just
            // received: requesting page 2 makes the counter 3 and passes 2 to addTopGroups.
            accountPage++;

            // Sizes are taken around addTopGroups so only the new rows are animated. If the list
            // did not grow, the whole dropdown is redrawn instead.
            int oldSize = InfoPingApplication.getTopGroups().size();
            InfoPingApplication.addTopGroups(topGroups, accountPage - 1);
            int newSize = InfoPingApplication.getTopGroups().size();

            currentGroup = InfoPingApplication.getCurrentTopGroup();

            if (accountAdapter != null) {
                if (newSize > oldSize) {
                    accountAdapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
                } else {
                    accountAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onResume() {
        super.onResume();
        activity.menuButton.setVisibility(View.VISIBLE);
        activity.backButton.setVisibility(View.GONE);

        if (currentGroup != null) {
            activity.setHeaderTitle(currentGroup.getName(), true);

            refreshGroup();

            // Derives the next page from the cached count, assuming 20 per page. 0 cached gives
            // (0+20)/20 = 1, 20 gives 2, and 35 gives 55/20 = 2, so a partial last page is asked
            // for again.
            accountPage = (InfoPingApplication.getTopGroups().size() + 20) / 20;

            // Fetches straight away only when nothing is cached. Later pages come from the
            // dropdown's bottom-reached callback.
            if (accountPage == 1) {
                getTopGroups(0);
            }
        } else {
            accountPage = 1;

            // Get the top group and load some groups
            Request.getTopGroupLatestMessage(getContext(), (error, status_code, topGroup, count, jsonObject) -> {
                if (topGroup == null) {
                    return;
                }

                // setTopGroup already clears the list and starts the first sub-group request, so
                // the top group must be set before the header title below reads currentGroup.
                setTopGroup(topGroup);
                getTopGroups(0);
                setUpGroupDependentViews();
                requestNextSubGroups();

                activity.setHeaderTitle(currentGroup.getName(), true);
            });
        }
    }

    protected void onPostResume() {
        // Registering here while onPause unregisters means title taps reach this fragment only
        // while it is resumed.
        activity.setTitleClickListener(this);
    }

    /**
     * Refreshes the current group from the server. Top groups and sub-groups go through different
     * requests, and either reply re-applies the permission-dependent views.
     */
    private void refreshGroup() {
        if (currentGroup == null) {
            return;
        }

        if (currentGroup.isTopGroup()) {
            Request.getTopGroup(getActivity(), currentGroup, (error, status_code, group, count, jsonObject) -> {
                if (group != null) {
                    // The reply is adopted only if it is for the same organisation key. A reply
                    // that arrives after the user switched top group therefore does not overwrite
                    // the new choice.
                    if (currentGroup.getOrgKey() == group.getOrgKey()) {
                        currentGroup = group;
                        setUpGroupDependentViews();
                    }
                } else if (!error) {
                    if (!InfoPingApplication.getTopGroups().isEmpty()) {
                        TopGroup firstTopGroup = InfoPingApplication.getTopGroups().get(0);

                        // When the dropdown exists, its adapter takes the selection. Otherwise
                        // only the application state is set; setTopGroup sets it again either way.
                        if (accountAdapter != null) {
                            accountAdapter.setCurrentTopGroup(firstTopGroup);
                        } else {
                            InfoPingApplication.setCurrentTopGroup(firstTopGroup);
                        }

                        setTopGroup(firstTopGroup);
                    }

                    accountPage = 1;
                    lastFetchCount = -1;
                    getTopGroups(0);
                }
            });
        } else {
            Request.getGroup(getActivity(), currentGroup, (error, status_code, group, count, jsonObj) -> {
                if (group != null) {
                    currentGroup = group;
                    setUpGroupDependentViews();
                }
            });
        }
    }

    public void onPause() {
        super.onPause();

        activity.setTitleClickListener(null);

        RandomHelper.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onTitleClick(View v, String title) {
        RandomHelper.hideSoftKeyboard(getActivity());

        MainActivity activity = (MainActivity) getActivity();

        // The dropdown list and its adapter are built on the first title tap and reused
        // afterwards. accountAdapter stays null until then, which is why other methods check it.
        if (dropdownRecyclerView == null) {
            dropdownRecyclerView = new RecyclerView(getActivity());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            dropdownRecyclerView.setLayoutManager(layoutManager);
            accountAdapter = new AccountReyclerViewAdapter(getActivity(), languageStringSQLManager, new AccountReyclerViewAdapter.EventListener() {
                @Override
                public void onTopGroupClick(TopGroup group) {
                    setTopGroup(group);
                }

                @Override
                public void onNewTopGroupClicked() {
                    activity.collapseDropDown();
                    activity.dispatchCreateAccount(GroupFeedFragment.this);
                }

                @Override
                public void onBottomReached(int count) {
                    // Forwards the adapter's list size so getTopGroups can skip a request it
                    // already made at that size.
                    getTopGroups(count);
                }
            });
            dropdownRecyclerView.setAdapter(accountAdapter);
        }

        // The same title tap toggles the dropdown: it collapses it if it is open, otherwise it
        // installs the list and expands it.
        if (activity.isDropDownShowing()) {
            activity.collapseDropDown();
        } else {
            activity.setDropDownContent(dropdownRecyclerView);
            activity.expandDropDown();
        }
    }

    /**
     * Makes the group current both app-wide and here, then restarts sub-group paging. Setting
     * lastGetGroupIndex to -1 and clearing the list lets the guard in requestNextSubGroups pass,
     * and the request goes out for page 1.
     */
    private void setTopGroup(TopGroup topGroup) {
        InfoPingApplication.setCurrentTopGroup(topGroup);
        currentGroup = topGroup;
        activity.setHeaderTitle(currentGroup.getName(), true);
        activity.collapseDropDown();
        currentPage = 1;
        lastGetGroupIndex = -1;
        groupListAdapter.clear();
        requestNextSubGroups();
        setUpGroupDependentViews();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CreateAccountActivity.REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The create-account screen returns the new top group under "account", and it
                    // becomes both the dropdown selection and the shown group.
                    TopGroup topGroup = (TopGroup) data.getSerializableExtra("account");
                    if (accountAdapter != null) {
                        accountAdapter.setCurrentTopGroup(topGroup);
                    }
                    setTopGroup(topGroup);
                }
                break;
            case ManageGroupActivity.REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    // The manage screen returns the edited group under "group". For a top group,
                    // the dropdown entry is updated, or removed when "deleted" is set.
                    currentGroup = (Group) data.getSerializableExtra("group");

                    if (currentGroup.isTopGroup()) {
                        if (accountAdapter != null) {
                            boolean deleted = data.getBooleanExtra("deleted", false);

                            accountAdapter.updateTopGroup((TopGroup) currentGroup, deleted);

                            if (deleted) {
                                // Clearing currentGroup makes the next onResume take the
                                // fetch-latest-group path.
                                currentGroup = null;
                            }
                        }
                    }

                    // Only empties the list and rewinds paging. The base onResume reloads page 1
                    // because the list is now empty and a group is set.
                    resetRequest();
                }
                break;
            }
            case CreateMessageActivity.REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    resetRequest();
                }
                break;
            }
        }
    }

    /**
     * Subtracts count from the matching row's counter. indexOf relies on Group equality, and the
     * adapter's own instance is the one changed, not the argument.
     */
    public void refreshNotAnsweredCount(Group group, int count) {
        if (groupListAdapter == null) {
            return;
        }

        int index = groupListAdapter.getGroups().indexOf(group);

        if (index != -1) {
            group = groupListAdapter.getGroups().get(index);

            group.setNotAnsweredCount(group.getNotAnsweredCount() - count);

            groupListAdapter.notifyItemChanged(index);
        }
    }

    public void incrementUnansweredCount(int orgKey, String nodeId, int unAnsweredCount) {
        // The banner total is updated first, even when the event belongs to another organisation.
        setNotAnsweredMessages(unAnsweredCount);

        if (currentGroup == null || currentGroup.getOrgKey() != orgKey || groupListAdapter == null) {
            return;
        }

        // Bumps by one the row whose nodeId matches, then stops at the first match.
        for (int i = 0; i < groupListAdapter.getGroups().size(); ++i) {
            Group group = groupListAdapter.getGroups().get(i);

            if (group.getNodeId().equals(nodeId)) {
                group.setNotAnsweredCount(group.getNotAnsweredCount() + 1);
                groupListAdapter.notifyItemChanged(i);
                return;
            }
        }

        // No row matched. For organisation key 0, the list is reset and reloaded from page 1.
        if (orgKey == 0) {
            resetRequest();
            requestNextSubGroups();
        }
    }

    @Override
    public void onItemClick(Group group) {
        activity.attachGroupMessageFeedFragment(group);
    }

    /**
     * These overrides switch on the base class's empty view, admin settings toolbar and unanswered
     * banner for this screen.
     */
    @Override
    public boolean hasEmptyViews() {
        return true;
    }

    @Override
    public boolean hasSettings() {
        return true;
    }

    @Override
    public boolean hasUnansweredButton() {
        return true;
    }
}
