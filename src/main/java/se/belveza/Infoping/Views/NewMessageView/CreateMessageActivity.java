/*
 * Composes and sends a message to chosen groups and individual recipients, with a response type,
 * optional image attachments and per-message settings. onCreate wires the views and loads cached
 * settings from SharedPreferences, then asks the server for fresh settings while getResponseTypes
 * fills the response-type pager. The recipient chips, the SMS count and the send button's state
 * are rebuilt from groupRecipients, userRecipients and the input text whenever either side
 * changes. Sub-screens for recipients, response type and each setting report back through
 * onActivityResult by request code, which patches the lists or the settings adapter in place.
 * Edits in the settings panel stay in the adapter's options until settingsSaveButtonPressed or
 * saveSettingsAsStandard copies them into messageSettings, which sendButtonPressed submits with
 * the question.
 */
package se.belveza.Infoping.Views.NewMessageView;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import se.belveza.Infoping.Entities.DeliveryType;
import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Entities.MessageSettings;
import se.belveza.Infoping.Entities.SettingsOption;
import se.belveza.Infoping.Entities.message.MessageLayout;
import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Extensions.CustomTypefaceSpan;
import se.belveza.Infoping.GeneralFragments.DatePickerFragment;
import se.belveza.Infoping.GeneralFragments.TimePickerFragment;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.DeliveryTypeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingFragmentActivity;
import se.belveza.Infoping.Views.SelectUsers.SelectUsersActivity;

/**
 * Holds the whole draft as fields: the recipient lists, the question being built and the current
 * settings. Layout callbacks, server callbacks and sub-screen results all read and write these
 * same fields on the main thread.
 */
public class CreateMessageActivity extends InfopingFragmentActivity {

    public static final int REQUEST_CODE = 912;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so the camera opens
     * once the user grants access.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 45;

    RelativeLayout topContainerView;
    Button cancelButton;
    Button sendButton;
    TextView titleTextView;
    LinearLayout recipientContainerLayout;
    TextView recipientHeaderTextView;
    TextView recipientsTextView;
    EditText messageInputEditText;
    ViewPager responseTypeViewPager;
    LinearLayout pageIndicatorContainerLayout;
    /**
     * The five page indicator views filled in onCreate. setCorrectPageIndicator darkens the one
     * whose index equals the pager position, so a page at index 5 or later leaves every dot in the
     * lighter colour.
     */
    TextView [] dots;
    TextView endDateTextView;
    TextView recipientsAmountTextView;
    TextView charCountTextView;
    TextView smsCountTextView;
    TextView addRecipientButton;
    FlowLayout recipientFlowLayout;
    FlowLayout attachmentsFlowLayout;
    TextView paddingView;
    /**
     * Rebuilt by setupSettingsListView on every call; it maps each localized header string to the
     * options listed under that header.
     */
    HashMap<String, List<SettingsOption>> listDataChild;
    ArrayList<String> listDataHeader;
    /**
     * Holds the editable option values for the settings panel. The children sit at fixed (group,
     * child) positions set by the build order in setupSettingsListView, and onActivityResult,
     * settingsSaveButtonPressed and saveSettingsAsStandard all read and write them by those
     * positions.
     */
    MessageSettingsExpandableListAdapter messageSettingsExpandableListAdapter;
    ExpandableListView settingsListView;
    RelativeLayout settingsContainer;
    Button saveSettingsAsStandardButton;
    Button settingsCancelButton;
    TextView settingsTitleTextView;
    Button settingsSaveButton;
    ScrollView recipientScrollView;

    //Recipients
    ArrayList<GroupMember> userRecipients;
    /**
     * Starts with the launching group unless it is a top group. A group whose node id is already
     * in the list is rejected when it comes back from the recipient picker.
     */
    ArrayList<Group> groupRecipients;
    /**
     * Last receiver count and footer returned by the server. calculateSMSRecipientsLocally reuses
     * them on each keystroke, so typing never needs a server call.
     */
    int localSmsReceiverCount;
    String localSmsFooterText;

    /**
     * Collects the draft: the body is updated on each text change, the layout is set just before
     * sending, and picked images are appended to its upload attachments.
     */
    private Question question;
    /**
     * Starts from cached or default values and is replaced when the server settings arrive. After
     * that it changes only when the settings panel is saved.
     */
    MessageSettings messageSettings;

    /**
     * Stays null until the getResponseTypes callback fills it. The pager adapter is built from
     * this list, so a pager position indexes straight into it.
     */
    ArrayList<Question> messageResponseTypes;
    /**
     * Forwarded unchanged to SelectQuestionTypeActivity as the "messageResponseTypes" extra.
     */
    String responseTypesJsonString = "";
    /**
     * The group this screen was opened for. It supplies the org key for server calls, is handed to
     * the recipient picker and is returned in the result after a send.
     */
    private Group group;
    /**
     * The most recently added group recipient. It is cleared when that group is removed or when no
     * groups are left.
     */
    private Group lastGroupRecipient;

    NewMessageBrain newMessageBrain;
    SharedPreferences sharedPreferences;
    ResponseTypeViewPagerAdapter responseTypeViewPagerAdapter;

    LanguageStringSQLManager languageStringSQLManager;

    /**
     * Set by setupRecipientData. The send button is enabled only while this is true and the input
     * text is non-empty.
     */
    boolean hasRecipients;

