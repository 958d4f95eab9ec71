/*
 * Fetches statistics for one message from the backend, turns the JSON answer into row models
 * grouped under up to five headers, and shows them in an expandable list where only one group is
 * open at a time. onCreate reads the message key from the intent and loads the localized labels,
 * then posts the request. The asynchronous callback passes the response to handleJsonResult, which
 * fills the item lists and collects the math, SMS, comment and first-responder values before
 * setupListView builds a fresh adapter. The reload button repeats the same fetch and rebuild, and
 * expandedGroupBeforeUpdate carries the open group across rebuilds. Tapping a row maps its value
 * tag to a stat type and opens a list of users for it.
 */
package se.belveza.Infoping.Views.StatisticsView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.belveza.Infoping.Entities.Comment;
import se.belveza.Infoping.Entities.StatisticListItemModel;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingActivity;

/**
 * Activity for showing statistics for a message to the app user
 */
public class StatisticsActivity extends InfopingActivity {

    // Activity variables
    Context context;

    // Android view components
    TextView titleView;
    Button reloadButton;

    ExpandableListView listView;
    /**
     * Stays null until the first successful response and is replaced with a new instance on every
     * later one, which is why onResume checks it for null.
     */
    StatisticsExpandableListAdapter statisticsExpandableListAdapter;
    // Components for expandable list view
    ArrayList<String> listHeaders;
    /**
     * Keyed by header text rather than by group index, so if two header strings were equal the
     * later put would overwrite the earlier child list.
     */
    HashMap<String, List<StatisticListItemModel>> listChildren;
    /**
     * Each of these row lists is recreated on every successful response, so a reload replaces the
     * rows instead of appending to them.
     */
    ArrayList<StatisticListItemModel> answerItems;
    ArrayList<StatisticListItemModel> installedItems;
    ArrayList<StatisticListItemModel> deliveredItems;
    ArrayList<StatisticListItemModel> smsItems;
    ArrayList<StatisticListItemModel> commentItems;


    // Variables needed for Activity
    String statType;
    String hasAnsweredString;
    String notAnsweredString;
    String yesString;
    String noString;
    String deliveredString;
    String notDeliveredString;

    /**
     * Defaults to 0 when the launching intent has no "messageKey" extra, and that value is still
     * sent to the backend and passed on to the users list.
     */
    int messageKey;

    /**
     * A value of -1 means no list has been built yet, and the first setupListView then expands
     * group 0; after that it holds the last expanded group so a reload can reopen it.
     */
    int expandedGroupBeforeUpdate = -1;

    /**
     * These header strings are shown as group titles and also serve as the keys into listChildren.
     */
    String listViewHeaderOneString;
    String listViewHeaderTwoString;
    String listViewHeaderThreeString;
    String listViewHeaderFourString;
    String listViewHeaderFiveString;


