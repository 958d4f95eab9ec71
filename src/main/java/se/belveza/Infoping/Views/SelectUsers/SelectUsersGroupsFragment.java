/*
 * Reuses the group list screen as the picker's groups page, showing subgroups of the top group
 * under the "sender" filter and forwarding a tapped group to the listener the adapter set. It adds
 * no recipients itself; choosing a group ends the picker through the activity's onHandle.
 */
package se.belveza.Infoping.Views.SelectUsers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.EntityHandleListener;
import se.belveza.Infoping.Views.MessageFeedView.GroupListFragment;

public class SelectUsersGroupsFragment extends GroupListFragment implements SelectUsersAdapter.RecipientsGetterFragment {

    private EntityHandleListener<Object> listener;

    public SelectUsersGroupsFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the "topGroup" argument from the adapter's shared Bundle, which becomes the parent
        // list's current group.
        this.currentGroup = (Group)getArguments().getSerializable("topGroup");
        this.setFilter("sender");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subgroups are requested only when nothing is loaded yet, so coming back to the page does
        // not load them again.
        if(this.groupListAdapter == null || this.groupListAdapter.getItemCount() == 0) {
            this.requestNextSubGroups();
        }
    }

    @Override
    public ArrayList<GroupMember> getRecipients() {
        // Null makes the adapter skip this page when it collects recipients.
        return null;
    }

    @Override
    public Pair<String, String> getTitle() {
        return new Pair<>("v3_general", "lbl_groups");
    }

    @Override
    public void setItemClickListener(EntityHandleListener<Object> listener) {
        this.listener = listener;
    }

    @Override
    public boolean secondaryAdapter() {
        return true;
    }

    @Override
    public void onItemClick(Group group) {
        // Without a listener the tap is dropped and the picker stays open.
        if (this.listener != null) this.listener.onHandle(group);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
