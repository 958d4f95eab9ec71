/*
 * Turns one group into an expandable list with up to three sections: editable account settings,
 * admins and members. The settings section appears only for a non-private top group that the user
 * administers. The members section appears only for a group that is not a top group. Admins and
 * members arrive in pages from Request.getGroupMembers: the constructor asks for the first page,
 * binding a section's last row asks for the next one, and reset starts both lists again from page
 * one. Because the settings section can push the others down by one, getChildrenCount, getChild
 * and the paging call all map positions through hasAccountInformation. Edits in settings rows are
 * written straight into the TopGroup through setter calls looked up by name.
 */
package se.belveza.Infoping.Views.GroupManagement;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;

class GroupManagementExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Section titles in display order, so their count is the number of sections the list shows.
     */
    private List<String> listHeaders;
    /**
     * Built only when hasAccountInformation is true and otherwise left null, so only code that
     * checks that flag first may read it.
     */
    private List<GroupSetting> settings;

    private Group group;
    /**
     * The same object as group, cast to TopGroup, or null when the group is not a top group; the
     * settings rows read from it and write to it.
     */
    private TopGroup topGroup;
    /**
     * membersSet[0] holds admins and [1] members; each stays null until its first page arrives.
     * membersPage is the next page to fetch per list, and lastRequestIndex is the lastIndex of the
     * latest request, where -1 means none yet. requestCount numbers each list's requests, so only
     * the reply to the latest one is taken.
     */
    private List<GroupMember>[] membersSet = new List[2];
    private int[] membersPage = {1, 1};
    private int[] lastRequestIndex = {-1, -1};
    private int[] requestCount = {0, 0};

    /**
     * When true, section 0 holds the settings and the admin and member sections each move down one
     * position.
     */
    private boolean hasAccountInformation;
    private boolean hasMembers;

    private Context context;
    private LanguageStringSQLManager languageStringSQLManager;

    private OnPlusPressedListener onPlusPressedListener;
    private OnOptionsPressedListener onOptionsPressedListener;

    GroupManagementExpandableListAdapter(Context context, Group group) {
        this.context = context;
        this.group = group;
        if (group.isTopGroup()) {
            topGroup = (TopGroup) group;
        }

        // One flag needs a top group and the other a group that is not a top group, so at most one
        // can be true. A public top group you administer shows settings and admins, any other top
        // group shows admins only, and any other group shows admins and members.
        hasAccountInformation = !group.isPrivate() && group.isTopGroup() && group.getPermissions().isAdmin();
        hasMembers = !group.isTopGroup();

        languageStringSQLManager = new LanguageStringSQLManager(context);

        listHeaders = new ArrayList<>();
        if (hasAccountInformation) listHeaders.add(languageStringSQLManager.getLanguageString("v3_groups", "account_information").getSelectedString());
        listHeaders.add(languageStringSQLManager.getLanguageString("v3_groups", "lbl_admins").getSelectedString());
        if (hasMembers)
            listHeaders.add(languageStringSQLManager.getLanguageString("v3_groups", "lbl_members").getSelectedString());

        // Until the replies arrive, both lists are null and their sections count zero rows.
        getMembers(0, 0);
        if (hasMembers) getMembers(1, 0);

        if (hasAccountInformation) {
            generateSettings();
        }
    }

    /**
     * Each row holds a label, the TopGroup's current value and the name of the setter that
     * afterTextChanged calls by reflection. A setter name that matches no public TopGroup method
     * taking a String fails only at runtime, and then only in a printed stack trace.
     */
    private void generateSettings() {
        settings = new ArrayList<>();
        settings.add(new GroupSetting(languageStringSQLManager.getLanguageString("v3_groups_settings", "contact_name").getSelectedString(), topGroup.getCompanyName(), "setCompanyName"));
        settings.add(new GroupSetting(languageStringSQLManager.getLanguageString("v3_groups_settings", "email").getSelectedString(), topGroup.getEmail(), "setEmail"));
        settings.add(new GroupSetting(languageStringSQLManager.getLanguageString("v3_groups_settings", "vat_number").getSelectedString(), topGroup.getVatNumber(), "setVatNumber"));
        settings.add(new GroupSetting(languageStringSQLManager.getLanguageString("v3_groups_settings", "address").getSelectedString(), topGroup.getAddress(), "setAddress"));
        settings.add(new GroupSetting(languageStringSQLManager.getLanguageString("v3_groups_settings", "city").getSelectedString(), topGroup.getCity(), "setCity"));
        settings.add(new GroupSetting(languageStringSQLManager.getLanguageString("v3_groups_settings", "postal_code").getSelectedString(), topGroup.getPostalCode(), "setPostalCode"));
    }

    /** GroupManagementExpandableListAdapter.java inherited BaseExpandableListAdapter methods **/

    @Override
    public int getGroupCount() {
        return listHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        switch (groupPosition) {
            case 0:
                // For example, with account information, section 0 has six settings rows and
                // section 1 has the admins. Without it, section 0 is the admins and section 1 the
                // members.
                return hasAccountInformation ? settings.size() : getSize(membersSet[0]);
            case 1:
                return getSize(hasAccountInformation ? membersSet[0] : membersSet[1]);
            case 2:
                return hasAccountInformation ? getSize(membersSet[1]) : 0;
            default:
                return 0;
        }
    }

    /**
     * Lets a list whose first page has not arrived count as empty.
     */
    private int getSize(List list) {
        return list != null ? list.size() : 0;
    }

    /**
     * Returns null for a list that has not loaded yet instead of throwing.
     */
    private Object getObject(List list, int pos) {
        return list != null ? list.get(pos) : null;
    }

    @Override
    public String getGroup(int groupPosition) {
        return listHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        switch (groupPosition) {
            case 0:
                return getObject(hasAccountInformation ? settings : membersSet[0], childPosition);
            case 1:
                return getObject(hasAccountInformation ? membersSet[0] : membersSet[1], childPosition);
            case 2:
                return hasAccountInformation ? getObject(membersSet[1], childPosition) : 0;
            default:
                return null;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as ids, which fits hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
        String listTitle = getGroup(groupPosition);
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_group_management_section, parent, false);
        }

        TextView listHeader = view.findViewById(R.id.list_item_group_management_section_text);
        ImageView listArrow = view.findViewById(R.id.list_item_group_management_section_arrow);
        TextView listPlus = view.findViewById(R.id.list_item_group_management_section_plus);

        listHeader.setText(listTitle);
        listArrow.setImageResource(isExpanded ? R.drawable.arrow_black_down : R.drawable.arrow_black_right);

        // Only the settings section has nothing to add, so it is the only section that hides the
        // plus button.
        if (groupPosition == 0 && hasAccountInformation) {
            listPlus.setVisibility(View.GONE);
        } else {
            listPlus.setVisibility(View.VISIBLE);
        }
        // The plus listener is called without a null check, so setOnPlusPressedListener must run
        // before any tap.
        listPlus.setOnClickListener(v -> onPlusPressedListener.plusPressed(groupPosition));

        // With hasMembers, the last section is the members list and gets "add members". Every
        // other section showing the plus, which includes the admins, gets "add admins".
        if (hasMembers && groupPosition == getGroupCount() - 1) {
            listPlus.setText(languageStringSQLManager.getLanguageString("sp4_members", "add_members").getSelectedString());
        } else {
            listPlus.setText(languageStringSQLManager.getLanguageString("sp4_members", "add_admins").getSelectedString());
        }

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row stores its looked-up views in its tag, so a recycled row skips the
        // findViewById calls.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item_group_management_user, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.header_name);
            viewHolder.input = convertView.findViewById(R.id.input);
            viewHolder.sender = convertView.findViewById(R.id.sender);
            viewHolder.options = convertView.findViewById(R.id.options);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final View view = convertView;

        Object object = getChild(groupPosition, childPosition);
        // Anything that is not a GroupMember is cast to GroupSetting, which only the settings
        // section supplies.
        return object instanceof GroupMember ?
                setUpMemberView((GroupMember) object, viewHolder, groupPosition, childPosition, isLastChild, view, parent)
                : setUpGroupSettingsView((GroupSetting) object, viewHolder, groupPosition, childPosition, isLastChild, view, parent);
    }

    private View setUpGroupSettingsView(final GroupSetting groupSetting, ViewHolder viewHolder, final int groupPosition, final int childPosition, final boolean isLastChild, View view, final ViewGroup parent) {
        viewHolder.name.setText(groupSetting.name);
        viewHolder.name.setTextColor(ContextCompat.getColor(context, R.color.IPDarkGray));

        viewHolder.input.setVisibility(View.VISIBLE);
        viewHolder.options.setVisibility(View.GONE);
        viewHolder.sender.setVisibility(View.GONE);

        // A recycled row may still carry the watcher of another setting. It must be removed before
        // setText, or that text would be written into the wrong TopGroup field. The new watcher is
        // added only after setText, so loading the value does not count as an edit.
        if (viewHolder.watcher != null) viewHolder.input.removeTextChangedListener(viewHolder.watcher);
        viewHolder.input.setText(groupSetting.value);
        viewHolder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The trimmed text is kept in the row, so binding the row again shows what was
                // saved.
                groupSetting.value = editable.toString().trim();
                // The setter is looked up by the runtime class of the value, which is String, so
                // it must be a public method taking a String. Each kind of failure is only
                // printed, and the edit then stays in the row but not in the TopGroup.
                try {
                    // Call the matching TopGroup setter by name
                    topGroup.getClass().getMethod(groupSetting.methodName, groupSetting.value.getClass()).invoke(topGroup, groupSetting.value);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        };
        viewHolder.input.addTextChangedListener(viewHolder.watcher);

        return view;
    }

    private View setUpMemberView(final GroupMember groupMember, ViewHolder viewHolder, final int groupPosition, final int childPosition, final boolean isLastChild, View view, final ViewGroup parent) {
        viewHolder.input.setVisibility(View.GONE);

        // A member with no permissions at all shows in italics.
        if (groupMember.getPermissions().hasAnyPermissions()) {
            viewHolder.name.setText(groupMember.getUserName());
        } else {
            SpannableString spannable = new SpannableString(groupMember.getUserName());
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, groupMember.getUserName().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            viewHolder.name.setText(spannable);
        }

        // Receivers are drawn in dark gray and everyone else in medium gray.
        if (groupMember.getPermissions().isReceiver()) {
            viewHolder.name.setTextColor(ContextCompat.getColor(context, R.color.IPDarkGray));
        } else {
            viewHolder.name.setTextColor(ContextCompat.getColor(context, R.color.IPMediumGray));
        }

        if (groupMember.getPermissions().isSender()) {
            viewHolder.sender.setVisibility(View.VISIBLE);

            // GroupManagementBrain.canEditSender picks which of the two sender icons to show.
            if (GroupManagementBrain.canEditSender(groupMember)) {
                viewHolder.sender.setImageResource(R.drawable.sender_yes_black);
            } else {
                viewHolder.sender.setImageResource(R.drawable.sender_yes);
            }
        } else {
            viewHolder.sender.setVisibility(View.GONE);
        }

        viewHolder.options.setVisibility(View.VISIBLE);
        // The options listener is called without a null check, so setOnOptionsPressedListener must
        // run before rows are tapped.
        viewHolder.options.setOnClickListener(view1 -> onOptionsPressedListener.optionsPressed(groupPosition, childPosition, groupMember));

        // Load the next page when the last row of a member list is shown
        if (isLastChild) {
            // Subtracting one turns a section position into a membersSet index when the settings
            // come first. The row count acts as lastIndex: if admins show 20 rows, each bind of
            // the last row calls getMembers(0, 20), and only the first of those calls makes a
            // request. Once the next page raises the count, the last row asks for the page after
            // that.
            getMembers(hasAccountInformation ? groupPosition - 1 : groupPosition, getChildrenCount(groupPosition));
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows do not respond to selection; all input goes through the options button and the text
        // fields.
        return false;
    }

    /** GroupManagementExpandableListAdapter.java package methods **/

    void setOnOptionsPressedListener(OnOptionsPressedListener onOptionsPressedListener) {
        this.onOptionsPressedListener = onOptionsPressedListener;
    }

    void setOnPlusPressedListener(OnPlusPressedListener onPlusPressedListener) {
        this.onPlusPressedListener = onPlusPressedListener;
    }

    /**
     * Returns the adapter's own list, or null for an index of 2 or more or for a list that has not
     * loaded. Changes made through the returned list show only after notifyDataSetChanged.
     */
    List<GroupMember> getMembers(int groupPosition) {
        if (groupPosition >= 2) return null;
        return membersSet[groupPosition];
    }

    /**
     * The admins list must already be loaded; the members list, never loaded for top groups, is
     * skipped while null. New entries go to members, and also to admins when admin is true.
     */
    void addAll(List<GroupMember> groupMembers, boolean admin) {
        if (admin) membersSet[0].addAll(groupMembers);
        if (membersSet[1] != null) membersSet[1].addAll(groupMembers);
        this.notifyDataSetChanged();
    }

    void removeGroupMember(GroupMember groupMember) {
        // Removal from admins needs that list to be loaded. Removal matches entries with equals.
        membersSet[0].remove(groupMember);
        if (membersSet[1] != null) membersSet[1].remove(groupMember);
        this.notifyDataSetChanged();
    }

    void reset() {
        // Resetting lastRequestIndex to -1 lets the following getMembers(..., 0) calls pass the
        // duplicate check. Page 1 makes their responses replace the lists. The emptied lists are
        // shown at once, so no layout meanwhile asks for rows that are gone.
        for (int i = 0; i < 2; i++) {
            lastRequestIndex[i] = -1;
            membersPage[i] = 1;
            if (membersSet[i] != null) membersSet[i].clear();
        }
        notifyDataSetChanged();
        getMembers(0, 0);
        if (hasMembers) getMembers(1, 0);
    }

    /**
     * Finds the old entry with equals. The admins list keeps the new instance only if it is an
     * admin, and the members list keeps it unless it is only an admin. If a kept instance had no
     * old entry, it is appended at the end. A list that has not loaded yet is left alone.
     */
    void updateGroupMember(GroupMember oldGroupMemberInstance, GroupMember newGroupMemberInstance) {
        int groupPositionAdmin = membersSet[0] != null ? membersSet[0].indexOf(oldGroupMemberInstance) : -1;
        if (membersSet[0] != null) {
            if (newGroupMemberInstance.getPermissions().isAdmin()) {
                if (groupPositionAdmin != -1) {
                    membersSet[0].set(groupPositionAdmin, newGroupMemberInstance);
                } else {
                    membersSet[0].add(newGroupMemberInstance);
                }
            } else {
                if (groupPositionAdmin != -1) membersSet[0].remove(groupPositionAdmin);
            }
        }

        int groupPositionMember = membersSet[1] != null ? membersSet[1].indexOf(oldGroupMemberInstance) : -1;
        if (membersSet[1] != null) {
            if (!newGroupMemberInstance.getPermissions().isOnlyAdmin()) {
                if (groupPositionMember != -1) {
                    membersSet[1].set(groupPositionMember, newGroupMemberInstance);
                } else {
                    membersSet[1].add(newGroupMemberInstance);
                }
            } else {
                if (groupPositionMember != -1) membersSet[1].remove(groupPositionMember);
            }
        }
        this.notifyDataSetChanged();
    }

    /** GroupManagementExpandableListAdapter.java private methods **/

    private void getMembers(int groupPosition, int lastIndex) {
        // A repeated lastIndex means this page is already pending or already taken, so no second
        // request goes out.
        if (lastRequestIndex[groupPosition] != lastIndex) {
            lastRequestIndex[groupPosition] = lastIndex;
            // Captured before the call so the callback can tell whether a newer request has
            // replaced it since.
            int request = ++requestCount[groupPosition];
            // The permission constant is chosen by position: the enum's first value serves admins
            // (index 0) and its second serves members (index 1). membersPage supplies the page
            // number, starting at 1.
            Request.getGroupMembers(context, group, Request.RequestPermission.values()[groupPosition], membersPage[groupPosition], (ok, statusCode, response, errorCode, errorMessage) -> {
                if (response != null && request == requestCount[groupPosition]) {
                    // Page 1 replaces the list, including after reset; later pages append. A reply
                    // to an earlier request (one pending when reset ran) is dropped. The page
                    // advances only on a taken response, so a failed page is asked for again only
                    // once lastIndex changes.
                    if (membersPage[groupPosition] == 1) {
                        // The reply list itself becomes the adapter's list, and later pages are
                        // appended to it in place.
                        membersSet[groupPosition] = response;
                    } else {
                        membersSet[groupPosition].addAll(response);
                    }
                    membersPage[groupPosition]++;

                    notifyDataSetChanged();
                }
            });
        }
    }

    /** GroupManagementExpandableListAdapter.java private class **/

    private class GroupSetting {
        String name;
        String value;
        String methodName;

        GroupSetting(String name, String value, String methodName) {
            this.name = name;
            this.value = value;
            this.methodName = methodName;
        }
    }

    /**
     * The watcher field remembers the listener now attached to input, so the next bind can detach
     * it.
     */
    private static class ViewHolder {
        TextView name;
        EditText input;
        ImageView sender;
        ImageView options;
        TextWatcher watcher;

        ViewHolder() {
        }
    }

    /** GroupManagementExpandableListAdapter.java listeners **/

    interface OnOptionsPressedListener {
        void optionsPressed(int groupPosition, int childPosition, GroupMember groupMember);
    }

    /**
     * Receives the section position whose plus button was tapped.
     */
    interface OnPlusPressedListener {
        void plusPressed(int index);
    }
}
