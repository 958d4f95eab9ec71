/*
 * Shows a list of people: a group's members, the users behind one message statistic, or the single
 * user behind a comment, fetched from the server page by page. initGeneral reads the intent extras
 * and sends the first request, and initViews sets the title and the optional remind button. Each
 * result, whether from the Request callback or from the StatisticsBrain listener methods, is
 * appended to the shared statUsers list before setupListView runs. On page 1 that method builds
 * the adapter and a scroll listener, and the listener raises currentPage and asks for the next
 * page at the bottom. Item buttons place a phone call or open a profile, and the remind button
 * asks the server to remind about the message.
 */
package se.belveza.Infoping.Views.StatisticsView;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingActivity;
import se.belveza.Infoping.Views.OtherProfileView.ProfileActivity;

/**
 * Lists the users of a statistic or a group.
 * Contains the "remind" functionality
 */

public class UsersListActivity extends InfopingActivity implements StatisticsBrain.OnDidReceiveStatUsersListener, CommonUsersListAdapter.OnUserListItemPressedListener {

    private TextView titleTextView;
    private ListView userListView;

    private CommonUsersListAdapter commonUsersListAdapter;

    /**
     * When non-null, the list shows this group's members and the statistic extras are not used for
     * fetching.
     */
    private Group group;
    /**
     * Identifies the message whose statistics are listed and which the remind button updates; it
     * is 0 when the extra is absent.
     */
    private int messageKey;
    /**
     * Selects the statistic; the value "comment" switches to a single-user lookup by phone number
     * with no paging.
     */
    private String statType;
    private Boolean isValue;
    /**
     * One-based page of the latest request; while it is 1, setupListView builds the adapter, and
     * after that it only refreshes it.
     */
    private int currentPage;
    /**
     * Collects the users from every page; callbacks only append to it, and the adapter is given
     * this same list.
     */
    private ArrayList<GroupMember> statUsers;
    private StatisticsBrain statisticsBrain;

    private LanguageStringSQLManager languageStringSQLManager;

