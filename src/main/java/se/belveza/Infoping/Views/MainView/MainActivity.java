/*
 * Runs the app's main screen: a drawer side menu, a header whose title can open a drop-down panel,
 * and one content container whose fragment is swapped among group feed, message feeds, profile and
 * web pages. On creation it reads the stored "lastSync" and "isRegistered" preferences and either
 * leaves for a splash or registration screen, or combines token verification with a sync. A
 * verified token attaches a fresh group feed and then opens the stack screen if unanswered
 * messages exist. Child screens are started for results, and onActivityResult dispatches on
 * request code to update top groups, feeds, the sent-message banner or registration. The
 * dropDownAnimating flag is shared by expand, collapse and back handling, so only one drop-down
 * animation runs at a time.
 */
package se.belveza.Infoping.Views.MainView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.NotificationEntity;
import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.GeneralFragments.MyProfileFragment;
import se.belveza.Infoping.GeneralFragments.WebViewFragment;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.NotificationHandler;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.Helpers.SyncHelper;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.OldVersion.RegistrationCompleteActivity;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.AccountManagement.CreateAccountActivity;
import se.belveza.Infoping.Views.GroupManagement.ManageGroupActivity;
import se.belveza.Infoping.Views.InfopingFragmentActivity;
import se.belveza.Infoping.Views.MessageFeedView.GroupFeedFragment;
import se.belveza.Infoping.Views.MessageFeedView.MessageFeedFragment;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;
import se.belveza.Infoping.Views.NewMessageView.CreateMessageActivity;
import se.belveza.Infoping.Views.RegistrationView.NewRegistrationActivity;
import se.belveza.Infoping.Views.RegistrationView.SyncSplashActivity;
import se.belveza.Infoping.Views.StackView.StackActivity;
import se.belveza.Infoping.Views.UpgradeAppView.UpgradeAppActivity;

/**
 * Implements NotificationHandler so notifications reach the feed fragments. It also implements
 * both sync listener interfaces, so passing this to SyncHelper.performSync reports completion to
 * syncComplete.
 */
public class MainActivity extends InfopingFragmentActivity implements NotificationHandler, SyncHelper.OnSyncCompleteListener, SyncHelper.OnSyncFailedListener {

    /**
     * Milliseconds used by the drop-down slide, overlay colour fade and caret rotation, and by the
     * delayed reset of dropDownAnimating, so all four finish together.
     */
    private static final int DROPDOWN_ANIMATION_DURATION = 350;
    private DrawerLayout mDrawerLayout;
    private LinearLayout sideMenu;
    private FrameLayout contentContainer;
    public Button menuButton;
    public ImageView backButton;
    public Button saveMyAccountButton;
    public ImageView newMessageButton;
    public ImageView addGroupButton;

    private TextView currentViewHeaderText;
    private View currentViewHeaderTextCaret;

    private TextView sideMenuMessagesText;
    private TextView sideMenuSavedMessagesText;
    private TextView sideMenuOutgoingInfopingText;
    private TextView sideMenuSettingsText;
    private TextView sideMenuHelpText;
    private TextView sideMenuAboutText;
    private TextView sideMenuVersionText;
    /**
     * Set by whichever fragment wants header taps; menuTitleButtonPressed forwards taps to it, and
     * while it is null taps on the title do nothing.
     */
    private TitleClickListener titleClickListener;

    private SharedPreferences sharedPreferences;
    private ProgressDialog currentProgressDialog;
    /**
     * True while a Request.verifyToken call is in flight. It is cleared before an error retry and
     * on success, so overlapping calls are queued rather than sent twice.
     */
    private boolean verifyingToken;
    /**
     * Holds only the latest runAfter from a call that the guard dropped; a second dropped call
     * overwrites the first before it can run.
     */
    private Runnable pendingRunAfter;
    /**
     * These two fields are replaced by the attach methods each time a new fragment is built, so
     * they point at the newest instance; callers check isVisible before treating it as the one on
     * screen.
     */
    private GroupFeedFragment groupFeedFragment;
    private MessageFeedFragment messageFeedFragment;
    private LanguageStringSQLManager languageStringSQLManager;
    private RelativeLayout messageSentAlertContainer;
    private TextView messageSentAlertText;
    private ViewGroup dropDownOuterContainer;
    private ViewGroup dropDownContainer;
    /**
     * Set when an expand or collapse starts and cleared after DROPDOWN_ANIMATION_DURATION; while
     * true, further expand or collapse calls return at once.
     */
    private boolean dropDownAnimating = false;
    private RelativeLayout sideMenuMessagesButton;
    /**
     * Text for the toast shown when the registration token update request fails.
     */
    private String connectionErrorString = "";

