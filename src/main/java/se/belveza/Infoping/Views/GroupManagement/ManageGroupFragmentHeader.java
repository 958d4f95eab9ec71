/*
 * Header shown above the member list, with the group logo, an editable or fixed name, an info text
 * and a help button. It is inflated from XML, so onFinishInflate binds the child views. The owning
 * fragment must call setParent before a logo tap, because that handler uses the parent for dialogs
 * and image picking. ManageGroupFragment reads the typed name through getGroupName and shows a
 * picked image through setLogo.
 */
package se.belveza.Infoping.Views.GroupManagement;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;

public class ManageGroupFragmentHeader extends LinearLayout {
    private ImageView groupLogoImageView;
    private EditText groupName;
    private TextView groupNameStatic;
    private TextView manyUsersInfoText;
    private ImageView helpButton;
    private LanguageStringSQLManager languageStringSQLManager;
    /**
     * Supplies the activity for logo dialogs and receives the image picker result.
     */
    private Fragment parent;

    public ManageGroupFragmentHeader(Context context) {
        super(context);
    }

    public ManageGroupFragmentHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManageGroupFragmentHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setParent(Fragment parent){
        this.parent = parent;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        groupLogoImageView = (ImageView) findViewById(R.id.header_avatar);
        groupName = (EditText) findViewById(R.id.header_name_input);
        groupNameStatic = (TextView) findViewById(R.id.header_name);
        manyUsersInfoText = (TextView) findViewById(R.id.header_many_users_text);
        helpButton = (ImageView) findViewById(R.id.header_help_button);
        // Unlike the fragment's manager, this one is created without a language argument.
        languageStringSQLManager = new LanguageStringSQLManager(getContext());
    }

    public void layoutViews(Group group) {
        // An empty or null logo shows the default drawable; the same drawable also stands in while
        // Picasso loads and when loading fails.
        if (!TextUtils.isEmpty(group.getLogo())) {
            Picasso.with(getContext()).load(group.getLogo()).error(R.drawable.free_group).placeholder(R.drawable.free_group).into(groupLogoImageView);
        }else{
            groupLogoImageView.setImageResource(R.drawable.free_group);
        }
        // Top groups get a fixed, read-only name; other groups get the editable field.
        if(group.isTopGroup()){
            findViewById(R.id.header_edit_name_wrapper).setVisibility(View.GONE);
            groupNameStatic.setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.header_edit_name_wrapper).setVisibility(View.VISIBLE);
            groupNameStatic.setVisibility(View.GONE);
        }
        groupName.setText(group.getName());
        groupNameStatic.setText(group.getName());
        // Places the cursor after the last character of the name.
        groupName.setSelection(groupName.getText().length());
        groupLogoImageView.setOnClickListener(v -> {
            // A private group shows one explanation dialog and a non-premium group another; only a
            // premium, non-private group opens the image picker, whose result reaches the parent
            // fragment's onActivityResult.
            if (group.isPrivate()) {
                DialogUtils.showDialog(parent.getActivity(), languageStringSQLManager.getLanguageString("sp3_manage_group", "private_logo_title").getSelectedString(),
                        languageStringSQLManager.getLanguageString("sp3_manage_group", "private_logo_message").getSelectedString(),
                        languageStringSQLManager.getLanguageString("v3_popup", "btn_ok").getSelectedString(),false);
            } else if (!group.isPremium()) {
                DialogUtils.showDialog(parent.getActivity(), languageStringSQLManager.getLanguageString("sp3_manage_group", "not_premium_logo_title").getSelectedString(),
                        languageStringSQLManager.getLanguageString("sp3_manage_group", "not_premium_logo_message").getSelectedString(),
                        languageStringSQLManager.getLanguageString("v3_popup", "btn_ok").getSelectedString(),false);
            } else {
                DialogUtils.showGetImageDialog(null, parent);
            }
        });
        helpButton.setOnClickListener(v -> {
            String title = languageStringSQLManager.getLanguageString("v3_helpGi", "lbl_title").getSelectedString();
            String message = languageStringSQLManager.getLanguageString("v3_helpGi", "lbl_msg").getSelectedString();
            String button = languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString();
            DialogUtils.showDialog(getContext(), title, message, button,false);
        });
    }

    public void setCorrectLanguageForViews() {
        groupName.setHint(languageStringSQLManager.getLanguageString("v3_groups", "txt_groupname").getSelectedString());
        manyUsersInfoText.setText(languageStringSQLManager.getLanguageString("v3_groups", "lbl_webinfo").getSelectedString());
    }

    public String getGroupName() {
        // Trimmed, so surrounding spaces are dropped and input of only spaces becomes an empty
        // string.
        return groupName.getText().toString().trim();
    }

    public void setLogo(File logoImage) {
        // The preview uses the same 500 by 500 centre crop as the bitmap the fragment prepares for
        // upload.
        Picasso.with(getContext()).load(logoImage).resize(500, 500).centerCrop().into(groupLogoImageView);
    }
}