    private Button toolbarRightBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic_user_list);
        languageStringSQLManager = new LanguageStringSQLManager(this);
        // initGeneral already sends the request, but setupListView uses userListView, which only
        // initViews assigns, so results must arrive after onCreate has finished.
        initGeneral();
        initViews();
    }

    /**
     * Get intent parameters, assign values to variables and do initial request.
     */
    private void initGeneral() {
        // Get parameters from intent
        group = (Group) getIntent().getSerializableExtra("group");
        messageKey = getIntent().getIntExtra("messageKey", 0);
        statType = getIntent().getStringExtra("statType");
        isValue = getIntent().getBooleanExtra("isValue",false);
        // Paging starts at page 1, and the scroll listener in setupListView advances it.
        currentPage = 1;
        statUsers = new ArrayList<>();

        statisticsBrain = new StatisticsBrain(this);
        requestUsers();
    }

    /**
     * Initiate all views.
     */
    private void initViews() {

        // Setup views
        titleTextView = (TextView) findViewById(R.id.statistics_user_list_activity_title);
        userListView = (ListView) findViewById(R.id.statistics_user_list_activity_listview);
        toolbarRightBtn = (Button) findViewById(R.id.toolbar_btn_right);

        // Assign view variables
        titleTextView.setText(getIntent().getStringExtra("title"));

        // The remind button stays hidden unless the caller asks for it.
        boolean showRemindButton = getIntent().getBooleanExtra("showRemindButton", false);
        if (showRemindButton) {
            toolbarRightBtn.setVisibility(View.VISIBLE);
            toolbarRightBtn.setText(new LanguageStringSQLManager(this).getLanguageString("v3_stats", "btn_remind").getSelectedString());
        } else {
            toolbarRightBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void didReceiveUsers(Exception error, JsonObject result) {

        // On a failed request a connection dialog is shown and the list is left unchanged.
        if (error != null) {
            DialogUtils.showConnectionErrorDialog(this);
            return;
        }
        
        
        Log.e("User-stat Result", result.toString());
        // A status of 1 inside "A" means success. Otherwise the "error" message inside "A" is
        // shown if one is present.
        if (result.getAsJsonObject("A").get("status").getAsInt() == 1) {
            JsonArray jsonArray = new JsonArray();
            // "users" may be null, or it may hold "user" as an array or as one object; a lone
            // object is wrapped into a one-element array, so the loop below handles both shapes.
            if (!result.getAsJsonObject("A").get("users").isJsonNull()){
                if (result.getAsJsonObject("A").get("users").getAsJsonObject().get("user").isJsonArray()){
                    jsonArray = result.getAsJsonObject("A").get("users").getAsJsonObject().getAsJsonArray("user");
                }
                else if (result.getAsJsonObject("A").get("users").getAsJsonObject().get("user").isJsonObject()){
                    jsonArray.add(result.getAsJsonObject("A").get("users").getAsJsonObject().getAsJsonObject("user"));
                }
                
            }
            
            // Every element becomes a GroupMember appended to statUsers; an empty page adds
            // nothing but still refreshes the list.
            for (int a = 0; a < jsonArray.size(); a++) {

                statUsers.add(GroupMember.parse(jsonArray.get(a).getAsJsonObject()));
                
            }
            setupListView();
        } else if (result.getAsJsonObject("A").has("error")){
            Toast.makeText(this, result.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void didReceiveCommentUser(Exception error, JsonObject result) {
        Log.e("User-stat Result", String.valueOf(result));
        if (error != null) {
            DialogUtils.showConnectionErrorDialog(this);
            return;
        }

        // A comment lookup returns at most one "user"; if it is null, nothing is added but the
        // list is still set up.
        if (result.getAsJsonObject("A").get("status").getAsInt() == 1) {

            if (!result.getAsJsonObject("A").get("user").isJsonNull()){
                statUsers.add(GroupMember.parse(result.getAsJsonObject("A").getAsJsonObject("user")));
            }
            setupListView();
        }
        else if (result.getAsJsonObject("A").has("error")){
            Toast.makeText(this, result.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();
        }

    }

    private void setupListView() {

        // Setup listview
        if (currentPage == 1) {
            commonUsersListAdapter = new CommonUsersListAdapter(statUsers, this, this);
            userListView.setAdapter(commonUsersListAdapter);
            // Comment lists hold a single user, so no scroll listener is added and no further
            // pages are requested.
            if (!"comment".equals(statType)){
                userListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    // Stores the bottom position that last started a load, so repeated onScroll
                    // calls at the same bottom request a page only once. Example: with 20 items
                    // and items 10 to 19 visible, lastInScreen is 20, which equals the total and
                    // differs from preLast 0, so page 2 is requested. The next load happens only
                    // after the total grows. If every item fits on screen, the first onScroll
                    // already matches the total and the next page is requested at once.
                    int preLast;
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        int lastInScreen = firstVisibleItem + visibleItemCount;
                        if((lastInScreen == totalItemCount) && (preLast!=lastInScreen)){
                            preLast = lastInScreen;
                            currentPage++;
                            requestUsers();
                        }
                    }
                });
            }

        }

        else {
            // Later pages pass the same accumulated list again and notify the adapter, so the
            // scroll position is kept.
            commonUsersListAdapter.setStatUsers(statUsers);
            commonUsersListAdapter.notifyDataSetChanged();
        }
    }

    private void requestUsers() {
        // A group takes priority over any statistic extras; a null list from the callback leaves
        // the display as it is.
        if (group != null) {
            Request.getGroupMembers(this, group, Request.RequestPermission.MEMBER, currentPage, (error, statusCode, list, resultCount, answer) -> {
                if (list != null) {
                    statUsers.addAll(list);
                    setupListView();
                }
            });
        } else if (statType.equals("comment")) {
            // The comment user is looked up by the phone number passed in the intent, and the
            // reply arrives in didReceiveCommentUser.
            statisticsBrain.getCommentUser(getIntent().getStringExtra("phoneNumber"), this);
        } else {
            // The reply arrives in didReceiveUsers with the page given by currentPage.
            statisticsBrain.getUsersForStatistic(messageKey, statType, isValue, currentPage, this);
        }
    }

    @Override
    public void phoneButtonPressed(GroupMember user) {
        String phone = user.getPhoneNumber();

        String tel = "tel:" + phone;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(tel));
        // When the call permission is missing, only the permission is requested and no call is
        // started.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(UsersListActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 314);
            return;
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void dotsButtonPressed(GroupMember user) {

        LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(this);

        AlertDialog.Builder builder;
        // On API 21 and above, the dialog uses the Material light alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        // The order of the items matters: index 0 places a call and index 1 opens the profile.
        // Index 2, cancel, has no case, so choosing it only closes the dialog.
        CharSequence[] items = {languageStringSQLManager.getLanguageString("v3_actions", "btn_call").getSelectedString(), languageStringSQLManager.getLanguageString("v3_actions", "btn_usrdtls").getSelectedString(), languageStringSQLManager.getLanguageString("v1_new_msg", "btn_cancel").getSelectedString()};
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    String phone = user.getPhoneNumber();

                    String tel = "tel:" + phone;
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(tel));
                    if (ActivityCompat.checkSelfPermission(UsersListActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(UsersListActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 314);
                        // This return leaves the click lambda without calling, as in
                        // phoneButtonPressed.
                        return;
                    } else {
                        startActivity(intent);
                    }

                    break;

                case 1:
                    Intent userDetailIntent = new Intent(UsersListActivity.this, ProfileActivity.class);
                    // The chosen member is passed as the "user" extra for ProfileActivity to read.
                    userDetailIntent.putExtra("user", user);
                    startActivity(userDetailIntent);
                    break;
            }
        });
        builder.show();

    }

    public void backButtonPressed(View view) {
        finish();
    }

    /**
     * After the user confirms, the message's "remind" field is set to "1" for messageKey. A
     * success dialog appears only when the status code is 1, and any other status shows nothing.
     */
    public void remindButtonPressed(View view) {
        DialogUtils.showYesNoDialog(this, languageStringSQLManager.getLanguageString("sp4_statistic_users", "remind_description").getSelectedString(), () -> Request.updateMessage(UsersListActivity.this, messageKey, "remind", "1", (error, statusCode, updatedMessage, resultCount, response) -> {

            if (statusCode == 1) {
                DialogUtils.showDialog(this, null, languageStringSQLManager.getLanguageString("sp4_statistic_users", "remind_successful_message").getSelectedString(), languageStringSQLManager.getLanguageString("v3_popup", "btn_ok").getSelectedString(), false);
            }
        }), null);
    }

}