    /**
     * Wires the views and listeners, then starts two server calls (response types and message
     * settings). Their callbacks finish the setup later, so any code here must not assume
     * messageResponseTypes or the adapters exist yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.question = new Question();
        setContentView(R.layout.activity_new_message);
        // Sized to the five dot views looked up below.
        this.dots = new TextView[5];
        hasRecipients = false;
        // The "group" extra must be present, because isTopGroup is called on it a few lines later.
        this.group = (Group) getIntent().getSerializableExtra("group");
        //Connect XML to Java
        this.topContainerView = findViewById(R.id.new_message_activity_top_container_view);
        this.cancelButton = findViewById(R.id.new_message_activity_cancel_button);
        this.sendButton = findViewById(R.id.new_message_activity_send_button);
        this.titleTextView = findViewById(R.id.new_message_activity_title);
        this.recipientContainerLayout = findViewById(R.id.new_message_activity_recipient_container);
        this.recipientHeaderTextView = findViewById(R.id.new_message_activity_recipient_header);
        this.recipientsTextView = findViewById(R.id.new_message_activity_recipients);
        this.messageInputEditText = findViewById(R.id.new_message_activity_input_text);
        this.responseTypeViewPager = findViewById(R.id.new_message_activity_response_type_viewpager);
        this.pageIndicatorContainerLayout = findViewById(R.id.new_message_activity_viewpager_dots);
        this.dots[0] = findViewById(R.id.new_message_activity_dot_one);
        this.dots[1] = findViewById(R.id.new_message_activity_dot_two);
        this.dots[2] = findViewById(R.id.new_message_activity_dot_three);
        this.dots[3] = findViewById(R.id.new_message_activity_dot_four);
        this.dots[4] = findViewById(R.id.new_message_activity_dot_five);
        this.endDateTextView = findViewById(R.id.new_message_activity_end_date_text);
        this.recipientsAmountTextView = findViewById(R.id.new_message_activity_recipients_amount_text);
        this.charCountTextView = findViewById(R.id.new_message_activity_letter_counter_text);
        this.smsCountTextView = findViewById(R.id.new_message_activity_sms_amount_text);
        this.addRecipientButton = findViewById(R.id.new_message_activity_add_button);
        this.recipientFlowLayout = findViewById(R.id.new_message_activity_recipient_flow_layout);
        this.paddingView = findViewById(R.id.new_message_activity_padding_view);
        this.recipientScrollView = findViewById(R.id.new_message_activity_recipient_scrollview);
        this.attachmentsFlowLayout = findViewById(R.id.new_message_activity_attachments_flow_layout);
        this.settingsListView = findViewById(R.id.new_message_activity_settings_listview);
        this.settingsContainer = findViewById(R.id.new_message_activity_settings_container);
        this.saveSettingsAsStandardButton = findViewById(R.id.new_message_activity_settings_save_as_standard_button);
        this.settingsCancelButton = findViewById(R.id.new_message_activity_settings_cancel_button);
        this.settingsTitleTextView = findViewById(R.id.new_message_activity_settings_title);
        this.settingsSaveButton = findViewById(R.id.new_message_activity_settings_send_button);

        localSmsReceiverCount = 0;
        localSmsFooterText = "";

        this.newMessageBrain = new NewMessageBrain(this);

        groupRecipients = new ArrayList<>();
        // A top group is not added as a chip, so the user has to pick recipients before sending.
        if(!this.group.isTopGroup()) {
            groupRecipients.add(this.group);
        }
        userRecipients = new ArrayList<>();

        // Sending stays off until both a recipient and some text exist; the text watcher and
        // setupRecipientData re-evaluate this.
        sendButton.setAlpha(0.5f);
        sendButton.setEnabled(false);
        sharedPreferences = getSharedPreferences("prefs", MODE_PRIVATE);
        this.languageStringSQLManager = new LanguageStringSQLManager(CreateMessageActivity.this);
        //Set text strings from language pack
        setCorrectLanguageForViews();

        this.responseTypeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setCorrectPageIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The settings list is rebuilt only once a swipe settles, because the options it
                // enables depend on the layout type of the page now shown.
                if(state == ViewPager.SCROLL_STATE_IDLE) { // Viewpager is in idle state
                    setupSettingsListView();
                }
            }
        });
        //Fetch all response types from server
        getResponseTypes();

        this.topContainerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    // The difference is measured in pixels. For example, a root of 1920 and a
                    // container of 1100 give 820, which is over 300, so the recipient area, pager
                    // and dots are hidden to make room for typing.
                    int heightDiff = topContainerView.getRootView().getHeight() - topContainerView.getHeight();
                    // IF Height diff is more than 300, consider keyboard as visible.
                    if(heightDiff > 300) {
                        recipientContainerLayout.setVisibility(View.GONE);
                        responseTypeViewPager.setVisibility(View.GONE);
                        pageIndicatorContainerLayout.setVisibility(View.GONE);
                    }
                    else {
                        recipientContainerLayout.setVisibility(View.VISIBLE);
                        responseTypeViewPager.setVisibility(View.VISIBLE);
                        pageIndicatorContainerLayout.setVisibility(View.VISIBLE);
                    }
                });

        this.messageInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the raw character count of the current text.
                charCountTextView.setText(Integer.toString(messageInputEditText.getText().toString().length()));
                // Recomputes the SMS total from the stored receiver count and footer, without
                // contacting the server.
                calculateSMSRecipientsLocally();
                // Both conditions are required. An empty text disables sending even when
                // recipients exist, and text alone is not enough.
                if (hasRecipients && !s.toString().isEmpty()) {
                    sendButton.setAlpha(1);
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setAlpha(0.5f);
                    sendButton.setEnabled(false);
                }
                // Keeps the question body in step with the field, so a send always uses the latest
                // text.
                question.setBody(s.toString());
            }
        });

        // The settings panel starts hidden; showSettingsView later slides it up from the bottom
        // edge.
        settingsContainer.setVisibility(View.GONE);

        // Cached settings are applied at once, so the end-date label and the settings list have
        // values before the server replies; without a cache, the defaults are used.
        if(sharedPreferences.contains("msgSettings")) {
            JsonParser jsonParser = new JsonParser();
            JsonObject responseJson = jsonParser.parse(sharedPreferences.getString("msgSettings", "{}")).getAsJsonObject();
            this.messageSettings = new MessageSettings(responseJson);
        }
        else {
            this.messageSettings = MessageSettings.getDefault();
        }

        // The server reply replaces the settings and is cached under the same key. The reply is
        // read from A.msg_setting.
        this.newMessageBrain.getMessageSettings(response -> {
            messageSettings = new MessageSettings(response.getAsJsonObject("A").getAsJsonObject("msg_setting"));
            sharedPreferences.edit().putString("msgSettings", response.getAsJsonObject("A").getAsJsonObject("msg_setting").toString()).apply();
            //Update UI to reflect new settings
            this.endDateTextView.setText(Integer.toString(messageSettings.getDays()) + "d");
        });
        // Shows the cached or default day count now; the callback above overwrites it when the
        // server replies.
        this.endDateTextView.setText(Integer.toString(messageSettings.getDays()) + "d");
        // Draws the initial chips. While messageResponseTypes is still null,
        // calculateSMSRecipients returns early, and the getResponseTypes callback calls this again
        // once the list is loaded.
        setupRecipientData();
    }

    /**
     * Sets each label from the local language table using a (section, key) pair.
     */
    private void setCorrectLanguageForViews () {
        //Titles
        cancelButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());
        titleTextView.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "header_1").getSelectedString());
        sendButton.setText(languageStringSQLManager.getLanguageString("new_msg_view", "btn_send").getSelectedString());
        recipientHeaderTextView.setText(languageStringSQLManager.getLanguageString("new_msg_view", "to").getSelectedString());
        messageInputEditText.setHint(languageStringSQLManager.getLanguageString("v3_new_msg", "lbl_body").getSelectedString());
        addRecipientButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "txt_add").getSelectedString());
        // The add button is hidden every time, whatever its text.
        addRecipientButton.setVisibility(View.GONE);
        saveSettingsAsStandardButton.setText(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_default").getSelectedString());
        settingsCancelButton.setText(languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString());
        settingsTitleTextView.setText(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_header").getSelectedString());
        settingsSaveButton.setText(languageStringSQLManager.getLanguageString("v3_general", "btn_save").getSelectedString());
    }

    //Region SettingsView
    public void setupSettingsListView() {
        //Available settings depend on the selected response type
        MessageLayout.Type messageLayoutType = this.responseTypeViewPagerAdapter.getMessageResponseTypeForPosition(this.responseTypeViewPager.getCurrentItem()).getLayout().getType();
        // Reads the layout type of the page currently shown, so responseTypeViewPagerAdapter must
        // already be set. isEnabled is false only for the Buttons_yes_first layout; it is passed
        // to the adapter and also gates group clicks below.
        boolean isEnabled = messageLayoutType != MessageLayout.Type.Buttons_yes_first;
        boolean isInformation = messageLayoutType == MessageLayout.Type.Information;

        // Headers in collapsable ListView
        listDataHeader = new ArrayList<>();
        // Childs in collapsable list view
        listDataChild = new HashMap<>();

        // The order of these headers fixes group positions 0 to 3, which every getChild call in
        // this class relies on.
        listDataHeader.add(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_hldelivery").getSelectedString());
        listDataHeader.add(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_hlend").getSelectedString());
        listDataHeader.add(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_hlfirst").getSelectedString());
        listDataHeader.add(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_hladvanced").getSelectedString());

        // Group 0: the delivery type key (child 0) and the allow-comment flag (child 1).
        List<SettingsOption> deliveryTypeList = new ArrayList<>();
        deliveryTypeList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v1_new_msg", "txt_delivery").getSelectedString(), messageSettings.getMessageDeliveryTypeKey()));
        deliveryTypeList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_comment").getSelectedString(), messageSettings.getAllowComment()));

        // Group 1: end days with time (child 0), reminder after sending (child 1) and reminder
        // before expiry (child 2).
        List<SettingsOption> messageDurationList = new ArrayList<>();
        messageDurationList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_endtime").getSelectedString(), messageSettings.getDays(), messageSettings.getTime()));
        messageDurationList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_remindafter").getSelectedString(), messageSettings.getReminderAfterSent()));
        messageDurationList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_remindbefore").getSelectedString(), messageSettings.getReminderBeforeExpire()));

        // Group 2: the first-hidden flag (child 0) and the first count (child 1).
        List<SettingsOption> messageResponseList = new ArrayList<>();
        messageResponseList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_seeansw").getSelectedString(), messageSettings.getFirstHidden()));
        messageResponseList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_b_wizard", "lbl_quant2").getSelectedString(), messageSettings.getFirstCount()));

        // Group 3: the detail permission (child 0) and push responses (child 1).
        List<SettingsOption> advancedList = new ArrayList<>();
        advancedList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_seestats").getSelectedString(), messageSettings.getPermissionDetail()));
        advancedList.add(new SettingsOption(languageStringSQLManager.getLanguageString("v3_msgsettings", "lbl_push").getSelectedString(), messageSettings.getPushResponse()));

        listDataChild.put(listDataHeader.get(0), deliveryTypeList);
        listDataChild.put(listDataHeader.get(1), messageDurationList);
        listDataChild.put(listDataHeader.get(2), messageResponseList);
        listDataChild.put(listDataHeader.get(3), advancedList);

        // A fresh adapter is built from messageSettings on each call. Any option changed in the
        // panel but not yet saved into messageSettings is therefore dropped whenever this runs,
        // for example after a swipe settles or the panel closes.
        this.messageSettingsExpandableListAdapter = new MessageSettingsExpandableListAdapter(CreateMessageActivity.this, listDataHeader, listDataChild, isEnabled, isInformation);
        settingsListView.setAdapter(this.messageSettingsExpandableListAdapter);

        // Returning true consumes the tap so the group does not toggle. This happens only for
        // group 2 while isEnabled is true; every other tap uses the default expand and collapse.
        settingsListView.setOnGroupClickListener((parent, v, groupPosition, id) -> isEnabled && groupPosition == 2);

        // Keeps one group open at a time by collapsing the previously expanded one. previousGroup
        // starts at -1, before any group has been expanded.
        settingsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int previousGroup = -1;
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup)
                    settingsListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });

        // Opens the first group, which also records 0 as previousGroup through the listener above.
        settingsListView.expandGroup(0);

        // Each tappable child opens its own picker. Its result comes back through onActivityResult
        // under the matching request code and is written into the same adapter child.
        settingsListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Handle childs
            if(groupPosition == 0 && childPosition == 0) {
                // Builds the delivery choices from the local table and marks as selected the one
                // whose key equals the value now held in child (0,0).
                DeliveryTypeSQLManager deliveryTypeSQLManager = new DeliveryTypeSQLManager(this);
                ArrayList<DeliveryType> deliveryTypes = deliveryTypeSQLManager.getAllDeliveryTypes();
                ArrayList<SettingsOption> settingsOptions = new ArrayList<>();
                LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(CreateMessageActivity.this);
                for(DeliveryType deliveryType : deliveryTypes) {
                    String selectedString = languageStringSQLManager.getLanguageString(deliveryType.getController(), deliveryType.getWhat()).getSelectedString();
                    SettingsOption deliveryTypeOption = new SettingsOption(selectedString, deliveryType.getKey());
                    if (deliveryType.getKey() == this.messageSettingsExpandableListAdapter.getChild(0, 0).getOptionValue()) {
                        deliveryTypeOption.setSelected(true);
                    }
                    settingsOptions.add(deliveryTypeOption);
                }
                Intent intent = new Intent(CreateMessageActivity.this,MessageSettingsSelectionActivity.class);
                intent.putExtra("requestCode", RandomHelper.MESSAGE_SETTINGS_DELIVERY_TYPE_SELECTION_REQUEST_CODE);
                intent.putParcelableArrayListExtra("settingsOptions",settingsOptions);
                startActivityForResult(intent, RandomHelper.MESSAGE_SETTINGS_DELIVERY_TYPE_SELECTION_REQUEST_CODE);
            }
            else if (groupPosition == 1 && childPosition == 0) {
                // The date picker's callback opens the time picker, and only the time picker's
                // callback stores anything. Cancelling either one therefore leaves the settings
                // unchanged.
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance((year, month, dayOfMonth) -> TimePickerFragment.newInstance((hourOfDay, minute) -> {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.YEAR, year);
                    // The calendar keeps the current time of day and only takes the picked date,
                    // so millis is now minus the picked date. For example, a date three days ahead
                    // gives -3 × 86400000 ms, which rounds to -3 and passes; a past date gives a
                    // positive value and returns; today gives 0 and is accepted.
                    Long millis = Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis();
                    int newEndDateDayCount = (int) Math.round(millis / 86400000d);
                    //Only accept if it is in the future
                    if(newEndDateDayCount > 0) {
                        return;
                    }
                    // Turns the negative day offset into a positive count, for example -3 into 3
                    // days.
                    newEndDateDayCount = Math.abs(newEndDateDayCount);
                    // Zero-pads both parts, so hour 9 and minute 5 become "09:05".
                    String newTimeFormatted = String.format("%s:%s", hourOfDay < 10 ? "0" + Integer.toString(hourOfDay) : Integer.toString(hourOfDay), minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute));
                    // Only the adapter child and the label change here; messageSettings picks up
                    // the new days and time when the panel is saved.
                    messageSettingsExpandableListAdapter.getChild(1, 0).setOptionValue(newEndDateDayCount);
                    messageSettingsExpandableListAdapter.getChild(1, 0).setOptionValueString(newTimeFormatted);
                    endDateTextView.setText(Integer.toString(newEndDateDayCount)+"d");
                    messageSettingsExpandableListAdapter.notifyDataSetChanged();
                }).show(getFragmentManager(), "timePicker"));
                datePickerFragment.show(getFragmentManager(), "datePicker");
            }
            else if(groupPosition == 1 && (childPosition == 1 || childPosition == 2)) {
                Intent intent = new Intent(CreateMessageActivity.this, MessageSettingsSelectionActivity.class);
                intent.putExtra("currentReminderSelection", messageSettingsExpandableListAdapter.getChild(groupPosition, childPosition).getOptionValue());
                if(childPosition == 1) {
                    intent.putExtra("requestCode", RandomHelper.MESSAGE_SETTINGS_REMINDER_AFTER_SENT_SELECTION_REQUEST_CODE);
                    startActivityForResult(intent, RandomHelper.MESSAGE_SETTINGS_REMINDER_AFTER_SENT_SELECTION_REQUEST_CODE);
                }
                else {
                    intent.putExtra("requestCode", RandomHelper.MESSAGE_SETTINGS_REMINDER_BEFORE_END_SELECTION_REQUEST_CODE);
                    startActivityForResult(intent, RandomHelper.MESSAGE_SETTINGS_REMINDER_BEFORE_END_SELECTION_REQUEST_CODE);
                }
            }
            else if(groupPosition == 3 && childPosition == 0) {
                Intent intent = new Intent(CreateMessageActivity.this, MessageSettingsSelectionActivity.class);
                intent.putExtra("currentDetailedtatisticsSelection", messageSettingsExpandableListAdapter.getChild(groupPosition, childPosition).getOptionValue());
                intent.putExtra("requestCode", RandomHelper.MESSAGE_SETTINGS_DETAILED_STATISTICS_SELECTION_REQUEST_CODE);
                startActivityForResult(intent, RandomHelper.MESSAGE_SETTINGS_DETAILED_STATISTICS_SELECTION_REQUEST_CODE);
            }
            // Returning false leaves the click unconsumed in every branch.
            return false;
        });
    }
    //EndRegion

    //Region Recipients
    public void recipientContainerPressed(View view) {
        // The flags tell SelectUsersActivity which kinds of recipients are already chosen.
        // "hasGroupOrMember" is set when any group or Member-type user exists;
        // "hasContactOrManual" is set only when neither exists and there is a Contact or Manual
        // user; with no recipients, neither flag is set.
        Intent intent = new Intent(CreateMessageActivity.this, SelectUsersActivity.class);
        intent.putExtra("group", this.group);

        if(this.groupRecipients.isEmpty() && !hasRecipientsWithGroupType(GroupMember.GroupType.Member)) {
            if (hasRecipientsWithGroupType(GroupMember.GroupType.Contact, GroupMember.GroupType.Manual)) {
                intent.putExtra("hasContactOrManual", true);
            }
        } else {
            intent.putExtra("hasGroupOrMember", true);
        }

        startActivityForResult(intent, RandomHelper.SELECT_RECIPIENTS_REQUEST_CODE);
    }
    //Endregion

    //SubRegions

    //Region ResponseTypeViewPager
    public void setCorrectPageIndicator(int index) {
        // Every dot is recoloured on each call, so the previous selection needs no separate reset.
        for(int i = 0; i < dots.length; i++) {
            if(i == index) {
                this.dots[i].setTextColor(ContextCompat.getColor(CreateMessageActivity.this,R.color.IPDarkGray));
            }
            else {
                this.dots[i].setTextColor(ContextCompat.getColor(CreateMessageActivity.this,R.color.IPMediumGray));
            }
        }
    }

    /**
     * The chosen type comes back under SELECT_RESPONSE_TYPE_REQUEST_CODE and is moved to the first
     * pager page.
     */
    public void showButtonSelectionActivity() {
        Intent selectQuestionTypeActivity = new Intent(CreateMessageActivity.this, SelectQuestionTypeActivity.class);
        selectQuestionTypeActivity.putExtra("messageResponseTypes", this.responseTypesJsonString);
        startActivityForResult(selectQuestionTypeActivity, RandomHelper.SELECT_RESPONSE_TYPE_REQUEST_CODE);
    }

    /**
     * Returns true as soon as any user recipient matches any of the given types. It returns false
     * when no types are passed or when userRecipients is empty.
     */
    private boolean hasRecipientsWithGroupType(GroupMember.GroupType ... groupTypes) {
        for (GroupMember.GroupType groupType : groupTypes) {
            for (GroupMember groupMember : this.userRecipients) {
                if (groupMember.groupType == groupType) {
                    return true;
                }
            }
        }
        return false;
    }
    //Endregion

    //Region Responsetypes

    //onActivityResult
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results change the draft. The image handler below still receives every
        // result, whatever its code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RandomHelper.SELECT_RESPONSE_TYPE_REQUEST_CODE:
                    // Any existing type with the same layout id is removed, then the new one is
                    // put first. For example, [A, B, C] with a pick sharing B's id becomes [B', A,
                    // C], and the rebuilt adapter shows it as page 0.
                    Question newQuestion = (Question) data.getSerializableExtra("messageResponseType");
                    //Remove the question if it is already in list
                    for(int i = 0; i < this.messageResponseTypes.size(); i++) {
                        Question tempType = this.messageResponseTypes.get(i);
                        if(tempType.getLayout().getId() == newQuestion.getLayout().getId()) {
                            this.messageResponseTypes.remove(tempType);
                            break;
                        }
                    }
                    this.messageResponseTypes.add(0, newQuestion);
                    this.responseTypeViewPagerAdapter = new ResponseTypeViewPagerAdapter(getSupportFragmentManager(), this.messageResponseTypes);
                    this.responseTypeViewPager.setAdapter(responseTypeViewPagerAdapter);
                    setCorrectPageIndicator(0);
                    // The pager is reset to page 0, so the settings list is rebuilt for that type.
                    setupSettingsListView();
                    break;
                case RandomHelper.SELECT_RECIPIENTS_REQUEST_CODE:
                    Group newGroupRecipient = (Group) data.getSerializableExtra("group");
                    if (newGroupRecipient != null) {
                        for (Group group : this.groupRecipients) {
                            if (group.getNodeId().equals(newGroupRecipient.getNodeId())) {
                                // If the returned group is already present, the method ends here.
                                // Members sent with it are not merged, the chips are not redrawn
                                // and the image handler is skipped.
                                return;
                            }
                        }
                        this.groupRecipients.add(newGroupRecipient);
                        this.lastGroupRecipient = newGroupRecipient;
                    }

                    // New members are matched by phone number against userRecipients, which
                    // already holds members added earlier in this loop. A number repeated within
                    // the same batch is therefore also kept only once.
                    ArrayList<GroupMember> groupMembers = (ArrayList<GroupMember>) data.getSerializableExtra("selectedGroupMembers");
                    if(groupMembers != null) {
                        for(GroupMember newMember : groupMembers) {
                            boolean different = true;
                            for(GroupMember tempMember : this.userRecipients) {
                                if(newMember.getPhoneNumber().equals(tempMember.getPhoneNumber())) {
                                    different = false;
                                }
                            }
                            if(different == true) {
                                //We've passed, add it to the list
                                this.userRecipients.add(newMember);
                            }
                        }
                    }
                    // Redraws the chips and asks the server for a new SMS count.
                    setupRecipientData();
                    break;
                // The settings cases change only the adapter child named by their request code;
                // messageSettings is updated when the panel is saved.
                case RandomHelper.MESSAGE_SETTINGS_DELIVERY_TYPE_SELECTION_REQUEST_CODE:
                    SettingsOption deliveryTypeOption = data.getParcelableExtra("selectedSettingsOption");
                    this.messageSettingsExpandableListAdapter.getChild(0,0).setOptionValue(deliveryTypeOption.getOptionValue());
                    this.messageSettingsExpandableListAdapter.notifyDataSetChanged();
                    break;
                case RandomHelper.MESSAGE_SETTINGS_REMINDER_AFTER_SENT_SELECTION_REQUEST_CODE:
                    SettingsOption reminderOption = data.getParcelableExtra("selectedSettingsOption");
                    this.messageSettingsExpandableListAdapter.getChild(1,1).setOptionValue(reminderOption.getOptionValue());
                    this.messageSettingsExpandableListAdapter.notifyDataSetChanged();
                    break;
                case RandomHelper.MESSAGE_SETTINGS_REMINDER_BEFORE_END_SELECTION_REQUEST_CODE:
                    SettingsOption autoReminderBeforeExpireOption = data.getParcelableExtra("selectedSettingsOption");
                    this.messageSettingsExpandableListAdapter.getChild(1, 2).setOptionValue(autoReminderBeforeExpireOption.getOptionValue());
                    this.messageSettingsExpandableListAdapter.notifyDataSetChanged();
                    break;
                case RandomHelper.MESSAGE_SETTINGS_DETAILED_STATISTICS_SELECTION_REQUEST_CODE:
                    SettingsOption detailedStatisticsOption = data.getParcelableExtra("selectedSettingsOption");
                    this.messageSettingsExpandableListAdapter.getChild(3,0).setOptionValue(detailedStatisticsOption.getOptionValue());
                    this.messageSettingsExpandableListAdapter.notifyDataSetChanged();
                    break;
            }
        }
        // EasyImage inspects every result and acts only on its own picker requests.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }

            // Only the first picked file is turned into an attachment; any others are ignored.
            @Override
            public void onImagesPicked(@NonNull List<File> list, EasyImage.ImageSource source, int type) {
                //Pass the first picked file for processing
                new GenerateBitmapFromFile().execute(list.get(0));
            }
        });
    }
    //EndRegion Responsetypes

    ///Region Recipients
    public void setupRecipientData() {
        // All chips are rebuilt from scratch. Each chip's remove handler captures its list index
        // and calls this method again, so after a removal the indices match the list once more.
        this.recipientFlowLayout.removeAllViews();
        //This will get total amount of all recipients so we can simply add it to the TextView
        int recipientAmount = 0;

        //Add groups as Views
        int index = 0;
        for(Group group : this.groupRecipients) {
            final TextView name = new TextView(CreateMessageActivity.this);
            // The chip text is the name, a space, then the icon string. For a name "Team" (length
            // 4), the text font covers 0 to 4 and the icon font covers 5 to 5 plus the icon's
            // length.
            String nameWithXIcon = group.getName() + " " + this.getString(R.string.fa_times);
            //Icon
            SpannableStringBuilder ssbuilder = new SpannableStringBuilder(nameWithXIcon);
            CustomTypefaceSpan opensansFont = new CustomTypefaceSpan("", RandomHelper.openSansRegular(CreateMessageActivity.this));
            ssbuilder.setSpan(opensansFont, 0, group.getName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            final CustomTypefaceSpan fontAwesomeSpan = new CustomTypefaceSpan("",  RandomHelper.fontAwesome(CreateMessageActivity.this));
            ssbuilder.setSpan(fontAwesomeSpan, group.getName().length() + 1, group.getName().length() + 1 + this.getString(R.string.fa_times).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            name.setText(ssbuilder);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            // These margins are raw pixel values, not dp.
            layoutParams.setMargins(0, 50, 50, 0);
            name.setLayoutParams(layoutParams);

            name.setBackgroundResource(R.drawable.ip_rounded_both_corners);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            name.setTextColor(ContextCompat.getColor(CreateMessageActivity.this,R.color.WhiteAsFudge));

            // The padding is copied from paddingView, so chip padding is set in the layout file
            // rather than in code.
            name.setPadding(this.paddingView.getPaddingLeft(), this.paddingView.getPaddingTop(), this.paddingView.getPaddingRight(), this.paddingView.getPaddingBottom());

            final int finalIndex = index;
            // Removes the group at the captured position. If that was lastGroupRecipient, or no
            // groups are left, lastGroupRecipient is cleared.
            name.setOnClickListener(view -> {
                Group removedGroup = groupRecipients.remove(finalIndex);
                if(groupRecipients.isEmpty() || (lastGroupRecipient != null && lastGroupRecipient.getNodeId().equals(removedGroup.getNodeId()))) {
                    lastGroupRecipient = null;
                }
                setupRecipientData();
            });
            recipientFlowLayout.addView(name);
            // A group adds its receiver count, while each user below adds 1. For example, a group
            // of 12 plus two users shows 14.
            recipientAmount += group.getReceiversCount();
            index++;
        }

        index = 0;
        for(final GroupMember user : userRecipients) {
            final TextView name = new TextView(CreateMessageActivity.this);
            String nameWithXIcon = user.getUserName() + " " + this.getString(R.string.fa_times);
            //Icon
            SpannableStringBuilder ssbuilder = new SpannableStringBuilder(nameWithXIcon);
            CustomTypefaceSpan opensansFont = new CustomTypefaceSpan("", RandomHelper.openSansRegular(CreateMessageActivity.this));
            ssbuilder.setSpan(opensansFont, 0, user.getUserName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            final CustomTypefaceSpan fontAwesomeSpan = new CustomTypefaceSpan("",  RandomHelper.fontAwesome(CreateMessageActivity.this));
            ssbuilder.setSpan(fontAwesomeSpan, user.getUserName().length() + 1, user.getUserName().length() + 1 + this.getString(R.string.fa_times).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            name.setText(ssbuilder);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 50, 50, 0);
            name.setLayoutParams(layoutParams);

            name.setBackgroundResource(R.drawable.ip_rounded_both_corners);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            name.setTextColor(ContextCompat.getColor(CreateMessageActivity.this,R.color.WhiteAsFudge));

            name.setPadding(this.paddingView.getPaddingLeft(), this.paddingView.getPaddingTop(), this.paddingView.getPaddingRight(), this.paddingView.getPaddingBottom());

            final int deleteIndex = index;
            // Removes the user at the captured position and redraws.
            name.setOnClickListener(view -> {
                userRecipients.remove(deleteIndex);
                setupRecipientData();
            });
            this.recipientFlowLayout.addView(name);
            index++;
            recipientAmount++;
        }

        // This counts chips, not people, and decides only whether any recipient exists.
        int recipientCount = groupRecipients.size() + userRecipients.size();

        if(recipientCount > 0) {
            hasRecipients = true;
            if (messageInputEditText.getText().length() > 0) {
                sendButton.setAlpha(1);
                sendButton.setEnabled(true);
            }
        } else {
            hasRecipients = false;
            sendButton.setAlpha(0.5f);
            sendButton.setEnabled(false);
        }
        recipientsAmountTextView.setText(Integer.toString(recipientAmount));

        // With no recipients, the stored count and footer are reset and the SMS total shows 0
        // without a server call.
        if(groupRecipients.size() + userRecipients.size() == 0) {
            localSmsReceiverCount = 0;
            localSmsFooterText = "";
            calculateSMSRecipientsLocally();
        } else {
            calculateSMSRecipients();
        }
    }

    private void calculateSMSRecipientsLocally() {
        // Without delivery key 6, the total equals the receiver count. With key 6, it is
        // multiplied by RandomHelper.get_number_of_sms of the text plus footer; for example, 10
        // receivers and a result of 2 give 20.
        int smsLengthByLocal = this.localSmsReceiverCount;
        if(messageSettings.getMessageDeliveryTypeKey() == 6) {
            smsLengthByLocal *= RandomHelper.get_number_of_sms(messageInputEditText.getText().toString() + this.localSmsFooterText);
        }
        else {
            // Multiplying by 1 leaves the receiver count unchanged.
            smsLengthByLocal *= 1;
        }
        this.smsCountTextView.setText(Integer.toString(smsLengthByLocal));
    }

    private void calculateSMSRecipients() {
        // Skipped until the response types have loaded, because the request needs the current
        // page's layout id.
        if (this.responseTypeViewPager == null || this.messageResponseTypes == null) return;
        // Sends the settings, org key, both recipient lists and the current page's layout id. The
        // callback stores the count and footer for later local recalculation before showing the
        // total.
        this.newMessageBrain.getSMSReceivers(this.messageSettings, this.group.getOrgKey(), this.userRecipients, this.groupRecipients, this.messageResponseTypes.get(this.responseTypeViewPager.getCurrentItem()).getLayout().getId(), new NewMessageBrain.OnDidReceiveSMSReceiversListener() {
            @Override
            public void onDidReceiveSMSReceivers(int smsReceiverCount, String footerText) {

                localSmsReceiverCount = smsReceiverCount;
                localSmsFooterText = footerText;

                int smsLength = localSmsReceiverCount;
                if(messageSettings.getMessageDeliveryTypeKey() == 6) {
                    smsLength *= RandomHelper.get_number_of_sms(messageInputEditText.getText().toString() + footerText);
                }
                else {
                    smsLength *= 1;
                }
                smsCountTextView.setText(Integer.toString(smsLength));
            }
            @Override
            public void onDidReceiveServerError(JsonObject serverError) {
                // A toast appears only when the error object under "A" has an "error" text;
                // otherwise the failure is silent.
                JsonObject info = serverError.getAsJsonObject("A");
                if(info.has("error")) {
                    Toast.makeText(CreateMessageActivity.this,info.get("error").getAsString(),Toast.LENGTH_LONG).show();;
                }
            }
            @Override
            public void onConnectionError(Exception e) {
                DialogUtils.showConnectionErrorDialog(CreateMessageActivity.this);
            }
        });
    }
    //EndRegion

    public void getResponseTypes() {
        // A null list is ignored. Otherwise the pager is filled first, so setupSettingsListView
        // can read the current page, and setupRecipientData can now reach the server.
        Request.getMessageLayoutTypes(CreateMessageActivity.this, (success, responseCode, responseTypes, message, responseObject) -> {
            if (responseTypes != null) {
                this.messageResponseTypes = responseTypes;
                this.responseTypeViewPagerAdapter = new ResponseTypeViewPagerAdapter(getSupportFragmentManager(), this.messageResponseTypes);
                this.responseTypeViewPager.setAdapter(responseTypeViewPagerAdapter);
                setupSettingsListView();
                setupRecipientData();
            }
        });
    }


    //Region Buttons

    public void cancelButtonPressed(View view) {
        // Ends the screen without creating a message.
        setResult(RESULT_CANCELED);
        this.finish();
    }

    private void showConfirmationAnswerTypeDialog(final View view) {
        // The five entries are a title, two descriptions, the layout name of the current page (or
        // a fallback label when it has none) and a yes or no for comments.
        String [] content = new String [5];
        content[0] = this.languageStringSQLManager.getLanguageString("sp8_msg_preview", "info_title").getSelectedString();
        content[1] = this.languageStringSQLManager.getLanguageString("sp8_msg_preview", "button_description").getSelectedString();
        content[2] = this.languageStringSQLManager.getLanguageString("sp8_msg_preview", "comment_description").getSelectedString();
        if(this.messageResponseTypes.get(this.responseTypeViewPager.getCurrentItem()).getLayout().getName() == null) {
            content[3] = this.languageStringSQLManager.getLanguageString("v3_stats", "lbl_hlown").getSelectedString();
        }
        else {
            content[3] = this.messageResponseTypes.get(this.responseTypeViewPager.getCurrentItem()).getLayout().getName();
        }
        // Reads the last saved settings, not any unsaved choice still in the panel.
        if(this.messageSettings.getAllowComment() == 0) {
            content[4] = this.languageStringSQLManager.getLanguageString("type_of_message", "no").getSelectedString();
        }
        else {
            content[4] = this.languageStringSQLManager.getLanguageString("type_of_message", "yes").getSelectedString();

        }

        // Confirming stores the timestamp and sends; declining does nothing.
        DialogUtils.showYesNoDialog(CreateMessageActivity.this, content, () -> sendAndSaveTimeStamp(view), null);
    }

    private void sendAndSaveTimeStamp(View view) {
        // The timestamp is saved before calling sendButtonPressed, so that call sees a recent send
        // and goes straight to the request instead of showing this dialog again.
        Long timeStamp = Calendar.getInstance().getTimeInMillis();
        this.sharedPreferences.edit().putLong("lastMessageSent", timeStamp).apply();
        sendButtonPressed(view);
    }

    public void sendButtonPressed(View view) {
        // A send cannot start until the response types are loaded.
        if (responseTypeViewPager == null || this.messageResponseTypes == null) return;
        Calendar calendar = Calendar.getInstance();
        Long currentTime = calendar.getTimeInMillis();

        // The cutoff is now minus seven days. A stored time of 0 (never sent) or one older than
        // the cutoff leads to the confirmation dialog instead.
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        Long weekAgo = calendar.getTimeInMillis();

        Long lastTimeSent = this.sharedPreferences.getLong("lastMessageSent", 0);
        // Confirm the answer type first unless a message was sent within the last week
        if(lastTimeSent != 0 && lastTimeSent > weekAgo) {
            // Disabled while the request runs, so a second tap cannot send twice.
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.5f);
            // The question takes the layout of the page shown at the moment of sending.
            this.question.setLayout(this.messageResponseTypes.get(this.responseTypeViewPager.getCurrentItem()).getLayout());
            this.currentProgressDialog = DialogUtils.showLoadingDialog(CreateMessageActivity.this,
                    this.languageStringSQLManager.getLanguageString("sp3_dialog", "creating_message_title").getSelectedString(),
                    this.languageStringSQLManager.getLanguageString("sp3_dialog", "creating_message_message").getSelectedString());
            Request.createMessage(CreateMessageActivity.this, this.messageSettings, this.question, this.group.getOrgKey(), this.userRecipients, this.groupRecipients, (success, responseCode, message, msg, responseObject) -> {
                currentProgressDialog.dismiss();
                // A null message means nothing was created. The button is re-enabled and the
                // screen stays open with the draft intact.
                if (message == null) {
                    sendButton.setEnabled(true);
                    sendButton.setAlpha(1);
                    return;
                }
                // Each successful send refreshes the timestamp, so the confirmation dialog stays
                // skipped for another week.
                sharedPreferences.edit().putLong("lastMessageSent", currentTime).apply();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("message", message);
                resultIntent.putExtra("group", group);
                // The caller receives the created message and the group it was sent from.
                setResult(RESULT_OK, resultIntent);
                finish();
            });
        }
        else {
            showConfirmationAnswerTypeDialog(view);
        }
    }

    public void cameraButtonPressed(View sender) {
        // Creates a alert dialog with a list of actions (open camera, open libary)

        AlertDialog.Builder builder;
        // From API 21 on, the list dialog uses the light Material alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(CreateMessageActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(CreateMessageActivity.this);
        }
        builder.setItems(new CharSequence[]
                        {languageStringSQLManager.getLanguageString("v3_general", "btn_takepic").getSelectedString(),
                                languageStringSQLManager.getLanguageString("v3_general", "btn_cameraroll").getSelectedString()},
                (dialog, which) -> {
                    // Item 0 opens the camera through the permission check; item 1 opens the
                    // gallery. Both results arrive through onActivityResult.
                    if(which == 0) {
                        checkForCameraPermission();
                    }
                    else if(which == 1) {
                        EasyImage.openGallery(CreateMessageActivity.this, 0);
                    }
                })
                .show();
    }

    private void checkForCameraPermission() {
        // Without camera permission, the camera is opened later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(CreateMessageActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CreateMessageActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            EasyImage.openCamera(CreateMessageActivity.this, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // The camera opens only if the first result is a grant; a denial leaves the screen
            // unchanged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EasyImage.openCamera(CreateMessageActivity.this, 0);
            }
        }
    }
    //EndRegion

    private class GenerateBitmapFromFile extends AsyncTask<File, Integer, Bitmap> {

        /**
         * Runs off the main thread. The image is scaled to fit within 800 by 450 while keeping its
         * aspect ratio, and an IOException yields null, which onPostExecute ignores.
         */
        @Override
        protected Bitmap doInBackground(File... files) {
            try {
                return Picasso.with(CreateMessageActivity.this).load(files[0]).resize(800, 450).centerInside().get();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap == null) return;

            // The tile is as wide as the attachments area at this moment.
            final RelativeLayout imageWithButton = (RelativeLayout) View.inflate(CreateMessageActivity.this, R.layout.image_with_close_button, null);
            //Make the image as wide as the attachments area
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(Math.round(1f * attachmentsFlowLayout.getWidth()),
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            imageWithButton.setLayoutParams(layoutParams);

            ImageView imageView = (ImageView) imageWithButton.findViewById(R.id.image_with_close_button_image);
            ImageView closeButton = (ImageView) imageWithButton.findViewById(R.id.image_with_close_button_close_button);

            imageView.setImageBitmap(bitmap);

            attachmentsFlowLayout.addView(imageWithButton);
            // Adding the bitmap to the question is what makes it part of the sent message; the
            // tile only displays it.
            question.getUploadAttachments().add(bitmap);

            // Removes the same bitmap instance from the attachments, along with its tile.
            closeButton.setOnClickListener(view -> {
                question.getUploadAttachments().remove(bitmap);
                attachmentsFlowLayout.removeView(imageWithButton);
            });
        }
    }

    //Region SettingsButtons

    private boolean isSettingsViewShowing() {
        // True only when the panel is visible and fully slid in at y 0, so during a slide it
        // counts as not showing.
        return (settingsContainer.getVisibility() == View.VISIBLE && settingsContainer.getY() == 0);
    }

    /**
     * Does nothing if the panel is already fully shown. Otherwise it places the panel one screen
     * height down and slides it to the top over 300 ms.
     */
    public void showSettingsView(View view) {
        if(this.isSettingsViewShowing()) return;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayHeight = size.y;

        this.settingsContainer.setY(displayHeight);
        this.settingsContainer.setVisibility(View.VISIBLE);
        this.settingsContainer.animate()
                .y(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

    /**
     * Slides the panel off the bottom, leaving it VISIBLE. Once the slide ends, the list is
     * rebuilt from messageSettings, which discards unsaved edits.
     */
    public void hideSettingsView(View view) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayHeight = size.y;

        this.settingsContainer.animate()
                .y(displayHeight)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        // Runs only after the slide finishes, so the rebuild happens while the
                        // panel is off screen.
                        setupSettingsListView();
                    }
                });
    }

    /**
     * Shows a fixed help text for the settings panel; nothing in the draft changes.
     */
    public void settingsHelpButtonPressed(View view) {
        DialogUtils.showDialog(CreateMessageActivity.this,
                this.languageStringSQLManager.getLanguageString("v3_helpDj", "lbl_title").getSelectedString(),
                this.languageStringSQLManager.getLanguageString("v3_helpDj", "lbl_msg").getSelectedString(),
                this.languageStringSQLManager.getLanguageString("v3_help", "btn_close").getSelectedString(), false);
    }



    /**
     * Copies each adapter child into messageSettings by its fixed position. Unlike
     * hideSettingsView, this does not rebuild the list afterwards.
     */
    public void settingsSaveButtonPressed(View view) {
        this.messageSettings.setMessageDeliveryTypeKey(this.messageSettingsExpandableListAdapter.getChild(0, 0).getOptionValue());
        this.messageSettings.setAllowComment(this.messageSettingsExpandableListAdapter.getChild(0, 1).getOptionValue());
        this.messageSettings.setDays(this.messageSettingsExpandableListAdapter.getChild(1, 0).getOptionValue());
        this.messageSettings.setTime(this.messageSettingsExpandableListAdapter.getChild(1,0).getOptionValueString());
        this.messageSettings.setReminderAfterSent(this.messageSettingsExpandableListAdapter.getChild(1,1).getOptionValue());
        this.messageSettings.setReminderBeforeExpire(this.messageSettingsExpandableListAdapter.getChild(1,2).getOptionValue());
        // Any nonzero value is stored as 1, so 3 becomes 1 and 0 stays 0.
        if(this.messageSettingsExpandableListAdapter.getChild(2, 0).getOptionValue() == 0) {
            this.messageSettings.setFirstHidden(0);
        }
        else {
            this.messageSettings.setFirstHidden(1);
        }
        this.messageSettings.setFirstCount(this.messageSettingsExpandableListAdapter.getChild(2, 1).getOptionValue());
        this.messageSettings.setPermissionDetail(this.messageSettingsExpandableListAdapter.getChild(3, 0).getOptionValue());
        this.messageSettings.setPushResponse(this.messageSettingsExpandableListAdapter.getChild(3, 1).getOptionValue());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayHeight = size.y;

        // Slides the panel off screen over 300 ms, without rebuilding the list when it ends.
        this.settingsContainer.animate()
                .y(displayHeight)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
        // Recomputes the chips and the SMS count, because the saved delivery type changes how the
        // count is worked out.
        setupRecipientData();
    }

    /**
     * Builds a new settings object from the adapter and sends it to the server as the default for
     * later messages. A connection error only shows a dialog; any other reply also applies the
     * values to this draft.
     */
    public void saveSettingsAsStandard(View view) {
        MessageSettings newMessageSettings = new MessageSettings();
        newMessageSettings.setMessageDeliveryTypeKey(this.messageSettingsExpandableListAdapter.getChild(0,0).getOptionValue());
        newMessageSettings.setAllowComment(this.messageSettingsExpandableListAdapter.getChild(0,1).getOptionValue());
        newMessageSettings.setDays(this.messageSettingsExpandableListAdapter.getChild(1,0).getOptionValue());
        newMessageSettings.setTime(this.messageSettingsExpandableListAdapter.getChild(1,0).getOptionValueString());
        newMessageSettings.setReminderAfterSent(this.messageSettingsExpandableListAdapter.getChild(1, 1).getOptionValue());
        newMessageSettings.setReminderBeforeExpire(this.messageSettingsExpandableListAdapter.getChild(1, 2).getOptionValue());
        if(this.messageSettingsExpandableListAdapter.getChild(2, 0).getOptionValue() == 0) {
            newMessageSettings.setFirstHidden(0);
        }
        else {
            newMessageSettings.setFirstHidden(1);
        }

        newMessageSettings.setFirstCount(this.messageSettingsExpandableListAdapter.getChild(2, 1).getOptionValue());
        newMessageSettings.setPermissionDetail(this.messageSettingsExpandableListAdapter.getChild(3,0).getOptionValue());
        newMessageSettings.setPushResponse(this.messageSettingsExpandableListAdapter.getChild(3, 1).getOptionValue());

        // The request body has the shape {"Q": {"token": ..., "msg_setting": {...}}}.
        JsonObject messageJsonPack = new JsonObject();
        JsonObject Q = new JsonObject();
        Q.addProperty("token", InfoPingApplication.getToken_2(CreateMessageActivity.this));
        Q.add("msg_setting", newMessageSettings.asJsonObject());
        messageJsonPack.add("Q", Q);
        final String newSettingsString = newMessageSettings.asJsonObject().toString();
        Log.e("Save default JSON", newSettingsString);
        // Posts to the msgsetting_upd endpoint under RandomHelper.newApiBaseURL; the callback runs
        // once the JSON reply or error arrives.
        Ion.with(CreateMessageActivity.this)
                .load(RandomHelper.newApiBaseURL+"msgsetting_upd")
                .setJsonObjectBody(messageJsonPack)
                .asJsonObject()
                .setCallback((e, result) -> {
                    if(e != null) {
                        DialogUtils.showConnectionErrorDialog(CreateMessageActivity.this);
                    } else {
                        // Only status "1" updates the cached settings, so the next onCreate starts
                        // from these values.
                        if(result.getAsJsonObject("A").get("status").getAsString().equals("1")) {
                            sharedPreferences.edit().putString("msgSettings", newSettingsString).apply();
                        }
                        Log.e("Save settings", result.toString());
                        // The values are applied to the current draft even when the server did not
                        // store them as default.
                        settingsSaveButtonPressed(null);
                    }
                });
    }

    /**
     * Back closes the settings panel when it is fully shown. Otherwise it leaves the screen the
     * default way.
     */
    @Override
    public void onBackPressed() {
        if (isSettingsViewShowing()) {
            hideSettingsView(null);
        } else {
            super.onBackPressed();
        }
    }

}