    SharedPreferences sharedPreferences;
    LanguageStringSQLManager languageStringSQLManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initGeneral creates the language manager and reads messageKey, both
        // of which initViews and the fetch need.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        initGeneral();
        initViews();
        fetchStatisticsForMessage(messageKey);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming before the first response has arrived finds no adapter, so there is nothing to
        // refresh.
        if (statisticsExpandableListAdapter != null) {
            statisticsExpandableListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creating Activity objects
     */
    private void initGeneral() {
        context = this;
        // Opened but not read anywhere else in this class.
        sharedPreferences = getSharedPreferences("prefs", MODE_PRIVATE);
        messageKey = getIntent().getIntExtra("messageKey", 0);
        languageStringSQLManager = new LanguageStringSQLManager(context);
    }

    /**
     * Finding Activity views
     */
    private void initViews() {
        listView = findViewById(R.id.statistics_activity_listview);
        titleView = findViewById(R.id.statistics_activity_title);
        reloadButton = findViewById(R.id.statistics_activity_update_button);


        // Runs after the views are found because it writes into titleView and reloadButton.
        setCorrectLanguageForViews();
    }

    /**
     * Set up all text for Java created views
     */
    private void setCorrectLanguageForViews() {
        titleView.setText(languageStringSQLManager.getLanguageString("v3_stats", "lbl_header").getSelectedString());
        reloadButton.setText(languageStringSQLManager.getLanguageString("v3_stats", "btn_reload").getSelectedString());
        // The first header comes from the intent's "responseTypeName" rather than the language
        // table, and is upper-cased with the default locale.
        listViewHeaderOneString = getIntent().getStringExtra("responseTypeName").toUpperCase();
        listViewHeaderTwoString = languageStringSQLManager.getLanguageString("v3_stats", "lbl_installed").getSelectedString();
        listViewHeaderThreeString = languageStringSQLManager.getLanguageString("v3_stats", "lbl_delivered").getSelectedString();
        listViewHeaderFourString = languageStringSQLManager.getLanguageString("v3_stats", "lbl_hlsms").getSelectedString();
        listViewHeaderFiveString = languageStringSQLManager.getLanguageString("v3_stats", "lbl_answers").getSelectedString();
        // Labels come from the language table by section and key, and the selected string is read
        // from each result.
        notAnsweredString = languageStringSQLManager.getLanguageString("_stats", "yes_no_not").getSelectedString();
        hasAnsweredString = languageStringSQLManager.getLanguageString("v3_stats", "has_answered2").getSelectedString();
        yesString = languageStringSQLManager.getLanguageString("_stats", "yes_no_yes").getSelectedString();
        noString = languageStringSQLManager.getLanguageString("_stats", "yes_no_no").getSelectedString();
        deliveredString = languageStringSQLManager.getLanguageString("v3_stats", "lbl_smsdlv").getSelectedString();
        notDeliveredString = languageStringSQLManager.getLanguageString("v3_stats", "lbl_smsnotdlv").getSelectedString();

    }

    /**
     * Fetches statistics from the InfoPing backend for a specific message
     *
     * @param messageKey Message key of the message to get statistics for
     */
    private void fetchStatisticsForMessage(int messageKey) {
        // Builds a body of the form {"Q": {"token": ..., "message_key": "42"}}, with the key sent
        // as a string, so message 42 becomes "42".
        final JsonObject jsonRequest = new JsonObject();
        JsonObject jsonQAttribute = new JsonObject();
        jsonQAttribute.addProperty("token", InfoPingApplication.getToken_2(context));
        jsonQAttribute.addProperty("message_key", Integer.toString(messageKey));

        jsonRequest.add("Q", jsonQAttribute);

        Log.e("Json for stat", "message_key=" + messageKey);

        // The request is asynchronous, and its callback is the only place the list gets built, so
        // each reload press builds a new adapter when the answer arrives.
        Ion.with(this).load(RandomHelper.newApiBaseURL + "msg_stat")
                .setJsonObjectBody(jsonRequest).asJsonObject().setCallback((e, result) -> {
            // On a failed request only the connection dialog is shown, and whatever list is
            // already on screen stays as it was.
            if (e != null) {
                DialogUtils.showConnectionErrorDialog(context);
            } else {
                Log.e("Stat response", result.toString());
                handleJsonResult(result);
            }
        });
    }

    /**
     * Handles the json result when fetching statistics was successful
     *
     * @param result Json with all statistics
     */
    private void handleJsonResult(JsonObject result) {
        // Only status 1 is treated as a valid answer, and any other status closes the activity at
        // the end of this method.
        int status = result.getAsJsonObject("A").get("status").getAsInt();

        if (status == 1) {
            answerItems = new ArrayList<>();
            installedItems = new ArrayList<>();
            deliveredItems = new ArrayList<>();
            commentItems = new ArrayList<>();
            smsItems = new ArrayList<>();

            JsonObject statistics = result.getAsJsonObject("A").getAsJsonObject("statistik");
            statType = result.getAsJsonObject("A").get("type").getAsString();

            JsonObject allAnswers;

            // A JSON null for "all_answers" is replaced by an empty object, and a missing "item"
            // gets an empty array, so the array branch below runs with zero items. For example, a
            // null "all_answers" on a "happy" question yields only the not-answered row.
            if (statistics.get("all_answers").isJsonNull()) {
                allAnswers = new JsonObject();
            } else {
                allAnswers = statistics.getAsJsonObject("all_answers");
            }

            if (!allAnswers.has("item")) {
                allAnswers.add("item", new JsonArray());
            }


            JsonObject answeredOrNot = statistics.getAsJsonObject("answered_or_not");
            JsonObject appOrNot = statistics.getAsJsonObject("app_or_not");
            JsonObject deliveredOrNot = statistics.getAsJsonObject("delivered_or_not");

            // The "c" and "w" fields of bottom.stat are used as the two keys of a language lookup,
            // and the resulting text labels every not-answered row.
            JsonObject bottomStat = statistics.getAsJsonObject("bottom").getAsJsonObject("stat");
            String bottomMessage = languageStringSQLManager.getLanguageString(bottomStat.get("c").getAsString(), bottomStat.get("w").getAsString()).getSelectedString();

            ArrayList<String> firstUserNames = new ArrayList<>();
            // This flag becomes true whenever the "first" key exists, even when it is null or has
            // no users, so the adapter can receive true together with an empty name list.
            Boolean first = false;

            // Handles "First X to answer" if it exists
            if (statistics.has("first")) {
                first = true;
                if (!statistics.get("first").isJsonNull() && statistics.getAsJsonObject("first").has("user") && !statistics.getAsJsonObject("first").get("user").isJsonNull()) {
                    // "user" can be either an array of users or a single user object, and both
                    // shapes end up as a list of names.
                    if (statistics.getAsJsonObject("first").get("user").isJsonArray()) {
                        for (int i = 0; i < statistics.getAsJsonObject("first").getAsJsonArray("user").size(); i++) {
                            String userNameString = statistics.getAsJsonObject("first").getAsJsonArray("user").get(i).getAsJsonObject().get("name").getAsString();
                            firstUserNames.add(userNameString);
                        }
                    } else {
                        String userNameString = statistics.getAsJsonObject("first").getAsJsonObject("user").get("name").getAsString();
                        firstUserNames.add(userNameString);
                    }
                }
            }

            // Checks if the question type is date, happy or has multiple alternatives
            if (allAnswers.get("item").isJsonArray()) {
                switch (statType) {
                    case "date":
                        // Each date entry reads the "cnt" of the first three entries in its
                        // "rates" array as three separate counts, so "rates" must hold at least
                        // three entries or Gson's get throws.
                        for (int i = 0; i < allAnswers.getAsJsonArray("item").size(); i++) {
                            JsonObject dateObject = allAnswers.getAsJsonArray("item").get(i).getAsJsonObject();

                            answerItems.add(new StatisticListItemModel(
                                    dateObject.get("text").getAsString(),
                                    dateObject.getAsJsonArray("rates").get(0).getAsJsonObject().get("cnt").getAsInt(),
                                    dateObject.getAsJsonArray("rates").get(1).getAsJsonObject().get("cnt").getAsInt(),
                                    dateObject.getAsJsonArray("rates").get(2).getAsJsonObject().get("cnt").getAsInt(),
                                    dateObject.get("color").getAsString(),
                                    dateObject.get("value").getAsString()));
                        }
                        break;
                    case "happy": {
                        for (int i = 0; i < allAnswers.getAsJsonArray("item").size(); i++) {

                            JsonObject statisticsObject = allAnswers.getAsJsonArray("item").get(i).getAsJsonObject();

                            String happyText = "";

                            // Happy labels are chosen by position: indexes 0 to 3 map to four mood
                            // labels, any further item gets an empty label, and every happy row
                            // uses the same fixed colour.
                            if (i == 0) {
                                happyText = languageStringSQLManager.getLanguageString("v3_stats", "lbl_nothappy").getSelectedString();
                            } else if (i == 1) {
                                happyText = languageStringSQLManager.getLanguageString("v3_stats", "lbl_soso").getSelectedString();
                            } else if (i == 2) {
                                happyText = languageStringSQLManager.getLanguageString("v3_stats", "lbl_happy").getSelectedString();
                            } else if (i == 3) {
                                happyText = languageStringSQLManager.getLanguageString("v3_stats", "lbl_veryhappy").getSelectedString();
                            }


                            answerItems.add(
                                    new StatisticListItemModel(
                                            happyText,
                                            statisticsObject.get("count").getAsInt(),
                                            statisticsObject.get("pr").getAsInt(),
                                            statisticsObject.get("value").getAsString(),
                                            "#5BC890"));
                        }

                        // Set up the "not answered" button to show under all other alternatives
                        int countNotAnswered = answeredOrNot.get("count_not_answered").getAsInt();
                        int prNotAnswered = answeredOrNot.get("pr_not_answered").getAsInt();
                        String colorNotAnswered = answeredOrNot.get("color_not_answered").getAsString();
                        answerItems.add(new StatisticListItemModel(bottomMessage, countNotAnswered, prNotAnswered, "notAnswered", colorNotAnswered));

                        break;
                    }
                    default: {

                        // Handle the question types with multiple alternatives

                        for (int i = 0; i < allAnswers.getAsJsonArray("item").size(); i++) {
                            JsonObject statisticsObject = allAnswers.getAsJsonArray("item").get(i).getAsJsonObject();

                            // Colour is optional here and falls back to an empty string when
                            // absent.
                            String color = "";
                            if (statisticsObject.has("color")) {
                                color = statisticsObject.get("color").getAsString();
                            }

                            answerItems.add(new StatisticListItemModel(
                                    statisticsObject.get("text").getAsString(),
                                    statisticsObject.get("count").getAsInt(),
                                    statisticsObject.get("pr").getAsInt(),
                                    statisticsObject.get("value").getAsString(),
                                    color));
                        }

                        // Set up the "not answered" button to show under all other alternatives
                        int countNotAnswered = answeredOrNot.get("count_not_answered").getAsInt();
                        int prNotAnswered = answeredOrNot.get("pr_not_answered").getAsInt();
                        String colorNotAnswered = answeredOrNot.get("color_not_answered").getAsString();
                        answerItems.add(new StatisticListItemModel(bottomMessage, countNotAnswered, prNotAnswered, "notAnswered", colorNotAnswered));
                        break;
                    }
                }

            } else {
                // Question was a type without multiple alternatives
                switch (statType) {
                    case "date":
                        // A single date item is read the same way as one entry of the date array
                        // above, including the three-entry "rates" requirement.
                        JsonObject mainBoyDate = allAnswers.getAsJsonObject("item");

                        answerItems.add(new StatisticListItemModel(
                                mainBoyDate.get("text").getAsString(),
                                mainBoyDate.getAsJsonArray("rates").get(0).getAsJsonObject().get("cnt").getAsInt(),
                                mainBoyDate.getAsJsonArray("rates").get(1).getAsJsonObject().get("cnt").getAsInt(),
                                mainBoyDate.getAsJsonArray("rates").get(2).getAsJsonObject().get("cnt").getAsInt(),
                                mainBoyDate.get("color").getAsString(),
                                mainBoyDate.get("value").getAsString()));


                        break;
                    case "number":
                        // Handle question type NUMBER

                        JsonObject mainBoyNumber = allAnswers.getAsJsonObject("item");
                        // For number questions the counts come from "answered_or_not" rather than
                        // from the item itself, giving exactly two answer rows: answered and not
                        // answered.
                        int countAnswer = answeredOrNot.get("count_answered").getAsInt();
                        int prAnswer = answeredOrNot.get("pr_answered").getAsInt();

                        answerItems.add(new StatisticListItemModel(mainBoyNumber.get("text").getAsString(), countAnswer, prAnswer, mainBoyNumber.get("value").getAsString(), "FFFFFF"));
                        int countNotAnswered2 = answeredOrNot.get("count_not_answered").getAsInt();
                        int prNotAnswered2 = answeredOrNot.get("pr_not_answered").getAsInt();
                        answerItems.add(new StatisticListItemModel(bottomMessage, countNotAnswered2, prNotAnswered2, "notAnswered", "FFFFFF"));
                        break;
                    default:
                        // Handle question type STRING and the other single answer types

                        JsonObject mainBoy = allAnswers.getAsJsonObject("item");

                        int countAnswered = answeredOrNot.get("count_answered").getAsInt();
                        int prAnswered = answeredOrNot.get("pr_answered").getAsInt();

                        answerItems.add(new StatisticListItemModel(mainBoy.get("text").getAsString(), countAnswered, prAnswered, mainBoy.get("value").getAsString(), mainBoy.get("color").getAsString()));

                        // Both the "string" branch and the branch for other single-answer types
                        // add an identical not-answered row built from the same fields.
                        if (statType.equals("string")) {
                            int countNotAnswer = answeredOrNot.get("count_not_answered").getAsInt();
                            int prNotAnswered = answeredOrNot.get("pr_not_answered").getAsInt();
                            String colorNA = answeredOrNot.get("color_not_answered").getAsString();

                            answerItems.add(new StatisticListItemModel(
                                    bottomMessage,
                                    countNotAnswer,
                                    prNotAnswered,
                                    "notAnswered", colorNA));
                        } else {
                            // Handle the other single answer types

                            int countNotAnswer = answeredOrNot.get("count_not_answered").getAsInt();
                            int prNotAnswered = answeredOrNot.get("pr_not_answered").getAsInt();
                            String colorNA = answeredOrNot.get("color_not_answered").getAsString();

                            answerItems.add(new StatisticListItemModel(
                                    bottomMessage,
                                    countNotAnswer,
                                    prNotAnswered,
                                    "notAnswered", colorNA));
                        }
                        break;
                }

            }

            // Set up the "installed" rows
            int countAppInstalled = appOrNot.get("count_app").getAsInt();
            int prAppInstalled = appOrNot.get("pr_app").getAsInt();
            int countAppNotInstalled = appOrNot.get("count_no_app").getAsInt();
            int prAppNotInstalled = appOrNot.get("pr_no_app").getAsInt();
            String colorAppInstalled = appOrNot.get("color_app").getAsString();
            String colorAppNotInstalled = appOrNot.get("color_no_app").getAsString();

            installedItems.add(new StatisticListItemModel(yesString, countAppInstalled, prAppInstalled, "appInstalled", colorAppInstalled));
            installedItems.add(new StatisticListItemModel(noString, countAppNotInstalled, prAppNotInstalled, "appNotInstalled", colorAppNotInstalled));

            // Set up the "delivered" rows
            int countDelivered = deliveredOrNot.get("count_delivered").getAsInt();
            int prDelivered = deliveredOrNot.get("pr_delivered").getAsInt();
            int countNotDelivered = deliveredOrNot.get("count_not_delivered").getAsInt();
            int prNotDelivered = deliveredOrNot.get("pr_not_delivered").getAsInt();
            String colordelivered = deliveredOrNot.get("color_delivered").getAsString();
            String colornotDelivered = deliveredOrNot.get("color_not_delivered").getAsString();

            deliveredItems.add(new StatisticListItemModel(yesString, countDelivered, prDelivered, "delivered", colordelivered));
            deliveredItems.add(new StatisticListItemModel(noString, countNotDelivered, prNotDelivered, "notDelivered", colornotDelivered));

            // Set up the average, median and sum number
            float averageNumber = 0;
            float median = 0;
            float sum = 0;

            if (statistics.has("math")) {
                JsonObject mathObject = statistics.get("math").getAsJsonObject();
                if (!mathObject.get("average").isJsonNull()) {
                    averageNumber = mathObject.get("average").getAsFloat();
                }
                if (!mathObject.get("median").isJsonNull()) {
                    median = mathObject.get("median").getAsFloat();
                }
                if (!mathObject.get("sum").isJsonNull()) {
                    sum = mathObject.get("sum").getAsFloat();
                }
            }

            Boolean sms = false;

            // Set up the "SMS" rows if there were any SMS receivers

            if (statistics.has("sms")) {
                // SMS rows are added only when "sms" is present, not null, and has a positive
                // receiver count; otherwise smsItems stays empty, although the SMS header is still
                // added in setupListView.
                if (!statistics.get("sms").isJsonNull() && statistics.get("sms").getAsJsonObject().get("count_tot_sms_receivers").getAsInt() > 0) {
                    sms = true;

                    smsItems.add(new StatisticListItemModel(
                            deliveredString,
                            statistics.get("sms").getAsJsonObject().get("count_success_sms").getAsInt(),
                            statistics.get("sms").getAsJsonObject().get("pr_success_sms").getAsInt(),
                            "smsDelivered",
                            statistics.get("sms").getAsJsonObject().get("color_success_sms").getAsString()
                    ));

                    smsItems.add(new StatisticListItemModel(
                            notDeliveredString,
                            statistics.get("sms").getAsJsonObject().get("count_failed_sms").getAsInt(),
                            statistics.get("sms").getAsJsonObject().get("pr_failed_sms").getAsInt(),
                            "smsNotDelivered",
                            statistics.get("sms").getAsJsonObject().get("color_failed_sms").getAsString()
                    ));

                }
            }

            Boolean comment = false;
            // Set up the "COMMENT" rows if there are any comments

            if (statistics.get("comment").getAsJsonObject().get("count").getAsInt() > 0) {
                JsonObject commentObject = result.getAsJsonObject("A").getAsJsonObject("comments");

                if (!commentObject.get("comment").isJsonNull()) {
                    if (commentObject.get("comment").isJsonArray()) {
                        for (int i = 0; i < commentObject.get("comment").getAsJsonArray().size(); i++) {
                            commentItems.add(new StatisticListItemModel(Comment.parse(commentObject.get("comment").getAsJsonArray().get(i).getAsJsonObject())));
                        }
                    } else {
                        commentItems.add(new StatisticListItemModel(Comment.parse(commentObject.get("comment").getAsJsonObject())));
                    }
                }
                // The flag is set whenever the count is positive, even if the comment list itself
                // was null and no rows were added.
                comment = true;
            }


            // Passes the Boolean flags and math values on to the adapter, while the row lists go
            // through the listChildren fields.
            setupListView(averageNumber, median, sum, sms, comment, firstUserNames, first);
        } else { // When status is different from 1, there are no statistics
            // When no statistics are returned, the activity closes itself instead of showing an
            // empty list.
            finish();
        }
    }

    /**
     * Set up all the ExpandableListView parts, headers and children
     */
    private void setupListView(float averageNumber, float median, float sum, Boolean hasSms, Boolean hasComments, ArrayList<String> userNames, Boolean first) {
        // Headers are always added in the same order: answers, installed, delivered, SMS, then
        // comments at index 4 only when there are comments. onChildClicked relies on comments
        // being group 4.
        listHeaders = new ArrayList<>();
        listChildren = new HashMap<>();


        listHeaders.add(listViewHeaderOneString);
        listHeaders.add(listViewHeaderTwoString);
        listHeaders.add(listViewHeaderThreeString);
        listHeaders.add(listViewHeaderFourString);

        if (hasComments) {
            listHeaders.add(listViewHeaderFiveString);
        }

        listChildren.put(listViewHeaderOneString, answerItems);
        listChildren.put(listViewHeaderTwoString, installedItems);
        listChildren.put(listViewHeaderThreeString, deliveredItems);
        listChildren.put(listViewHeaderFourString, smsItems);
        // The map always receives all five entries, including comments, even when the comment
        // header was not added.
        listChildren.put(listViewHeaderFiveString, commentItems);


        // These Booleans are used by the adapter to set up rows correctly
        Boolean twoAnswers = false;
        // Exactly two answer rows happen, for example, for number and single-answer types
        // (answered plus not answered), or for a multi-alternative question with one alternative
        // plus the not-answered row.
        if (answerItems.size() == 2) {
            twoAnswers = true;
        }

        Boolean savedGroup = false;
        // This is checked before setAdapter replaces the adapter, so it reads the expansion state
        // from the previous list. On the first build no adapter exists yet and the check is
        // skipped.
        if (listView.getExpandableListAdapter() != null && listView.isGroupExpanded(expandedGroupBeforeUpdate)) {
            savedGroup = true;
        }


        statisticsExpandableListAdapter = new StatisticsExpandableListAdapter(this, listHeaders, listChildren, twoAnswers, statType, averageNumber, median, sum, userNames, first);
        listView.setAdapter(statisticsExpandableListAdapter);

        // If the saved group was collapsed before the reload and the field is no longer -1, no
        // group is expanded after the rebuild.
        if (savedGroup) {
            listView.expandGroup(expandedGroupBeforeUpdate);
        } else {
            if (expandedGroupBeforeUpdate == -1) {
                expandedGroupBeforeUpdate = 0;
                listView.expandGroup(0);
            }
        }

        // Keeps at most one group open by collapsing the previously expanded group whenever
        // another one opens. For example, with group 0 open, expanding group 2 collapses 0 and
        // sets both previousGroup and expandedGroupBeforeUpdate to 2.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Seeded from the field at the moment the listener is created, so a listener made
            // after a reload starts from the group that was reopened.
            int previousGroup = expandedGroupBeforeUpdate;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup)
                    listView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
                expandedGroupBeforeUpdate = groupPosition;
            }
        });

        listView.setOnChildClickListener(this::onChildClicked);

    }

    /**
     * Handles what should happen when a specific child in the expandable list is clicked.
     * Opens a new activity for listing user objects when user clicks "answered", "installed", etc rows
     *
     * @param parent        View of the parent component
     * @param v             View clicked
     * @param groupPosition Position of the group
     * @param childPosition Position of the child
     * @param id            Id of view clicked
     * @return always false
     */
    public boolean onChildClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        StatisticListItemModel item;

        // Don't do anything when user clicks on "responders"-column
        if (groupPosition == 0 && childPosition == 0) {
            return false;
        } else {
            // Handles the date question rows
            if (statType.equals("date") && groupPosition == 0) {
                // -1 because 0 is the row header
                item = statisticsExpandableListAdapter.getChild(groupPosition, childPosition - 1);

                // A date row whose three counts are all zero has no users to list, so the tap is
                // ignored.
                if (item.getDateYesCount() == 0 && item.getDateMkayCount() == 0 && item.getDateNoCount() == 0) {
                    return false;
                }
            } else if (groupPosition == 4) {
                item = statisticsExpandableListAdapter.getChild(groupPosition, childPosition);
            } else {
                // The other groups are offset by one the same way, and rows with an amount of zero
                // or less are ignored.
                item = statisticsExpandableListAdapter.getChild(groupPosition, childPosition - 1);
                if (item.getAmount() <= 0) {
                    return false;
                }
            }
        }

        // "isValue" starts as false and is switched to true only for raw answer values in the
        // default case below.
        Intent intent = new Intent(context, UsersListActivity.class);
        intent.putExtra("title", item.getText());
        intent.putExtra("messageKey", messageKey);
        intent.putExtra("isValue", false);

        // Row value tags map to the stat type names sent on to the users list; any other value,
        // such as an answer alternative's value, is passed through as the stat type itself.
        switch (item.getValue()) {
            case "delivered":
                intent.putExtra("statType", "delivered_to_app");
                break;
            case "notDelivered":
                intent.putExtra("statType", "not_delivered_to_app");
                break;
            case "appInstalled":
                intent.putExtra("statType", "app_installed");
                break;
            case "appNotInstalled":
                intent.putExtra("statType", "app_not_installed");
                break;
            case "smsDelivered":
                intent.putExtra("statType", "success_sms");
                break;
            case "smsNotDelivered":
                intent.putExtra("statType", "failed_sms");
                break;
            case "hasAnswered":
                intent.putExtra("statType", "app_receivers_answered");
                // The remind button flag is set only when the tapped position equals the group's
                // last child position. The not-answered row is appended last in the answer group,
                // so it can qualify.
                if (childPosition == statisticsExpandableListAdapter.getChildrenCount(groupPosition) - 1) {
                    intent.putExtra("showRemindButton", true);
                }
                break;
            case "notAnswered":
                intent.putExtra("statType", "app_receivers_not_answered");
                if (childPosition == statisticsExpandableListAdapter.getChildrenCount(groupPosition) - 1) {
                    intent.putExtra("showRemindButton", true);
                }
                break;
            // A comment row uses the comments header as its title and passes the commenter's phone
            // number instead of a count-based list.
            case "comment":
                intent.putExtra("title", listViewHeaderFiveString);
                intent.putExtra("statType", "comment");
                intent.putExtra("phoneNumber", item.getComment().getPhoneNumber());
                break;
            default:
                intent.putExtra("statType", item.getValue());
                intent.putExtra("isValue", true);
                break;
        }

        startActivity(intent);

        // Returning false leaves the click unconsumed in every path.
        return false;
    }

    /**
     * Handles what should happen when back button is pressed
     *
     * @param v View
     */
    public void backButtonPressed(View v) {
        // Closes the statistics screen and returns to the previous screen.
        finish();
    }

    /**
     * Handles what should happen when update button is pressed
     *
     * @param v View
     */
    public void updateButtonPressed(View v) {
        // Repeats the original fetch for the same message key; the new response rebuilds the lists
        // and adapter, and the open group is kept through expandedGroupBeforeUpdate.
        fetchStatisticsForMessage(messageKey);
    }
}
