/*
 * Hosts ManageGroupFragment for editing an existing group passed in the intent extra "group".
 * onCreate sets the layout, finds the title and two buttons, fills in their localized texts, then
 * attaches the fragment with the same group. Save is forwarded to the fragment, while back simply
 * finishes the activity.
 */
package se.belveza.Infoping.Views.GroupManagement;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragmentActivity;

public class ManageGroupActivity extends InfopingFragmentActivity {
    public static final int REQUEST_CODE = 219;

    TextView titleTextView;
    Button cancelButton;
    Button nextButton;

    Group group;

    ManageGroupFragment manageGroupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);

        titleTextView = findViewById(R.id.new_group_activity_title);
        cancelButton = findViewById(R.id.new_group_activity_cancel_button);
        nextButton = findViewById(R.id.new_group_activity_next_button);

        // setCorrectLanguageForViews reads group at once, so the extra must be read first and must
        // be present.
        group = (Group) getIntent().getSerializableExtra("group");

        setCorrectLanguageForViews();
        attachCreateOrManageGroupFragment();
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setCorrectLanguageForViews() {
        LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(this);

        // Top groups and other groups get different localized titles.
        if (group.isTopGroup()) {
            titleTextView.setText(languageStringSQLManager.getLanguageString("sp3_groups", "manage_top_group_title").getSelectedString());
        } else {
            titleTextView.setText(languageStringSQLManager.getLanguageString("sp3_groups", "manage_group_title").getSelectedString());
        }

        cancelButton.setText(languageStringSQLManager.getLanguageString("v3_wizard", "btn_back").getSelectedString());
        nextButton.setText(languageStringSQLManager.getLanguageString("v3_general", "btn_save").getSelectedString());
    }

    /**
     * Makes the save button visible and passes the group to the fragment through its arguments
     * bundle.
     */
    public void attachCreateOrManageGroupFragment() {
        nextButton.setVisibility(View.VISIBLE);

        manageGroupFragment = new ManageGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("group", group);
        manageGroupFragment.setArguments(bundle);

        // replace leaves just one fragment in the container even if this method runs again, and
        // the tag lets the fragment be found later.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, manageGroupFragment, "manageGroupFragment")
                .commit();
    }

    /**
     * Saving is left entirely to the fragment; manageGroupFragment is created in onCreate, so it
     * exists for any press after that.
     */
    public void nextButtonPressed(View view) {
        manageGroupFragment.saveButtonPressed();
    }

    public void cancelButtonPressed(View view) {
        finish();
    }
}
