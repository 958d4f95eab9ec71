/*
 * Application subclass that starts crash reporting and Sugar ORM at launch, restores the current
 * top group and keeps app-wide static state: the cached token, the top group list, the current top
 * group and the total unanswered count. It also tracks the foreground activity, which must be
 * registered through setCurrentActivity. handleNotification uses that activity to raise the unread
 * counters and, unless the activity handles the notification itself, slides a banner in from the
 * top for three seconds. A SyncSplashActivity registered within three seconds of the stored cancel
 * timestamp is finished at once.
 */
package se.belveza.Infoping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.orm.SugarContext;
import com.orm.SugarRecord;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.LanguageString;
import se.belveza.Infoping.Entities.NotificationEntity;
import se.belveza.Infoping.Entities.TopGroup;
import se.belveza.Infoping.Helpers.NotificationHandler;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.BaseSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.Views.RegistrationView.SyncSplashActivity;

/**
 * This is the custom Application for InfoPing Android
 */
public class InfoPingApplication extends Application {

  /**
   * Cached copy of the token from the prefs file; null until it is first read or stored.
   */
  private static String token;
  private static TopGroup currentTopGroup;
  /**
   * Follows currentTopGroup's orgKey after each change and is first seeded in onCreate from the
   * current_top_group_org_key preference.
   */
  private static int currentTopGroupOrgKey;
  private static int totalNotAnswered;
  /**
   * Single shared list: addTopGroups, updateTopGroup and addTopGroup change it in place, and
   * getTopGroups returns this same list.
   */
  private static List<TopGroup> topGroups = new ArrayList<>();

  /**
   * Zero until set, which makes the delta in setCurrentActivity far above 3000, so the splash
   * check never fires before a cancel time is stored.
   */
  private long cancelTimestamp = 0;
  private Activity mCurrentActivity = null;

  /**
   * Loads the token from the prefs file on first use and caches it; storeToken keeps the cache and
   * the file in step.
   */
  public static String getToken_2(Context context) {

    if (token == null) {
      token = context.getSharedPreferences("prefs", MODE_PRIVATE).getString("token", "");
    }

    return token;
  }

  public static void storeToken(Context context, String token) {


    InfoPingApplication.token = token;
    // apply writes asynchronously, but the static cache is already updated, so getToken_2 sees the
    // new token at once.
    context.getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("token", token).apply();
  }

  public static void setCurrentTopGroup(TopGroup newTopGroup) {

    // Ignores null and the instance already current. The check compares references, so an equal
    // but distinct TopGroup still replaces the current one.
    if (newTopGroup != null && currentTopGroup != newTopGroup) {
      currentTopGroup = newTopGroup;

      currentTopGroupOrgKey = currentTopGroup.getOrgKey();

      // Runs off the calling thread: it deletes every stored TopGroup and saves the new one, so
      // storage ends up holding only the latest choice, while the in-memory change is already
      // visible.
      Thread t = new Thread(() -> {
        SugarRecord.deleteAll(TopGroup.class);
        newTopGroup.save();
      });
      t.start();
    }
  }

  public static int getTotalNotAnswered() {
    return totalNotAnswered;
  }

  public static void setTotalNotAnswered(int totalNotAnswered) {
    InfoPingApplication.totalNotAnswered = totalNotAnswered;
  }

  public static TopGroup getCurrentTopGroup() {
    return currentTopGroup;
  }

  public static List<TopGroup> getTopGroups() {
    return topGroups;
  }

  public static void addTopGroups(List<TopGroup> topGroups, int mode) {

    // Mode 1 replaces the whole list, otherwise new groups are appended
    if (mode == 1 || InfoPingApplication.topGroups.isEmpty())
    {

      // Also taken when the list is empty, so the first call fills it whatever the mode.
      InfoPingApplication.topGroups.clear();
      InfoPingApplication.topGroups.addAll(topGroups);
    } else {

      for (TopGroup topGroup : topGroups) {
        // Skips groups already present by equals. Appended groups keep their arrival order because
        // no sort runs here.
        if (!InfoPingApplication.topGroups.contains(topGroup)) {
          InfoPingApplication.topGroups.add(topGroup);
        }
      }
    }

    // Takes the first element of the passed list, not the merged one. If the passed list is empty
    // and no group is current, no group becomes current.
    if (currentTopGroup == null && !topGroups.isEmpty()) {
      setCurrentTopGroup(topGroups.get(0));
    }
  }

