/*
 * Builds the ordered list of recipient pages for the picker, serves them to the ViewPager and
 * collects the selected members across all pages. Which pages exist depends on the mode flags and
 * the group's sender counts. contactIndex and manualIndex record where the contacts and manual
 * pages landed, or -1 when absent, so the activity can choose a start page. Page objects are
 * created once in the constructor and handed back by getItem, which also attaches the listener.
 */
package se.belveza.Infoping.Views.SelectUsers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Helpers.EntityHandleListener;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;

class SelectUsersAdapter extends FragmentStatePagerAdapter {

    private LanguageStringSQLManager languageStringSQLManager;
    private EntityHandleListener<Object> handleListener;

    /**
     * Filled once in the constructor; getItem returns these same objects instead of creating new
     * fragments per position.
     */
    private ArrayList<RecipientsGetterFragment> fragments;

    /**
     * Set as size minus one right after the page is added, so each equals that page's position; -1
     * means the page was not added.
     */
    int contactIndex = -1;
    int manualIndex = -1;

    SelectUsersAdapter(Context context, FragmentManager fragmentManager, Group group, TopGroup topGroup , boolean givenContactAccess, boolean asGroupMember, boolean hasGroups, boolean hasManual, EntityHandleListener<Object> handleListener) {
        super(fragmentManager);
        languageStringSQLManager = new LanguageStringSQLManager(context);
        this.handleListener = handleListener;

        this.fragments = new ArrayList<>();
        // One Bundle is shared by the groups and members pages; the contacts and manual pages get
        // no arguments.
        Bundle args = new Bundle();
        args.putSerializable("group", group);
        args.putSerializable("topGroup", topGroup);
        args.putSerializable("asGroupMember", asGroupMember);

        if (asGroupMember) {
            // In member mode the manual page is always added, so there is at least one page; with
            // no senders and no permission it is the only page, at index 0.
            if (group.getSenderToCount() > 0) {
                this.add(new SelectUsersMembersFragment(), args);
            }

            if (givenContactAccess) {
                this.add(new SelectUsersContactsFragment(), null);
                contactIndex = fragments.size() - 1;
            }

            this.add(new SelectUsersManualFragment(), null);
            manualIndex = fragments.size() - 1;
        } else {
            // A message that already has groups or members is offered no contacts or manual page,
            // and one that has contacts or manual entries no groups or members page.
            if (!hasManual && group.getGroupsSenderCount() > 0) {
                this.add(new SelectUsersGroupsFragment(), args);
            }
            if (!hasManual && group.getSenderToCount() > 0) {
                this.add(new SelectUsersMembersFragment(), args);
            }

            if (!hasGroups && givenContactAccess) {
                this.add(new SelectUsersContactsFragment(), null);
                contactIndex = fragments.size() - 1;
            }

            if (!hasGroups) {
                this.add(new SelectUsersManualFragment(),null);
                manualIndex = fragments.size() - 1;
            }
        }
    }

    private void add(RecipientsGetterFragment fragment, Bundle args) {
        // A null Bundle leaves the page's arguments untouched.
        if (args != null) {
            fragment.setArguments(args);
        }
        this.fragments.add(fragment);
    }

    ArrayList getRecipients(){
        ArrayList<GroupMember> recipients = new ArrayList<>();

        // Pages that return null, such as the groups page, are skipped; there is no
        // de-duplication, so a member ticked on two pages appears twice.
        for (RecipientsGetterFragment fragment : fragments) {
            if (fragment.getRecipients() != null) {
                for (GroupMember member : fragment.getRecipients()) {
                    if (member.isSelected()) recipients.add(member);
                }
            }
        }

        return recipients;
    }
    @Override
    public CharSequence getPageTitle(int position){
        // Any position outside the list, including -1, yields an empty title instead of throwing.
        if(position >= 0 && position < fragments.size()){
            Pair<String, String> titleData = fragments.get(position).getTitle();
            return languageStringSQLManager.getLanguageString(titleData.first,  titleData.second).getSelectedString();
        }
        return "";

    }

    @Override
    public Fragment getItem(int position) {
        RecipientsGetterFragment fragment = this.fragments.get(position);
        // The listener is attached every time the pager asks for a page; each page decides whether
        // to keep it.
        fragment.setItemClickListener(this.handleListener);
        return fragment.getFragment();
    }
    @Override
    public int getCount() {
        return fragments.size();
    }
    /**
     * Contract for a picker page: its recipients (null when it has none), its Fragment, a title as
     * a language module and word, a tap listener and its arguments.
     */
    interface RecipientsGetterFragment{
        ArrayList<GroupMember> getRecipients();
        Fragment getFragment();
        Pair<String, String> getTitle(); //module, word
        void setItemClickListener(EntityHandleListener<Object> listener);
        void setArguments(Bundle arguments);
    }
}
