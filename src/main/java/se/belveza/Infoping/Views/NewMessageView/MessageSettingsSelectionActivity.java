/*
 * Shows a single-choice list of settings options and returns the chosen one to the calling screen,
 * with the content picked by the integer "requestCode" intent extra. For the delivery-type code
 * the options arrive ready-made in the intent. For either reminder code a fixed list of eight
 * values is built, and for detailed statistics three values (0 to 2) are built; each gets a
 * localized label, and the option equal to the caller's current value is pre-marked. Row taps
 * change the shared SettingsOption objects through the adapter and remember the last tapped one.
 * Save returns that option with RESULT_OK, while Cancel, Back or Save without a tap give
 * RESULT_CANCELED.
 */
package se.belveza.Infoping.Views.NewMessageView;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.SettingsOption;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingActivity;

public class MessageSettingsSelectionActivity extends InfopingActivity {

    ListView listView;
    Button cancelButton;
    TextView titleView;
    Button saveButton;
    ImageView helpButton;
    MessageSettingsSelectionListAdapter messageSettingsSelectionListAdapter;
    /**
     * Stays null until the user taps a row. An option that was only pre-marked from the intent is
     * never stored here, so pressing Save without tapping cancels even though a row is shown as
     * selected.
     */
    SettingsOption selectedSettingsOption;
    LanguageStringSQLManager languageStringSQLManager;
    /**
     * Read once in onCreate and reused by setCorrectLanguageForViews and helpButtonPressed, so
     * both depend on onCreate having set it first.
     */
    int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_settings_selection);

        listView = (ListView) findViewById(R.id.message_settings_selection_listview);
        cancelButton = (Button) findViewById(R.id.message_settings_selection_cancel_button);
        titleView = (TextView) findViewById(R.id.message_settings_selection_activity_title);
        saveButton = (Button) findViewById(R.id.message_settings_selection_save_button);
        helpButton = (ImageView) findViewById(R.id.message_settings_selection_help_button);

        languageStringSQLManager = new LanguageStringSQLManager(this);

        // Based on the requestCode, populate the options array
        requestCode = getIntent().getIntExtra("requestCode", 0);
        // Starts empty, so a requestCode that matches none of the branches below leaves the list
        // with no rows.
        ArrayList<SettingsOption> settingOptions = new ArrayList<>();

        if( requestCode == RandomHelper.MESSAGE_SETTINGS_DELIVERY_TYPE_SELECTION_REQUEST_CODE ){
            // The caller supplies these options with their selected flags already set, so no
            // pre-marking is done for this branch.
            settingOptions = getIntent().getParcelableArrayListExtra("settingsOptions");
        }else if( requestCode == RandomHelper.MESSAGE_SETTINGS_REMINDER_AFTER_SENT_SELECTION_REQUEST_CODE || requestCode == RandomHelper.MESSAGE_SETTINGS_REMINDER_BEFORE_END_SELECTION_REQUEST_CODE ){
            // Both reminder kinds share the same eight values. The value, not the label, is what
            // gets matched against the current selection and what the caller receives back.
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "btn_off").getSelectedString(), 0));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "btn_1").getSelectedString(), 60));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "btn_2").getSelectedString(), 120));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "btn_3").getSelectedString(), 240));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "btn_4").getSelectedString(), 1440));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "btn_5").getSelectedString(), 2880));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "btn_6").getSelectedString(), 4320));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "btn_7").getSelectedString(), 10080));

            // Mark the currently chosen reminder option
            for (SettingsOption settingOption : settingOptions){

                // A current value that equals none of the eight, for example 30, leaves every row
                // unmarked. A missing extra defaults to 0 and marks the first ("btn_off") row.
                if( settingOption.getOptionValue() == getIntent().getIntExtra("currentReminderSelection", 0) ){
                    settingOption.setSelected(true);
                }
            }
        }else if( requestCode == RandomHelper.MESSAGE_SETTINGS_DETAILED_STATISTICS_SELECTION_REQUEST_CODE ){
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_statssenders").getSelectedString(), 0));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_statscreator").getSelectedString(), 1));
            settingOptions.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_statsall").getSelectedString(), 2));

            for(SettingsOption settingsOption : settingOptions){
                // The extra key must be spelled exactly as written here by the caller. A missing
                // extra defaults to 0 and marks the first row.
                if( settingsOption.getOptionValue() == getIntent().getIntExtra("currentDetailedtatisticsSelection", 0)){
                    settingsOption.setSelected(true);
                }
            }

        }

        messageSettingsSelectionListAdapter = new MessageSettingsSelectionListAdapter(settingOptions, this);

        listView.setAdapter(messageSettingsSelectionListAdapter);
        // Clearing every flag before marking the tapped row keeps at most one option marked. This
        // also clears a row that was pre-marked from the intent.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            for(int i = 0; i < messageSettingsSelectionListAdapter.getCount(); i++){
                messageSettingsSelectionListAdapter.getItem(i).setSelected(false);
            }

            messageSettingsSelectionListAdapter.getItem(position).setSelected(true);
            // Redraws the visible rows so their checkbox icons follow the changed flags.
            messageSettingsSelectionListAdapter.notifyDataSetChanged();
            // This is the same instance the adapter holds, so the object returned on Save carries
            // selected = true.
            selectedSettingsOption = messageSettingsSelectionListAdapter.getItem(position);
        });

        // Set texts after language chosen
        setCorrectLanguageForViews();
    }

    /**
     * Finishes with no data intent, so the caller receives only the canceled result code.
     */
    public void cancelButtonPressed(View v){
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Each label is looked up by section and key in the language string store. The title branches
     * mirror those in onCreate, and a requestCode that matches none of them leaves the title as
     * the layout set it.
     */
    private void setCorrectLanguageForViews(){
        cancelButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());

        if( requestCode == RandomHelper.MESSAGE_SETTINGS_DELIVERY_TYPE_SELECTION_REQUEST_CODE ){
            titleView.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "txt_delivery").getSelectedString());
        }else if( requestCode == RandomHelper.MESSAGE_SETTINGS_REMINDER_BEFORE_END_SELECTION_REQUEST_CODE || requestCode == RandomHelper.MESSAGE_SETTINGS_REMINDER_AFTER_SENT_SELECTION_REQUEST_CODE){
            titleView.setText(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_reminders").getSelectedString());
        }else if( requestCode == RandomHelper.MESSAGE_SETTINGS_DETAILED_STATISTICS_SELECTION_REQUEST_CODE ){
            titleView.setText(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_seestats").getSelectedString());
        }

        saveButton.setText(languageStringSQLManager.getLanguageString("v3_general", "btn_save").getSelectedString());
    }

    /**
     * The caller reads the result under the key "selectedSettingsOption". The object can go into
     * the intent because SettingsOption is Parcelable, as shown by the parcelable list extra read
     * in onCreate.
     */
    public void saveButtonPressed(View v){

        // No option was selected, close the activity
        if( selectedSettingsOption == null ){
            setResult(RESULT_CANCELED);
            finish();
        }else{ // Send back the selected option
            Intent returnIntent = new Intent();
            returnIntent.putExtra("selectedSettingsOption", selectedSettingsOption);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Builds a title-less dialog with a transparent window background, so only the custom layout
     * is visible. The cross character is hidden, which leaves the button as the in-layout way to
     * close it.
     */
    public void helpButtonPressed(View v){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog);

        TextView headerText = (TextView) dialog.findViewById(R.id.custom_dialog_header_text);
        TextView contentText = (TextView) dialog.findViewById(R.id.custom_dialog_content_text);
        Button dialogButton = (Button) dialog.findViewById(R.id.custom_dialog_button);
        TextView closeCharacterTextView = (TextView) dialog.findViewById(R.id.custom_dialog_cross_character);
        closeCharacterTextView.setVisibility(View.GONE);

        if( requestCode == RandomHelper.MESSAGE_SETTINGS_DELIVERY_TYPE_SELECTION_REQUEST_CODE ){
            headerText.setText(languageStringSQLManager.getLanguageString("v3_helpDj4", "lbl_title").getSelectedString());
            contentText.setText(languageStringSQLManager.getLanguageString("v3_helpDj4", "lbl_msg").getSelectedString());
            dialogButton.setText(languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString());
        }else if( requestCode == RandomHelper.MESSAGE_SETTINGS_REMINDER_BEFORE_END_SELECTION_REQUEST_CODE || requestCode == RandomHelper.MESSAGE_SETTINGS_REMINDER_AFTER_SENT_SELECTION_REQUEST_CODE ){
            headerText.setText(languageStringSQLManager.getLanguageString("v3_helpDj2", "lbl_title").getSelectedString());
            contentText.setText(languageStringSQLManager.getLanguageString("v3_helpDj2", "lbl_msg").getSelectedString());
            dialogButton.setText(languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString());
        }else{
            headerText.setText(languageStringSQLManager.getLanguageString("code", "missing").getSelectedString());
            contentText.setText(languageStringSQLManager.getLanguageString("code", "missing").getSelectedString());
            dialogButton.setText(languageStringSQLManager.getLanguageString("code", "missing").getSelectedString());
        }

        dialogButton.setOnClickListener(v1 -> dialog.dismiss());

        dialog.show();
    }


    /**
     * Only delegates. The activity finishes without calling setResult, so the caller gets the
     * default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