  public static void updateTopGroup(TopGroup group, boolean deleted) {
    for (int i = 0; i < topGroups.size(); i++) {
      TopGroup tg = topGroups.get(i);
      // Matches by orgKey alone, handles only the first match and does nothing when no group
      // matches.
      if (tg.getOrgKey() == group.getOrgKey()) {
        if (deleted) {
          topGroups.remove(i);
        } else {
          TopGroup oldGroup = topGroups.set(i, group);
          // Re-sorts only when nodeId changed, since nodeId is the sort key among non-private
          // groups. The old group's nodeId must be non-null.
          if (!oldGroup.getNodeId().equals(group.getNodeId())) {
            Group.sortInherited(topGroups);
          }
        }

        break;
      }
    }
  }

  public static void addTopGroup(TopGroup newTopGroup) {
    // Appends the group and then re-sorts the whole list, private groups first and the rest by
    // nodeId.
    InfoPingApplication.topGroups.add(newTopGroup);
    Group.sortInherited(topGroups);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Fabric.with(this, new Crashlytics());
    // The Sugar context must be initialised before the SugarRecord.find below.
    SugarContext.init(this);

    // Yields -1 when nothing is stored, and the lookup then searches for org_key -1.
    currentTopGroupOrgKey = RandomHelper.getSharedPref(this).getInt("current_top_group_org_key", -1);
    // The final "1" is the limit, so at most one row comes back.
    List<TopGroup> topGroupList = SugarRecord.find(TopGroup.class, "org_key = ?", new String[]{Integer.toString(currentTopGroupOrgKey)}, null, null, "1");
    if (!topGroupList.isEmpty()) {
      // Restoring goes through setCurrentTopGroup, which also starts the thread that deletes
      // stored top groups and saves this one again.
      InfoPingApplication.setCurrentTopGroup(topGroupList.get(0));
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // Releases the Sugar context and the shared SQL manager; Android calls onTerminate only in
    // emulated processes, not on production devices.
    SugarContext.terminate();
    BaseSQLManager.closeGlobal();
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void dismissSplashScreen() {
    if (mCurrentActivity != null) {
      // Finishes the registered activity only when it is a SyncSplashActivity; otherwise nothing
      // happens.
      if (mCurrentActivity instanceof SyncSplashActivity) {
        mCurrentActivity.finish();
      }
    }
  }

  public void setCurrentActivity(Activity mCurrentActivity) {
    this.mCurrentActivity = mCurrentActivity;

    /* If we switch between activities in less than 3 seconds, it means that
     * We are dealing with a splashscreen. In these cases, we can close the active
     * one to get the expected behaviour.
     */
    if (mCurrentActivity != null) {
      // Example: a cancel timestamp of 10,000 ms and a splash registered at 12,500 ms give a delta
      // of 2,500, under 3,000, so the splash finishes; at 13,000 ms the delta is 3,000 and it
      // stays.
      long delta = System.currentTimeMillis() - this.cancelTimestamp;
      if (delta < 3000) {
        if (mCurrentActivity instanceof SyncSplashActivity) {
          this.mCurrentActivity.finish();
        }
      }
    }
  }

  @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
  public void handleNotification(NotificationEntity notificationEntity, String msg) {
    // Without a registered activity or a current top group, the notification is dropped and no
    // counter changes.
    if (mCurrentActivity == null || currentTopGroup == null) {
      return;
    }

    SharedPreferences sharedPref = mCurrentActivity.getSharedPreferences("prefs", MODE_PRIVATE);
    String phoneNr = sharedPref.getString("phoneNumber", "");

    // Notifications whose sender phone number equals the stored phoneNumber preference are
    // ignored.
    if (!phoneNr.equals(notificationEntity.senderPhoneNumber)) {

      // Counter updates and view work run on the current activity's UI thread, so the banner can
      // be added to its views.
      mCurrentActivity.runOnUiThread(() -> {
        // Only the current top group's own count rises, and only for its orgKey; the app-wide
        // total rises for every accepted notification.
        if (currentTopGroup.getOrgKey() == notificationEntity.orgKey) {
          int unreadCount = currentTopGroup.getNotAnsweredCount();
          unreadCount++;
          currentTopGroup.setNotAnsweredCount(unreadCount);
        }

        totalNotAnswered++;
        // The entity carries the new total, so the activity's handler receives the updated count.
        notificationEntity.notAnsweredCount = totalNotAnswered;
        boolean handledOnActivity = false;
        // An activity implementing NotificationHandler can claim the notification by returning
        // true, which skips the banner.
        if (mCurrentActivity instanceof NotificationHandler) {
          handledOnActivity = ((NotificationHandler) mCurrentActivity).handleNotification(notificationEntity);
        }

        // We only want to display a dialog on activities that are not
        // aware of the fact that they received a notification from Infoping
        if (handledOnActivity == true) {
          return;
        }

        // Create the top bar that appears on the screen when we receive a notification
        FrameLayout frameLayout = (FrameLayout) mCurrentActivity.findViewById(android.R.id.content);
        RelativeLayout newMessageDropDown = (RelativeLayout) View.inflate(mCurrentActivity, R.layout.new_message_dropdown, null);
        TextView titleTextView = (TextView) newMessageDropDown.findViewById(R.id.new_message_dropdown_text);
        ImageView titleTextViewCloseButton = (ImageView) newMessageDropDown.findViewById(R.id.new_message_dropdown_close_button);
        // An empty msg falls back to the v3_general/lbl_newmsg label in the selected language,
        // with "en" as the default.
        if (msg.equals("")) {

          SharedPreferences sharedPrefs = mCurrentActivity.getSharedPreferences("prefs", MODE_PRIVATE);
          LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(mCurrentActivity,
                  sharedPrefs.getString("selectedLanguage", "en"));
          LanguageString languageString = languageStringSQLManager.getLanguageString("v3_general", "lbl_newmsg");
          titleTextView.setText(languageString.getSelectedString());
        } else {
          titleTextView.setText(msg);
        }

        titleTextViewCloseButton.setOnClickListener(view -> hideMessageSentDialog(newMessageDropDown, frameLayout));

        // Starts 50 dp above the top, out of view, so showMessageSentAlert can slide it down to y
        // 0.
        newMessageDropDown.setY(-RandomHelper.dpToPx(50, getApplicationContext()));

        frameLayout.addView(newMessageDropDown);
        showMessageSentAlert(newMessageDropDown, frameLayout);

      });
    }
  }

  private void showMessageSentAlert(RelativeLayout newMessageDropDown, FrameLayout frameLayout) {
    newMessageDropDown.animate().y(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
      }
    });

    // This Handler binds to the UI thread's looper because it is created there, so the hide runs
    // on that thread three seconds later.
    Handler handler = new Handler();

    handler.postDelayed(() -> {
      hideMessageSentDialog(newMessageDropDown, frameLayout);
    }, 3000L);
  }

  public void hideMessageSentDialog(RelativeLayout newMessageDropDown, FrameLayout frameLayout) {
    // Slides the banner back 50 dp above the top over 300 ms and removes it from the content frame
    // once the animation ends.
    newMessageDropDown.animate().y(-RandomHelper.dpToPx(50, getApplicationContext())).setDuration(300).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        frameLayout.removeView(newMessageDropDown);
      }
    });
  }

  public long getCancelTimestamp() {
    return cancelTimestamp;
  }

  /**
   * Read by setCurrentActivity for its three-second splash check.
   */
  public void setCancelTimestamp(long cancelTimestamp) {
    this.cancelTimestamp = cancelTimestamp;
  }
}