    public ImageView getNewMessageButton() {
        return newMessageButton;
    }

    public void setTitleClickListener(TitleClickListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    /**
     * Keeps one swappable view at index 0, ahead of any children the layout already has. Example:
     * with [oldContent, fixedChild] the count is 2, so index 0 is removed, and new content is
     * inserted at 0, giving [newContent, fixedChild]. With only the fixed child the count is 1,
     * nothing is removed, and the content goes in front of it. Passing null only clears.
     */
    public void setDropDownContent(View content) {
        if (dropDownContainer.getChildCount() > 1) {
            dropDownContainer.removeViewAt(0);
        }
        if (content != null) {
            dropDownContainer.addView(content, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * INVISIBLE, used briefly while expandDropDown measures the panel, counts as not showing; the
     * panel counts as showing from the start of the expand animation until the collapse slide
     * ends.
     */
    public boolean isDropDownShowing() {
        return this.dropDownOuterContainer.getVisibility() == View.VISIBLE;
    }

    public void collapseDropDown() {
        // Leaves when the panel is already hidden or an animation is running, so repeated taps
        // never stack animations.
        if (dropDownOuterContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        if (dropDownAnimating) {
            return;
        }
        dropDownAnimating = true;

        ValueAnimator colorAnimator = new ValueAnimator();
        // Fades the overlay from the visible colour to the gone colour. ArgbEvaluator interpolates
        // each colour channel separately; interpolating the packed int would produce unrelated
        // colours part way through.
        colorAnimator.setIntValues(ContextCompat.getColor(getApplicationContext(), R.color.IPDropDownOverlayVisible), ContextCompat.getColor(getApplicationContext(), R.color.IPDropDownOverlayGone));
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setDuration(DROPDOWN_ANIMATION_DURATION);
        colorAnimator.addUpdateListener(valueAnimator -> dropDownOuterContainer.setBackgroundColor((Integer) valueAnimator.getAnimatedValue()));

        // Slides the panel up by its own measured height, so it ends just above its resting place.
        // Fill-after holds it there until onAnimationEnd makes the container GONE.
        float height = (float) this.dropDownContainer.getHeight();
        TranslateAnimation translationAnimation = new TranslateAnimation(0, 0, 0, -height);
        translationAnimation.setDuration(DROPDOWN_ANIMATION_DURATION);
        translationAnimation.setFillAfter(true);
        translationAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the container and clearing the content wait for the slide to end, so the
                // content stays visible while it moves away.
                dropDownOuterContainer.setVisibility(View.GONE);
                setDropDownContent(null);
                dropDownAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Turns the caret from 180 back to 0 degrees about its centre (half width, half height).
        // 180 and the -180 that expandDropDown ends at are the same orientation, so the caret
        // starts where expand left it.
        RotateAnimation rotateAnimation = new RotateAnimation(180, 0, currentViewHeaderTextCaret.getWidth() / 2, currentViewHeaderTextCaret.getHeight() / 2);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(DROPDOWN_ANIMATION_DURATION);

        // The slide, the fade and the caret rotation start together and share one duration.
        dropDownContainer.startAnimation(translationAnimation);
        colorAnimator.start();
        currentViewHeaderTextCaret.startAnimation(rotateAnimation);

        //Disable click on container
        dropDownOuterContainer.setOnClickListener(null);

        //Enables animation again after DROPDOWN_ANIMATION_DURATION
        dropDownOuterContainer.postDelayed(() -> dropDownAnimating = false, DROPDOWN_ANIMATION_DURATION);
    }

    /**
     * Mirrors collapseDropDown: the same early exits and flag, then the panel slides down from
     * above while the overlay darkens and the caret turns.
     */
    public void expandDropDown() {
        if (dropDownOuterContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        if (dropDownAnimating) {
            return;
        }
        dropDownAnimating = true;
        // INVISIBLE lets the container be laid out without being drawn. The posted runnable then
        // runs after layout, so getHeight returns the real panel height instead of 0.
        dropDownOuterContainer.setVisibility(View.INVISIBLE);
        dropDownContainer.post(() -> {
            ValueAnimator colorAnimator = new ValueAnimator();
            colorAnimator.setIntValues(ContextCompat.getColor(getApplicationContext(), R.color.IPDropDownOverlayGone), ContextCompat.getColor(getApplicationContext(), R.color.IPDropDownOverlayVisible));
            colorAnimator.setEvaluator(new ArgbEvaluator());
            colorAnimator.setDuration(DROPDOWN_ANIMATION_DURATION);
            colorAnimator.addUpdateListener(valueAnimator -> dropDownOuterContainer.setBackgroundColor((Integer) valueAnimator.getAnimatedValue()));

            float dropdownHeight = dropDownContainer.getHeight();
            // Example: a panel 400 px tall starts at y offset -400 and slides down to 0 over
            // DROPDOWN_ANIMATION_DURATION.
            TranslateAnimation translationAnimation = new TranslateAnimation(0, 0, -dropdownHeight, 0);
            translationAnimation.setDuration(DROPDOWN_ANIMATION_DURATION);
            translationAnimation.setFillAfter(true);

            RotateAnimation rotateAnimation = new RotateAnimation(0, -180, currentViewHeaderTextCaret.getWidth() / 2, currentViewHeaderTextCaret.getHeight() / 2);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(DROPDOWN_ANIMATION_DURATION);

            // Made visible in the same step that starts the slide, so the first frame drawn
            // already shows the panel at its off-screen start.
            dropDownOuterContainer.setVisibility(View.VISIBLE);
            dropDownContainer.startAnimation(translationAnimation);
            colorAnimator.start();
            currentViewHeaderTextCaret.startAnimation(rotateAnimation);

            //Enables animation again after DROPDOWN_ANIMATION_DURATION
            dropDownOuterContainer.postDelayed(() -> dropDownAnimating = false, DROPDOWN_ANIMATION_DURATION);

            // A tap on the dimmed area around the panel collapses it; collapseDropDown removes
            // this listener again.
            dropDownOuterContainer.setOnClickListener(view -> collapseDropDown());
        });
    }

    /**
     * Order matters here: views and preferences are bound first, placeholder fragments and the
     * language manager are created, labels are filled, and only then does routing start, which may
     * finish this activity at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        menuButton = (Button) findViewById(R.id.main_activity_menu_button);
        backButton = (ImageView) findViewById(R.id.main_activity_back_button);
        newMessageButton = (ImageView) findViewById(R.id.main_activity_new_message_button);
        saveMyAccountButton = (Button) findViewById(R.id.main_activity_save_my_account_button);
        addGroupButton = (ImageView) findViewById(R.id.main_activity_plus_button);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        sideMenu = (LinearLayout) findViewById(R.id.left_drawer);
        sideMenuMessagesButton = (RelativeLayout) findViewById(R.id.sidemenu_messages_button);
        sideMenuMessagesText = (TextView) findViewById(R.id.sidemenu_messages_text);
        sideMenuSavedMessagesText = (TextView) findViewById(R.id.sidemenu_saved_messages_text);
        sideMenuOutgoingInfopingText = (TextView) findViewById(R.id.sidemenu_outgoing_text);
        sideMenuSettingsText = (TextView) findViewById(R.id.sidemenu_settings_text);
        sideMenuHelpText = (TextView) findViewById(R.id.sidemenu_help_text);
        sideMenuAboutText = (TextView) findViewById(R.id.sidemenu_about_text);
        contentContainer = (FrameLayout) findViewById(R.id.main_activity_content_container);
        currentViewHeaderText = (TextView) findViewById(R.id.main_activity_view_header_text);
        currentViewHeaderTextCaret = findViewById(R.id.main_activity_view_header_caret);
        sideMenuVersionText = (TextView) findViewById(R.id.main_activity_menu_version);
        messageSentAlertContainer = (RelativeLayout) findViewById(R.id.main_activity_message_sent_alert);
        messageSentAlertText = (TextView) findViewById(R.id.main_activity_message_sent_alert_text);

        dropDownOuterContainer = (ViewGroup) findViewById(R.id.main_activity_dropdown_outer_container);
        dropDownContainer = (ViewGroup) findViewById(R.id.main_activity_dropdown_container);

        // Private preferences file, read here for "lastSync", "isRegistered", "selectedLanguage",
        // "phoneNumber" and "registrationCode".
        sharedPreferences = this.getSharedPreferences("prefs", MODE_PRIVATE);

        newMessageButton.setVisibility(View.GONE);
        addGroupButton.setVisibility(View.GONE);

        // Placeholder instances, so dispatchCreateMessage, handleNotification and onActivityResult
        // can call them before any attach method runs. The attach methods later replace them with
        // new instances.
        groupFeedFragment = new GroupFeedFragment();
        messageFeedFragment = new MessageFeedFragment();

        languageStringSQLManager = new LanguageStringSQLManager(this);

        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: versionName "2.1" with versionCode 42 shows "Version 2.1 (42)" in the side
        // menu.
        String version = pInfo.versionName;
        String versionCode = Integer.toString(pInfo.versionCode);

        this.sideMenuVersionText.setText("Version " + version + " (" + versionCode + ")");

        // Fills the labels from whatever strings are already stored; they are filled again after a
        // sync completes or fails.
        setCorrectLanguageForViews();

        // An empty "lastSync" value means no sync has finished yet. Registered users sync first
        // and verify afterwards; unregistered users go to the sync splash screen.
        if (sharedPreferences.getString("lastSync", "").equals("")) {
            //Make first sync

            if (!sharedPreferences.getBoolean("isRegistered", false)) {
                startActivity(new Intent(this, SyncSplashActivity.class));
                this.finish();
            } else {
                // On this path the token is checked only after the first sync completes. If the
                // sync fails, only the splash screen is dismissed, and no feed is attached.
                SyncHelper.performSync(getBaseContext(), progress -> {
                    application.dismissSplashScreen();
                    setCorrectLanguageForViews();
                    verifyTokenAndContinue();
                }, () -> {
                    application.dismissSplashScreen();
                });
            }
        } else {
            // A sync has happened before, but the user is not registered, so registration opens
            // and finish removes this screen from the back stack.
            if (!sharedPreferences.getBoolean("isRegistered", false)) {
                startActivity(new Intent(getBaseContext(), NewRegistrationActivity.class));
                this.finish();
            } else {

                // Verification and sync start together here. Sync completion goes to syncComplete;
                // a failure only refreshes the labels, through setCorrectLanguageForViews.
                verifyTokenAndContinue();


                SyncHelper.performSync(getBaseContext(), this, this::setCorrectLanguageForViews);
            }
        }
    }

    /**
     * Only one verification runs at a time; onCreate and onResume both call this, and the guard
     * drops the second call while one is in flight. A dropped call's runAfter waits in
     * pendingRunAfter and runs once the check in flight succeeds.
     */
    private void verifyToken(Runnable runAfter) {
        if (verifyingToken) {
            if (runAfter != null) pendingRunAfter = runAfter;
            return;
        }
        verifyingToken = true;
        // The callback has three outcomes. On error it retries after 1 s with the same runAfter. A
        // non-null result counts as success. A null result without error marks the user as
        // unregistered and moves to registration.
        Request.verifyToken(this, new Request.RequestCallback<Boolean>() {
            @Override
            public void onResult(boolean error, int errorCode, Boolean result, int status, JsonObject jsonObject) {

                if (error) {
                    Log.w(this.getClass().getSimpleName(), "Update user connection error. Retrying in 1000ms");
                    // Release the guard so the delayed retry can run
                    verifyingToken = false;
                    // The retry passes the same runAfter, so the continuation still runs after a
                    // later success; retries keep coming every 1000 ms for as long as errors are
                    // reported.
                    new Handler().postDelayed(() -> verifyToken(runAfter), 1000);
                } else if (result != null) {
                    //Success
                    verifyingToken = false;
                    // The caller's own continuation runs first, then the one queued by a dropped
                    // call, which is cleared so it runs only once.
                    if (runAfter != null) {
                        runAfter.run();
                    }
                    if (pendingRunAfter != null) {
                        pendingRunAfter.run();
                        pendingRunAfter = null;
                    }
                } else {
                    // With "isRegistered" set to false, the next onCreate also routes to a
                    // registration screen instead of the feed.
                    sharedPreferences.edit().putBoolean("isRegistered", false).apply();
                    Intent intent = new Intent(getBaseContext(), NewRegistrationActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * The continuation for a verified token: replace the content with a new group feed, then check
     * for unanswered messages.
     */
    private void verifyTokenAndContinue() {
        verifyToken(() -> {
            attachGroupFeedFragment(null);
            checkAndGoToStack();
        });
    }

    public void checkAndGoToStack() {
        // Asks for page 1 of "not_answered" messages, up to StackActivity.PAGE_LIMIT. The stack
        // screen opens only if at least one message came back, and the callback's status value is
        // passed to it as "count".
        Request.getMessages(this, "not_answered", 1, "", StackActivity.PAGE_LIMIT, (error, errorCode, result, status, jsonObject) -> {
            if (result != null) {
                if (result.size() > 0) {
                    Intent intent = new Intent(this, StackActivity.class);
                    intent.putExtra("messages", result);
                    intent.putExtra("count", status);
                    startActivityForResult(intent, StackActivity.REQUEST_CODE);
                }
            }
        });
    }

    @Override
    public void syncComplete(float latestVersion) {
        Log.e("MainActivity", "SyncComplete");
        // Dismisses the splash screen and refreshes the labels on every completed sync, then
        // compares versions.
        application.dismissSplashScreen();

        setCorrectLanguageForViews();
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Both versions are compared as floats. Example: an installed versionName "2.1" and a
        // latestVersion of 2.2 open the upgrade screen; equal or lower values do nothing.
        Float currentVersion = Float.parseFloat(pInfo.versionName);

        if (latestVersion > currentVersion) {
            //Show apk download view
            startActivity(new Intent(this, UpgradeAppActivity.class));
        }
    }

    @Override
    public void syncFailed() {
        application.dismissSplashScreen();
    }

    /**
     * Hides the soft keyboard and collapses the drop-down before opening the drawer, so neither is
     * left over the menu.
     */
    public void menuButtonPressed(View v) {
        RandomHelper.hideSoftKeyboard(this);
        collapseDropDown();
        mDrawerLayout.openDrawer(sideMenu);
    }

    public void menuTitleButtonPressed(View view) {
        if (titleClickListener != null) {
            // Passes the header view and its current text, so the listener can change the title
            // and later restore it.
            titleClickListener.onTitleClick(this.currentViewHeaderText, this.currentViewHeaderText.getText().toString());
        }
    }


    //New message
    public void dispatchCreateMessage(View v) {
        // The target group comes from the visible message feed, then the visible group feed, then
        // the current top group. If all are null, no screen opens. The visible fragment is stored
        // in onActivityResultFragment before the screen starts.
        Intent intent = new Intent(this, CreateMessageActivity.class);
        Group selectedGroup = null;
        if (messageFeedFragment.isVisible()) {
            onActivityResultFragment = new FutureFragment(messageFeedFragment, messageFeedFragment.getClass().getSimpleName());
            selectedGroup = messageFeedFragment.group;
        } else if (groupFeedFragment.isVisible()) {
            onActivityResultFragment = new FutureFragment(groupFeedFragment, groupFeedFragment.getClass().getSimpleName());
            selectedGroup = groupFeedFragment.getCurrentGroup();
        }
        if (selectedGroup == null) {
            selectedGroup = InfoPingApplication.getCurrentTopGroup();
        }
        if (selectedGroup == null) {
            return;
        }

        intent.putExtra("group", selectedGroup);
        startActivityForResult(intent, CreateMessageActivity.REQUEST_CODE);
    }

    public void attachGroupFeedFragment(View view) {
        attachGroupFeedFragment(view, null);
    }

    public void attachGroupFeedFragment(View view, Bundle bundle) {
        // A new GroupFeedFragment is built each time and stored in groupFeedFragment, so later
        // calls on that field reach this instance.
        Fragment fragment = groupFeedFragment = new GroupFeedFragment();
        changeFragmentRoutine(fragment, bundle);
    }

    /**
     * Every swap adds a back stack entry under the same name. onBackPressed relies on this by
     * finishing when one entry or none is left. If commit throws, for example after state has been
     * saved, the fragment is kept in futureFragment instead of being shown.
     */
    private void changeFragmentRoutine(Fragment fragment, Bundle bundle) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_content_container, fragment, fragment.getClass().getSimpleName()).addToBackStack("groupFeedFragment").commit();
        } catch (Exception e) {
            futureFragment = new FutureFragment(fragment, fragment.getClass().getSimpleName());
        }
    }

    public void dispatchCreateAccount(Fragment createdFragment) {
        // The caller fragment is stored in onActivityResultFragment before the account screen
        // starts; onActivityResult here only handles the returned "account" top group.
        this.onActivityResultFragment = new FutureFragment(createdFragment, createdFragment.getClass().getSimpleName());
        this.startActivityForResult(new Intent(this, CreateAccountActivity.class), CreateAccountActivity.REQUEST_CODE);
    }

    /**
     * Closes the drawer, then shows a new message feed of type GroupFeed for the given group,
     * passed as "group" in the arguments.
     */
    public void attachGroupMessageFeedFragment(Group group) {


        mDrawerLayout.closeDrawers();
        Fragment fragment = messageFeedFragment = new MessageFeedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("feedType", MessageFeedFragment.FeedType.GroupFeed);
        bundle.putSerializable("group", group);
        changeFragmentRoutine(fragment, bundle);
    }

    /**
     * A new message feed of type PinFeed with no group argument.
     */
    public void attachSavedMessagesFeedFragment(View view) {

        mDrawerLayout.closeDrawers();
        Fragment fragment = messageFeedFragment = new MessageFeedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("feedType", MessageFeedFragment.FeedType.PinFeed);
        changeFragmentRoutine(fragment, bundle);
    }

    /**
     * A new message feed of type SentFeed with no group argument.
     */
    public void attachSentMessagesFeedFragment(View view) {
        mDrawerLayout.closeDrawers();
        Fragment fragment = messageFeedFragment = new MessageFeedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("feedType", MessageFeedFragment.FeedType.SentFeed);
        changeFragmentRoutine(fragment, bundle);
    }

    public void attachMessagesScreenFragment(View view) {
        mDrawerLayout.closeDrawers();

        Bundle bundle = new Bundle();
        // The group feed gets "show_unread" set to true; the plain attachGroupFeedFragment passes
        // no arguments at all.
        bundle.putBoolean("show_unread", true);

        attachGroupFeedFragment(null, bundle);
    }

    public void attachSettingsScreenFragment(View view) {
        mDrawerLayout.closeDrawers();
        // Hides the new-message button before showing the profile fragment; the empty bundle still
        // gets set as its arguments.
        newMessageButton.setVisibility(View.GONE);
        Fragment fragment = new MyProfileFragment();
        Bundle bundle = new Bundle();
        changeFragmentRoutine(fragment, bundle);
    }

    public void createGroup(@NonNull Group groupToCreate, Fragment fragment) {
        DialogUtils.showNameInputDialog(this, languageStringSQLManager.getLanguageString("v3_groups", "group_name").getSelectedString(), view -> {
            // Works on a copy, so the caller's group keeps its name if the request fails; the
            // entered name is read from the dialog view's tag.
            Group clonedGroup = groupToCreate.copy();
            clonedGroup.setName((String) view.getTag());

            currentProgressDialog = DialogUtils.showLoadingDialog(MainActivity.this, languageStringSQLManager.getLanguageString("sp3_dialog", "creating_group_title").getSelectedString(), languageStringSQLManager.getLanguageString("sp3_dialog", "creating_group_message").getSelectedString());

            // On success, the new group is added to the list, its feed is opened, and then the
            // edit screen is opened for it, with its result going to that feed; on failure, only
            // the dialog is dismissed.
            Request.createGroup(MainActivity.this, clonedGroup, (error, errorCode, result, status, jsonObject) -> {
                // The loading dialog is dismissed on every outcome before the result is checked.
                currentProgressDialog.dismiss();
                if (result != null) {
                    if (groupFeedFragment != null) {
                        groupFeedFragment.addGroup(result);
                    }
                    attachGroupMessageFeedFragment(result);
                    // The edit screen's result goes to the message feed created one line above,
                    // because attachGroupMessageFeedFragment has just replaced the field.
                    editGroup(result, messageFeedFragment);
                }
            });
        });
    }

    public void editGroup(@NonNull Group groupToEdit, Fragment fragment) {
        if (groupToEdit == null) {
            throw new IllegalArgumentException("Group may not be null");
        }
        // The given fragment is recorded in onActivityResultFragment before ManageGroupActivity
        // starts, so it is paired with the REQUEST_CODE case in onActivityResult.
        onActivityResultFragment = new FutureFragment(fragment, fragment.getClass().getSimpleName());
        Intent intent = new Intent(this, ManageGroupActivity.class);
        intent.putExtra("group", groupToEdit);
        MainActivity.this.startActivityForResult(intent, ManageGroupActivity.REQUEST_CODE);
    }

    public void attachHelpWebview(View view) {
        mDrawerLayout.closeDrawers();
        Fragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();

        // The stored language code, "en" by default, becomes a path segment of the help page
        // address.
        String selectedLanguage = sharedPreferences.getString("selectedLanguage", "en");
        String url = "https://portal.example/" + selectedLanguage + "/help/?displayinapp=1";

        bundle.putString("url", url);
        changeFragmentRoutine(fragment, bundle);
        this.setHeaderTitle(languageStringSQLManager.getLanguageString("v1_meny", "txt_help").getSelectedString(), false);
    }

    //if clickable parameter is true, will show arrow. else will hide arrow.
    public void setHeaderTitle(CharSequence title, boolean clickable) {
        this.currentViewHeaderText.setText(title);
        // clearAnimation drops any fill-after rotation left by the drop-down, so the caret starts
        // unrotated whenever the title changes.
        this.currentViewHeaderTextCaret.clearAnimation();
        this.currentViewHeaderTextCaret.setVisibility(clickable ? View.VISIBLE : View.GONE);
    }

    public void setHeaderTitle(String title, boolean clickable) {
        SpannableString ss = new SpannableString(title);
        // Bolds the whole title; INCLUSIVE_INCLUSIVE also makes text inserted at either end bold.
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        this.setHeaderTitle(ss, clickable);
    }

    /**
     * Same as attachHelpWebview, but it loads the about page and sets the about title.
     */
    public void attachAboutWebview(View view) {
        mDrawerLayout.closeDrawers();
        Fragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        String selectedLanguage = sharedPreferences.getString("selectedLanguage", "en");
        String url = "https://portal.example/" + selectedLanguage + "/about/?displayinapp=1";
        bundle.putString("url", url);
        changeFragmentRoutine(fragment, bundle);
        this.setHeaderTitle(languageStringSQLManager.getLanguageString("v1_meny", "txt_about").getSelectedString(), false);
    }

    public void setCorrectLanguageForViews() {
        // A new manager is built on each call, and it replaces the one used by createGroup and the
        // web view titles.
        languageStringSQLManager = new LanguageStringSQLManager(this);
        sideMenuMessagesText.setText(languageStringSQLManager.getLanguageString("v3_menu", "lbl_messages").getSelectedString());
        sideMenuSavedMessagesText.setText(languageStringSQLManager.getLanguageString("v3_menu", "lbl_savedmsg").getSelectedString());
        sideMenuOutgoingInfopingText.setText(languageStringSQLManager.getLanguageString("v3_menu", "lbl_sentmsg").getSelectedString());
        sideMenuSettingsText.setText(languageStringSQLManager.getLanguageString("v3_menu", "lbl_myaccount").getSelectedString());
        sideMenuHelpText.setText(languageStringSQLManager.getLanguageString("menu", "help").getSelectedString());
        sideMenuAboutText.setText(languageStringSQLManager.getLanguageString("menu", "about").getSelectedString());
        messageSentAlertText.setText(languageStringSQLManager.getLanguageString("v3_new_msg", "lbl_sent").getSelectedString());

        // View holder languages are updated on a separate thread, so this method returns before
        // those holders change.
        new Thread(() -> {
            MessageResponseViewHolder.updateAllHolderLanguages(languageStringSQLManager);
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CreateAccountActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A top group returned as "account" is added to the application's list; a null
                    // extra is ignored.
                    TopGroup newTopGroup = (TopGroup) data.getSerializableExtra("account");
                    if (newTopGroup != null) {
                        InfoPingApplication.addTopGroup(newTopGroup);
                    }
                }
                break;

            case ManageGroupActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Group group = (Group) data.getSerializableExtra("group");
                    boolean isDelete = data.getBooleanExtra("deleted", false);
                    // A top group is updated or removed through the application. A deleted
                    // ordinary group only resets the group feed's request, and only when that feed
                    // is not visible.
                    if (group.isTopGroup()) {
                        InfoPingApplication.updateTopGroup((TopGroup) group, isDelete);
                    } else {
                        if (isDelete) {
                            if (!groupFeedFragment.isVisible()) {
                                groupFeedFragment.resetRequest();
                            }
                        }
                    }
                }
                break;
            case StackActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Both maps come back as serialized extras and are cast without type checks.
                    HashMap<Group, Integer> groupsAnswered = (HashMap<Group, Integer>) data.getSerializableExtra("groupsAnswered");
                    HashMap<Group, ArrayList> messagesToShow = (HashMap<Group, ArrayList>) data.getSerializableExtra("messagesAnswered");

                    Group currentGroup = groupFeedFragment.getCurrentGroup();

                    // Leaving here also skips the super.onActivityResult call at the end of the
                    // method.
                    if (currentGroup == null || groupsAnswered == null) {
                        return;
                    }
                    for (Map.Entry<Group, Integer> answeredGroup : groupsAnswered.entrySet()) {

                        // Not-answered counts are refreshed only for answered groups whose org key
                        // matches the group shown in the group feed.
                        if (currentGroup.getOrgKey() == answeredGroup.getKey().getOrgKey()) {
                            groupFeedFragment.refreshNotAnsweredCount(answeredGroup.getKey(), answeredGroup.getValue());
                        }
                    }

                    if (messageFeedFragment != null) {
                        Group openedGroup = messageFeedFragment.getCurrentGroup();

                        // Only the first entry whose key equals the opened group updates that
                        // feed's messages; the loop stops there.
                        for (Map.Entry<Group, ArrayList> groupList : messagesToShow.entrySet()) {
                            if (groupList.getKey().equals(openedGroup)) {
                                messageFeedFragment.updateMessages(groupList.getValue());
                                break;
                            }
                        }
                    }
                }
                break;
            case CreateMessageActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    showMessageSentAlert();
                }
                break;
            // Runs for any result code: the menu button is shown again and the messages screen
            // opens.
            case RandomHelper.RegistrationCompleteRequestCode:
                menuButton.setVisibility(View.VISIBLE);
                attachMessagesScreenFragment(null);
                break;
            case RandomHelper.RegistrationRequestCode:
                // Only result code 1 sends the token update.
                if (resultCode == 1) {
                    JsonObject mainParams = new JsonObject();
                    JsonObject params = new JsonObject();
                    params.addProperty("phone_number", sharedPreferences.getString("phoneNumber", ""));
                    params.addProperty("token", sharedPreferences.getString("registrationCode", ""));
                    mainParams.add("Q", params);

                    // Posts {"Q": {"phone_number", "token"}} read from preferences. An "A" status
                    // of "1" stores the returned token and opens the registration complete screen.
                    // Status "0" with an "error" field shows that text. Any other reply does
                    // nothing.
                    Ion.with(this.getBaseContext()).load(RandomHelper.apiBaseURL + "token/upd/json").setJsonObjectBody(mainParams).asJsonObject().setCallback((e, result) -> {
                        if (e != null) {
                            Toast.makeText(getBaseContext(), connectionErrorString, Toast.LENGTH_LONG).show();
                        } else {
                            if (result.getAsJsonObject("A").get("status").getAsString().equals("1")) {
                                InfoPingApplication.storeToken(this, result.getAsJsonObject("A").get("token").getAsString());
                                startActivityForResult(new Intent(getBaseContext(), RegistrationCompleteActivity.class), RandomHelper.RegistrationCompleteRequestCode);
                            } else if (result.getAsJsonObject("A").get("status").getAsString().equals("0") && result.getAsJsonObject("A").has("error")) {
                                Toast.makeText(getBaseContext(), result.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Slides the banner to y = 0 over 300 ms. A Handler posts the hide 3000 ms later, so each call
     * schedules its own hide.
     */
    private void showMessageSentAlert() {
        messageSentAlertContainer.animate()
                .y(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });

        //Hide after 3 seconds
        new Handler().postDelayed(() -> hideMessageSentDialog(null), 3000);
    }

    public void hideMessageSentDialog(View view) {
        // Moves the banner up by its own height, so its bottom edge sits at the top of the screen.
        // Example: a 120 px banner ends at y = -120.
        messageSentAlertContainer.animate()
                .y(0 - messageSentAlertContainer.getHeight())
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

    /**
     * Returns true only when the notification belongs to the message feed on screen. A messageKey
     * of -1 skips the feed match, so only the feed's not-answered count is set. The group feed's
     * count is incremented for every notification, whether or not a feed is visible.
     */
    @Override
    public boolean handleNotification(NotificationEntity notificationEntity) {
        boolean isGroupOpen = false;
        if (messageFeedFragment.isVisible()) {
            if (notificationEntity.messageKey != -1) {
                isGroupOpen = messageFeedFragment.isFeed(notificationEntity.orgKey, notificationEntity.nodeId, notificationEntity.senderPhoneNumber);
            }
            if (isGroupOpen) {
                messageFeedFragment.handleNotification(notificationEntity.messageKey, notificationEntity.notAnsweredCount);
            } else {
                messageFeedFragment.setNotAnsweredMessages(notificationEntity.notAnsweredCount);
            }
        }

        groupFeedFragment.incrementUnansweredCount(notificationEntity.orgKey, notificationEntity.nodeId, notificationEntity.notAnsweredCount);
        return isGroupOpen;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close an open drawer, collapse a showing drop-down, pop a
        // fragment, or finish.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(sideMenu)) {
            mDrawerLayout.closeDrawers();
        } else if (isDropDownShowing() && !dropDownAnimating) {
            collapseDropDown();
        } else {
            // The first fragment already fills back stack entry 1. Popping it would leave the
            // container empty, so the activity finishes instead.
            if (this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                this.finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotifications(intent);
    }

    private void handleNotifications(Intent intent) {
        // Only intents whose extras hold a NotificationEntity, keyed by its simple class name, are
        // passed on; other intents are ignored.
        if (intent.getExtras() != null && intent.getExtras().containsKey(NotificationEntity.class.getSimpleName())) {
            NotificationEntity notificationEntity = (NotificationEntity) intent.getExtras().getSerializable(NotificationEntity.class.getSimpleName());
            handleNotification(notificationEntity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume checks the token with no continuation. If onCreate's check is still in
        // flight, the guard drops this call.
        verifyToken(null);
    }

    /**
     * Implemented by fragments that want header taps; it receives the header view and the title
     * shown at tap time.
     */
    public interface TitleClickListener {
        void onTitleClick(View textView, String previousTitle);
    }

}
