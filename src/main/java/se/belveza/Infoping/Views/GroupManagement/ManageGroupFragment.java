/*
 * Edits one group: it reads the group from the fragment arguments, shows its members in expandable
 * sections under a reusable header view, and sends each change to the server through Request.
 * onCreate must run before onCreateView, because the group and its TopGroup cast are set there.
 * Members are added through SelectUsersActivity and edited through EditGroupMemberActivity, and
 * both screens report back in onActivityResult. A picked logo is shown in the header and scaled on
 * a background task before being stored on the group. Saving or deleting closes the host activity,
 * returning the group and a deleted flag as its result.
 */
package se.belveza.Infoping.Views.GroupManagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingFragment;
import se.belveza.Infoping.Views.SelectUsers.SelectUsersActivity;
import se.belveza.Infoping.Views.WebView.WebViewActivity;

public class ManageGroupFragment extends InfopingFragment implements GroupManagementExpandableListAdapter.OnPlusPressedListener, GroupManagementExpandableListAdapter.OnOptionsPressedListener {
    /**
     * onActivityResult matches these against the edit screen's result code; the switch has no
     * default, so any other non-cancelled code changes nothing.
     */
    public static final int RESULT_CODE_UPDATE_USER = 2;
    public static final int RESULT_CODE_REMOVE_USER = 4;
    private Group group;
    /**
     * Refers to the same object as group when it is a top group, and stays null otherwise; the
     * upgrade button and the top group save path depend on it.
     */
    private TopGroup topGroup;

    private ExpandableListView memberListView;
    private GroupManagementExpandableListAdapter adapter;
    private ManageGroupFragmentHeader header;

    private TextView receiversHeaderText;
    private TextView receiverAmountText;
    private TextView sendersHeaderText;
    private TextView senderAmountText;
    private LinearLayout upgradeButton;
    private TextView upgradeButtonText;
    private TextView removeGroupButton;

    private LanguageStringSQLManager languageStringSQLManager;

    /**
     * Index of the last expanded section, kept across view recreation so setupListView can reopen
     * it; -1 means no section has been opened yet.
     */
    private int currentOpenSection = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an arguments bundle; the "group" entry itself may be absent, and then onCreateView
        // sets up only the views that do not depend on a group.
        this.group = (Group) getArguments().getSerializable("group");
        //noinspection ConstantConditions
        if (group != null) {
            if (group.isTopGroup()) {
                topGroup = (TopGroup) group;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_group, container, false);
        // Group-independent views are bound first, so the remove button and header exist even when
        // no group was passed.
        setUpUndependent(view);
        //noinspection ConstantConditions
        if (this.group != null) {
            setUpGroupDependent(view);
            setupListView();
        }
        return view;
    }

    private void setUpUndependent(View view) {
        // Strings are looked up in the language saved in preferences, with "en" used when none is
        // stored.
        languageStringSQLManager = new LanguageStringSQLManager(getActivity(), getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));
        memberListView = (ExpandableListView) view.findViewById(R.id.listview);

