/*
 * Base activity that tracks which activity is in front, starts external activities on request from
 * elsewhere in the app, and defers fragment work around lifecycle events. onResume registers the
 * activity with the application and registers a local broadcast receiver. onPause saves the
 * current top group's org key, clears the registration only if it still points here, and
 * unregisters the receiver, so broadcasts are handled only while this activity is resumed.
 * Subclasses set futureFragment to have a fragment swap committed in onPostResume, and
 * onActivityResultFragment to have one fragment receive the next activity result.
 */
package se.belveza.Infoping.Views;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;

import java.util.Date;

import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;

public class InfopingFragmentActivity extends FragmentActivity {

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(futureFragment != null){
            getSupportFragmentManager().beginTransaction().replace(R.id.main_activity_content_container, futureFragment.fragment, futureFragment.tag).commit();
            futureFragment = null;
        }
    }

    protected InfoPingApplication application;
    protected ProgressDialog currentProgressDialog;
    /**
     * Pending fragment and tag to place into the main content container on the next onPostResume.
     */
    protected FutureFragment futureFragment;
    /**
     * One-shot target for the next onActivityResult, cleared after delivery.
     */
    protected FutureFragment onActivityResultFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = ((InfoPingApplication)getApplicationContext());
    }

    private InfopingBroadcastReceiver infopingBroadcastReceiver = new InfopingBroadcastReceiver();

    @Override
    protected void onResume() {
        super.onResume();
        application.setCurrentActivity(this);
        registerReceiver();
    }

    @Override
    protected void onPause() {
        // The org key is stored under "current_top_group_org_key" in the private "prefs" file.
        // Nothing is written when there is no current top group.
        if(InfoPingApplication.getCurrentTopGroup() != null){
            SharedPreferences.Editor editor = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
            editor.putInt("current_top_group_org_key", InfoPingApplication.getCurrentTopGroup().getOrgKey())
                    .apply();
        }
        clearReferences();
        unregisterReceiver();
        super.onPause();
    }

    private void registerReceiver(){
        if(infopingBroadcastReceiver != null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("START_ANDROID_ACTIVITY");
            LocalBroadcastManager.getInstance(this).registerReceiver(infopingBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterReceiver(){
        // Any exception from unregistering is swallowed, so pause never fails here.
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(infopingBroadcastReceiver);
        } catch (Exception e){}
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences(){
        Activity currentActivity = application.getCurrentActivity();
        // The application's reference is cleared only if it is this activity. A newer activity
        // that already registered itself in its own onResume keeps its entry.
        if (currentActivity != null && currentActivity.equals(this)) {
            application.setCurrentActivity(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are forwarded to PermissionsManager so that its pending
        // PermissionsResultAction callbacks run, such as the phone call below.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(onActivityResultFragment != null){
            // The fragment gets the result directly, before the superclass call.
            onActivityResultFragment.fragment.onActivityResult(requestCode, resultCode, data);
            onActivityResultFragment = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class FutureFragment {
        public Fragment fragment;
        public String tag;

        public FutureFragment(Fragment fragment, String tag){
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    public class InfopingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The "type" extra picks the action, and the payload sits in a second extra whose key
            // is that same type string.
            switch (intent.getAction()){
                case "START_ANDROID_ACTIVITY": {
                    String type = intent.getStringExtra("type");
                    switch (type){
                        case "date": {
                            // Opens the calendar insert screen with the begin time taken from the
                            // Date extra in milliseconds, and marks the event busy.
                            Intent newIntent = new Intent(Intent.ACTION_INSERT)
                                    .setData(CalendarContract.Events.CONTENT_URI)
                                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                            ((Date)intent.getSerializableExtra(type)).getTime())
                                    .putExtra(CalendarContract.Events.AVAILABILITY,
                                            CalendarContract.Events.AVAILABILITY_BUSY);
                            startActivity(newIntent);
                        } break;

                        case "email": {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                                    .putExtra(Intent.EXTRA_EMAIL, new String[]{intent.getStringExtra(type)})
                                    .putExtra(Intent.EXTRA_SUBJECT, "")
                                    .putExtra(Intent.EXTRA_TEXT, "");
                            try {
                                // The chooser title is the address itself. If no app can handle
                                // the send, nothing happens.
                                startActivity(Intent.createChooser(emailIntent, intent.getStringExtra(type)));
                            } catch (ActivityNotFoundException e){
                            }
                        } break;

                        case "url": {
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(intent.getStringExtra(type)));
                            startActivity(Intent.createChooser(urlIntent, intent.getStringExtra(type)));
                        } break;

                        case "phone": {
                            // The number is called directly only after CALL_PHONE is granted; on
                            // denial nothing happens.
                            Intent activityIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:"+intent.getStringExtra(type)));
                            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(InfopingFragmentActivity.this,
                                    new String [] {Manifest.permission.CALL_PHONE},
                                    new PermissionsResultAction() {
                                        @Override
                                        public void onGranted() {
                                            startActivity(activityIntent);
                                        }

                                        @Override
                                        public void onDenied(String permission) {

                                        }
                                    });
                        } break;
                    }
                } break;
            }
        }
    }
}
