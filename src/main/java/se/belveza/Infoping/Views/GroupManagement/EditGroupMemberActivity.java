package se.belveza.Infoping.Views.GroupManagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingActivity;

/**
 * Represents the activity for editing group members
 */

public class EditGroupMemberActivity extends InfopingActivity {

    LanguageStringSQLManager languageStringSQLManager;

    // UI Elements
    Button cancelButton, doneButton;
    TextView titleView, userHeaderTextView, phoneNumberInput, rightsHeaderTextView, adminTextView, senderTextView, receiverTextView, removeHeaderTextView;
    TextView removeUserButton;
    EditText nameInput;
    ImageView adminCheckbox, senderCheckbox, receiverCheckbox;

    // Data entities
    GroupMember unEditedGroupMember;
    /**
     * Working copy that the toggles and the name field change. unEditedGroupMember stays as
     * received and is used for the permission checks and the edit comparison.
     */
    GroupMember groupMember;
    /**
     * Set once in initGeneral. True only when the member's phone number equals the "phoneNumber"
     * stored in prefs. An unset pref reads as "".
     */
    boolean memberIsUser = false;
    String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group_member);

        // Order matters: initGeneral sets memberIsUser, which initViews needs to hide the remove
        // section. initViews must find the views before setCorrectDataForViews writes to them.
        initGeneral();
        initViews();
        setCorrectDataForViews();
    }

    /**
     * Inits all necessary data
     */
    private void initGeneral() {
        // Get the group member
        unEditedGroupMember = (GroupMember) getIntent().getSerializableExtra("groupMember");

        // Clone the un edited group member to make it possible to compare edits on the group member
        groupMember = unEditedGroupMember.clone();

        // Verify if the group member is the user
        if (groupMember.getPhoneNumber().equals(getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("phoneNumber", ""))) {
            memberIsUser = true;
        }

        // Get the group's name
        groupName = getIntent().getStringExtra("groupName");

        // Init the language manager
        languageStringSQLManager = new LanguageStringSQLManager(this);
    }

    /**
     * Inits all UI elements
     */
    private void initViews() {
        // init UI elements
        cancelButton = findViewById(R.id.edit_group_member_activity_cancel_button);
        titleView = findViewById(R.id.edit_group_member_activity_title);
        doneButton = findViewById(R.id.edit_group_member_activity_next_button);
        userHeaderTextView = findViewById(R.id.edit_group_member_activity_user_section_text);
        phoneNumberInput = findViewById(R.id.edit_group_member_activity_phonenumber_input);
        nameInput = findViewById(R.id.edit_group_member_activity_name_input);
        rightsHeaderTextView = findViewById(R.id.edit_group_member_activity_rights_section_text);
        adminCheckbox = findViewById(R.id.admin_checkbox);
        adminTextView = findViewById(R.id.admin_text);
        senderCheckbox = findViewById(R.id.sender_checkbox);
        senderTextView = findViewById(R.id.sender_text);
        receiverCheckbox = findViewById(R.id.receiver_checkbox);
        receiverTextView = findViewById(R.id.receiver_text);
        removeHeaderTextView = findViewById(R.id.edit_group_member_activity_remove_section_text);
        removeUserButton = findViewById(R.id.edit_group_member_activity_remove_button);

        // Hide certain UI elements if the group member is the user
        if (memberIsUser) {
            // A member who is the user gets no remove option on this screen.
            removeHeaderTextView.setVisibility(View.GONE);
            findViewById(R.id.remove_user_container).setVisibility(View.GONE);
        }

        // Hide certain UI elements depending on the intent extras
        if (getIntent().getBooleanExtra("hideAdmin", false)) {
            // The hide flags default to false, so a container stays visible unless the caller
            // passes true.
            findViewById(R.id.admin_container).setVisibility(View.GONE);
        }

        if (getIntent().getBooleanExtra("hideSender", false)) {
            findViewById(R.id.sender_container).setVisibility(View.GONE);
        }

        if (getIntent().getBooleanExtra("hideReceiver", false)) {
            findViewById(R.id.receiver_container).setVisibility(View.GONE);
        }

        // Add the correct text to the UI elements
        setCorrectLanguageForViews();
    }

    /**
     * Sets the correct language to the UI elements
     * Uses the hardcoded section and key names of the language strings
     */
    private void setCorrectLanguageForViews() {
        cancelButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());
        titleView.setText(languageStringSQLManager.getLanguageString("v3_medlemmar", "lbl_hledit").getSelectedString());
        doneButton.setText(languageStringSQLManager.getLanguageString("v3_general", "btn_save").getSelectedString());

        userHeaderTextView.setText(languageStringSQLManager.getLanguageString("v3_medlemmar", "lbl_hluser").getSelectedString());

        rightsHeaderTextView.setText(languageStringSQLManager.getLanguageString("v3_medlemmar", "lbl_hlpermis").getSelectedString());
        adminTextView.setText(languageStringSQLManager.getLanguageString("v3_medlemmar", "btn_admin").getSelectedString());
        senderTextView.setText(languageStringSQLManager.getLanguageString("v3_medlemmar", "btn_sender").getSelectedString());
        receiverTextView.setText(languageStringSQLManager.getLanguageString("v3_medlemmar", "btn_recipient").getSelectedString());

        removeHeaderTextView.setText(languageStringSQLManager.getLanguageString("v3_medlemmar", "lbl_hldelete").getSelectedString());
        removeUserButton.setText(languageStringSQLManager.getLanguageString("v3_medlemmar", "btn_delete").getSelectedString());

    }

    /**
     * Sets the correct data to the UI elements for the chose group member
     */
    private void setCorrectDataForViews() {
        // Set the correct phone number and name text
        phoneNumberInput.setText(groupMember.getPhoneNumber());
        // The phone number is shown in a TextView. Only the name is read back in
        // doneButtonPressed.
        nameInput.setText(groupMember.getUserName());

        // Set the correct admin checkbox check state to use
        if (groupMember.getPermissions().isAdmin()) {
            // The user's own admin right and an inherited admin right are shown grey and disabled.
            if (memberIsUser || groupMember.getInherited().isAdmin()) {
                adminCheckbox.setImageResource(R.drawable.checkbox_checked_grey);
                adminCheckbox.setEnabled(false);
            } else {
                adminCheckbox.setImageResource(R.drawable.checkbox_checked);
                adminCheckbox.setEnabled(true);
            }
        } else {
            adminCheckbox.setImageResource(R.drawable.checkbox_unchecked);
        }

        // Set the correct sender checkbox check state to use
        if (groupMember.getPermissions().isSender()) {
            // An inherited sender right is shown grey and disabled. The sync value does not affect
            // the look here.
            if (groupMember.getInherited().isSender()) {
                senderCheckbox.setImageResource(R.drawable.checkbox_checked_grey);
                senderCheckbox.setEnabled(false);
            } else {
                senderCheckbox.setImageResource(R.drawable.checkbox_checked);
                senderCheckbox.setEnabled(true);
            }
        } else {
            senderCheckbox.setImageResource(R.drawable.checkbox_unchecked);
        }

        // Set the correct receiver checkbox check state to use
        if (groupMember.getPermissions().isReceiver()) {
            if (groupMember.getInherited().isReceiver()) {
                receiverCheckbox.setImageResource(R.drawable.checkbox_checked_grey);
                receiverCheckbox.setEnabled(false);
            } else {
                receiverCheckbox.setImageResource(R.drawable.checkbox_checked);
                receiverCheckbox.setEnabled(true);
            }
        } else {
            receiverCheckbox.setImageResource(R.drawable.checkbox_unchecked);
        }
    }

    /**
     * Will be called when user presses the admin container
     *
     * @param v the view
     */
    public void onAdminPressed(View v) {
        // Verify if the user has access to edit the admin value
        if (!canEditAdmin(unEditedGroupMember, memberIsUser)) return;

        // Toggle the admin checkbox
        groupMember.getPermissions().setAdmin(!groupMember.getPermissions().isAdmin());

        // Redraws all three checkboxes from the working copy.
        setCorrectDataForViews();
    }

    /**
     * Will be called when user presses the sender container
     *
     * @param v the view
     */
    public void onSenderPressed(View v) {

        // Verify if the user has access to edit the sender value
        if (!canEditSender(unEditedGroupMember)) return;

        // Toggle the sender checkbox
        groupMember.getPermissions().setSender(!groupMember.getPermissions().isSender());

        setCorrectDataForViews();
    }

    /**
     * Will be called when user presses the receiver container
     *
     * @param v the view
     */
    public void onReceiverPressed(View v) {
        // Verify if the user has access to edit the receiver value
        if (!canEditReceiver(unEditedGroupMember)) return;

        // Toggle the receiver checkbox
        groupMember.getPermissions().setReceiver(!groupMember.getPermissions().isReceiver());

        setCorrectDataForViews();
    }

    /**
     * Cancels the activity
     *
     * @param v the view
     */

    public void cancelButtonPressed(View v) {
        finish();
    }

    /**
     * Completes the activity and sends user back
     *
     * @param v the view
     */
    public void doneButtonPressed(View v) {
        // Set the correct name
        groupMember.setUserName(nameInput.getText().toString());

        // Check if the group member was edited, either by name or permissions
        if (groupMember.wasEdited(unEditedGroupMember)) {
            // Return the group member and it's unedited version to the calling activity
            Intent returnIntent = new Intent();
            // The name was copied from the field first, so a name-only change also counts as an
            // edit.
            returnIntent.putExtra("groupMember", groupMember);
            returnIntent.putExtra("oldGroupMember", unEditedGroupMember);
            // Result codes seen by the caller: 2 = edited (both versions attached), 0 = nothing
            // changed, 4 = removed.
            setResult(ManageGroupFragment.RESULT_CODE_UPDATE_USER, returnIntent);

            finish();
        } else {
            // Nothing was edited, return without data to the calling activity
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Will be called when the user tries to remove a user
     *
     * @param view the view
     */
    public void onRemovePressed(View view) {
        // Create a new dialog
        final Dialog dialog = new Dialog(this);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window so only the dialog layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog_yes_no_dialog);

        // display correct text
        TextView contentTextView = dialog.findViewById(R.id.custom_dialog_content_text);
        // The red button confirms removal and the green one cancels.
        Button buttonRed = dialog.findViewById(R.id.custom_dialog_red_button);
        Button buttonGreen = dialog.findViewById(R.id.custom_dialog_green_button);

        // Get the dialog text
        String dialogContent = languageStringSQLManager.getLanguageString("v3_medlemmar", "lbl_deletetxt").getSelectedString();

        // Set the button texts
        buttonRed.setText(languageStringSQLManager.getLanguageString("v1_msg", "btn_yes").getSelectedString());
        buttonGreen.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());

        // Replace the user name and group name in the text
        dialogContent = dialogContent.replace("/user_name/", groupMember.getUserName());
        // The caller must pass "groupName". String.replace throws NullPointerException on a null
        // replacement.
        dialogContent = dialogContent.replace("/group_name/", groupName);
        contentTextView.setText(dialogContent);

        // Add button listeners
        buttonGreen.setOnClickListener(v -> dialog.dismiss());
        // Any permission toggles made before confirming travel along in groupMember with the
        // remove flag.
        buttonRed.setOnClickListener(v -> {
            // Set the group member as removed and return it to the calling activity
            groupMember.setRemove(true);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("oldGroupMember", unEditedGroupMember);
            returnIntent.putExtra("groupMember", groupMember);
            setResult(ManageGroupFragment.RESULT_CODE_REMOVE_USER, returnIntent);

            finish();
        });

        // Show the dialog
        dialog.show();
    }

    /**
     * Same rules as GroupManagementBrain.canEditAdmin. Keep both in step.
     */
    public boolean canEditAdmin(GroupMember groupMember, boolean memberIsUser) {
        boolean canEditAdmin;

        // Verify if the user can edit the admin value
        if (memberIsUser) {
            // Don't allow the user to remove themselfs as admins
            canEditAdmin = !groupMember.getPermissions().isAdmin();
        } else if (groupMember.getPermissions().isAdmin() && groupMember.getInherited().isAdmin()) {
            // Don't allow people to remove inherited admins
            canEditAdmin = false;
        } else //noinspection RedundantIfStatement
            if (groupMember.getPermissions().isAdmin() && (groupMember.getInherited().isAdmin() || groupMember.getSync() > 0)) {
            // Can't change an admin with a positive sync value
            canEditAdmin = false;
        } else {
            canEditAdmin = true;
        }

        return canEditAdmin;
    }

    public boolean canEditSender(GroupMember groupMember) {

        // A member who is not a sender can always be made one. A sender is locked if the right is
        // inherited or sync is above zero. Example: sender, not inherited, sync 0 gives true; sync
        // 2 gives false.
        return !(groupMember.getPermissions().isSender() && groupMember.getInherited().isSender()) && !(groupMember.getPermissions().isSender() && groupMember.getSync() > 0) && !(groupMember.getPermissions().isSender() && groupMember.getInherited().isSender());
    }

    public boolean canEditReceiver(GroupMember groupMember) {
        // Same rule as canEditSender, applied to the receiver right.
        return !(groupMember.getPermissions().isReceiver() && groupMember.getInherited().isReceiver()) && !(groupMember.getPermissions().isReceiver() && groupMember.getSync() > 0) && !(groupMember.getPermissions().isReceiver() && groupMember.getInherited().isReceiver());
    }
}