        // The header lives as long as the fragment and is inflated only once; setParent is
        // repeated on every view creation.
        if (header == null) {
            header = (ManageGroupFragmentHeader) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_manage_group_header, memberListView, false);
        }
        header.setParent(this);

        receiversHeaderText = (TextView) view.findViewById(R.id.create_manage_group_fragment_receiver_header);
        receiverAmountText = (TextView) view.findViewById(R.id.create_manage_group_fragment_receiver_amount);
        sendersHeaderText = (TextView) view.findViewById(R.id.create_manage_group_fragment_sender_header);
        senderAmountText = (TextView) view.findViewById(R.id.create_manage_group_fragment_sender_amount);
        upgradeButton = (LinearLayout) view.findViewById(R.id.upgrade_button);
        upgradeButtonText = (TextView) view.findViewById(R.id.upgrade_button_text);
        removeGroupButton = (TextView) view.findViewById(R.id.remove_group_button);
        removeGroupButton.setOnClickListener(v -> onRemoveGroupPressed());
    }

    private void setUpGroupDependent(View view) {
        // Only non-premium top groups get the upgrade button; otherwise it is hidden by setting its height to 0.
        if (topGroup == null || topGroup.isPremium()) {
            upgradeButton.getLayoutParams().height = 0;
        } else {
            upgradeButton.setOnClickListener(v -> {
                Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);
                // The page address combines the selected language, a token and the org key of the
                // application's current top group, not this fragment's group.
                webViewIntent.putExtra("url", "https://premium-portal.example/" + getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en") + "/premium/" + "?s=" + InfoPingApplication.getToken_2(getActivity()) + "&displayinapp=1&o=" + InfoPingApplication.getCurrentTopGroup().getOrgKey());
                startActivity(webViewIntent);
            });
        }

        setCorrectBottomBarAmounts();

        setCorrectLanguageForViews();

        // Top groups are shown without the toolbar.
        if (group.isTopGroup()) {
            view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        }

        // Called last so the header lays out the logo and name from the already loaded group.
        header.layoutViews(group);
    }

    private void setCorrectLanguageForViews() {
        header.setCorrectLanguageForViews();
        receiversHeaderText.setText(languageStringSQLManager.getLanguageString("v3_groups", "lbl_recipient").getSelectedString());
        sendersHeaderText.setText(languageStringSQLManager.getLanguageString("v3_groups", "lbl_sender").getSelectedString());
        upgradeButtonText.setText(languageStringSQLManager.getLanguageString("v3_groups", "btn_upgrade").getSelectedString());
        // The delete label uses a different key for top groups than for ordinary groups.
        removeGroupButton.setText(languageStringSQLManager.getLanguageString("sp4_groups", group.isTopGroup() ? "btn_delete_top_group" : "btn_delete_group").getSelectedString());
    }

    private void setupListView() {
        adapter = new GroupManagementExpandableListAdapter(getActivity(), group);
        // The header view is reused, so this check keeps it from being added a second time to the
        // same list.
        if (memberListView.getHeaderViewsCount() == 0) {
            memberListView.addHeaderView(header);
        }
        memberListView.setAdapter(adapter);
        memberListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Keeps only one section open: expanding a section collapses the one expanded before
            // it and also records the new index for later restoring.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if(groupPosition != previousGroup)
                    //collapse the previously open group
                    memberListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
                currentOpenSection = groupPosition;
            }
        });
        adapter.setOnOptionsPressedListener(this);
        adapter.setOnPlusPressedListener(this);

        // A remembered section is reopened first; otherwise top groups open section 0 and other
        // groups section 1. For example, if the user opened section 2 and the view was recreated,
        // section 2 is expanded again.
        if (currentOpenSection != -1) {
            memberListView.expandGroup(currentOpenSection);
        } else {
            if (group.isTopGroup()) {
                memberListView.expandGroup(0);
            } else {
                memberListView.expandGroup(1);
            }
        }
    }

    @Override
    public void plusPressed(int groupPosition) {
        Intent selectUserIntent = new Intent(getActivity(), SelectUsersActivity.class);
        selectUserIntent.putExtra("group", group);
        selectUserIntent.putExtra("asGroupMember", true);
        // Section 0 adds admins; a top group has no members' section, so its plus (after the
        // account information) adds admins too. The flag read back in onActivityResult comes from
        // the result intent and defaults to false.
        selectUserIntent.putExtra("addAsAdmin", Boolean.valueOf(groupPosition == 0 || group.isTopGroup()));
        // The selected users come back under this request code in onActivityResult.
        startActivityForResult(selectUserIntent, SelectUsersActivity.REQUEST_CODE);
    }

    @Override
    public void optionsPressed(int groupPosition, int childPosition, GroupMember selected) {
        Intent editGroupMemberIntent = new Intent(getActivity(), EditGroupMemberActivity.class);
        editGroupMemberIntent.putExtra("groupMember", selected);
        editGroupMemberIntent.putExtra("groupName", group.getName());
        // For top groups, the editor is told to hide both the sender and receiver options.
        if(group.isTopGroup()){
            editGroupMemberIntent.putExtra("hideSender", true);
            editGroupMemberIntent.putExtra("hideReceiver", true);
        }
        startActivityForResult(editGroupMemberIntent, GroupManagementBrain.EDIT_USER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result except cancelled is accepted, and data is read directly, so the edit screen
        // must return an intent carrying both "oldGroupMember" and "groupMember".
        if (requestCode == GroupManagementBrain.EDIT_USER_REQUEST_CODE && resultCode != Activity.RESULT_CANCELED) {
            GroupMember editedGroupMember = (GroupMember) data.getSerializableExtra("oldGroupMember");
            GroupMember newGroupMember = (GroupMember) data.getSerializableExtra("groupMember");
            switch (resultCode) {
                case RESULT_CODE_UPDATE_USER:
                    // The list is changed locally before the server replies, and the empty
                    // callback means the reply does not affect it.
                    adapter.updateGroupMember(editedGroupMember, newGroupMember);
                    Request.updateGroupMember(getActivity(), group, newGroupMember, (success, statusCode, result, serverTimeStamp, message) -> {

                    });
                    break;
                case RESULT_CODE_REMOVE_USER:
                    adapter.removeGroupMember(editedGroupMember);
                    Request.removeGroupMember(getActivity(), group, newGroupMember, (success, statusCode, result, serverTimeStamp, message) -> {

                    });
                    break;
            }
        } else if (requestCode == SelectUsersActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Every picked member becomes a receiver; the admin flag is read from the result
            // intent and defaults to false.
            ArrayList<GroupMember> selected = (ArrayList<GroupMember>) data.getSerializableExtra("selectedGroupMembers");
            for (GroupMember groupMember : selected) {
                groupMember.getPermissions().setAdmin(data.getBooleanExtra("addAsAdmin", false));
                groupMember.getPermissions().setReceiver(true);
            }
            Request.addGroupMember(getActivity(), group, selected, (success, statusCode, result, serverTimeStamp, message) -> {
                // The list is refreshed only when the server reports status code 1; for any other
                // status the new members do not appear.
                if (statusCode == 1) {
                    adapter.reset();
                }
            });
        }
        // Runs after the branches above for every request code. When images were picked, only the
        // first file is used: it is previewed in the header immediately and scaled into an upload
        // bitmap in the background.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                header.setLogo(imagesFiles.get(0));
                new GenerateBitmapAsync().execute(imagesFiles.get(0));
            }
        });
    }

    private void setCorrectBottomBarAmounts() {
        // Both counts come from the group object as loaded, not from the adapter's current list.
        receiverAmountText.setText(Integer.toString(group.getReceiversCount()));
        senderAmountText.setText(Integer.toString(group.getSendersCount()));
    }

    public void saveButtonPressed() {
        String nameText = header.getGroupName();
        // The header trims the name, so input of only spaces counts as empty and shows the error
        // without saving.
        if (nameText.isEmpty()) {
            DialogUtils.showErrorDialog(getActivity(), "v3_popup", "lbl_error_no_gn");
            return;
        } else {
            // The name is set on group before the request; for top groups topGroup is the same
            // object, so updateTopGroup sends the new name as well.
            group.setName(nameText);
        }

        if (group.isTopGroup()) {
            Request.updateTopGroup(getActivity(), topGroup, (success, statusCode, updatedGroup, serverTimeStamp, message) -> {
                // The screen closes only when the server returns a group; otherwise it stays open.
                if (updatedGroup != null) {
                    finish(updatedGroup);
                }
            });
        } else {
            Request.updateGroup(getActivity(), group, null, (success, statusCode, updatedGroup, serverTimeStamp, message) -> {
                if (updatedGroup != null) {
                    finish(updatedGroup);
                }
            });
        }
    }

    public void onRemoveGroupPressed() {
        //noinspection ConstantConditions
        if (group == null) return;
        // The server is asked first, with "del", for the groups affected so their amount can go
        // into the confirmation text. If the text contains %d, the amount is substituted: an
        // amount of 3 puts 3 in its place.
        Request.getGroups(getActivity(), group, -1, null, "del", (success, statusCode, groups, amount, message) -> {
            if (groups != null) {
                String deleteText = languageStringSQLManager.getLanguageString("sp4_groups", group.isTopGroup() ? "delete_top_group_description" : "delete_group_description").getSelectedString();
                DialogUtils.showYesNoDialog(getActivity(), deleteText.contains("%d") ? String.format(Locale.getDefault(), deleteText, amount) : deleteText,
                        () -> Request.removeGroup(getActivity(), group, (success1, statusCode1, groups1, serverTimeStamp1, message1) -> {
                            if (groups1 != null) {
                                // Closes with deleted set to true, returning the local group
                                // object rather than the server's reply.
                                finish(group, true);
                            }
                        }),
                        null);
            }
        });

    }
    private void finish(Group group){
        finish(group, false);
    }
    /**
     * Sets the result on the host activity and closes it, so the fragment must still be attached
     * when this runs.
     */
    private void finish(Group group, boolean remove) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("group", group);
        returnIntent.putExtra("deleted", remove);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /**
     * Scales the picked image to a 500 by 500 centre crop off the main thread and stores the
     * result on the group as the logo to upload.
     */
    private class GenerateBitmapAsync extends AsyncTask<File, Integer, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(File... file) {
            Bitmap bitmap;
            try {
                // Picasso's get() loads synchronously, which is why it runs in doInBackground; on
                // an IOException the bitmap is null and that null is stored on the group.
                bitmap = Picasso.with(getActivity()).load(file[0]).resize(500, 500).centerCrop().get();
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            group.setLogoUpload(bitmap);
        }
    }
}
