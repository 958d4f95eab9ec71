/*
 * Shows a spinning indicator, saves the device locale's language as "selectedLanguage", and starts
 * SyncHelper.performSync with this activity as both the completion and the failure listener. When
 * sync completes, it compares the reported version with the app's versionName parsed as a float.
 * It then opens the upgrade screen, the registration flow, or the main screen, moving any stored
 * "registrationCode" into the token store first. A failed sync just closes the activity.
 */
package se.belveza.Infoping.Views.RegistrationView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.Locale;

import se.belveza.Infoping.Helpers.SQLiteManagers.CountryCodeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.DeliveryTypeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.Helpers.SyncHelper;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingActivity;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.UpgradeAppView.UpgradeAppActivity;

public class SyncSplashActivity extends InfopingActivity implements SyncHelper.OnSyncCompleteListener, SyncHelper.OnSyncFailedListener {

    SharedPreferences sharedPreferences;
    LanguageSQLManager languageSQLManager;
    LanguageStringSQLManager languageStringSQLManager;
    CountryCodeSQLManager countryCodeSQLManager;
    DeliveryTypeSQLManager deliveryTypeSQLManager;

    ImageView loadingIndicator;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sharedPreferences = getSharedPreferences("prefs", MODE_PRIVATE);

        languageSQLManager = new LanguageSQLManager(this);
        languageStringSQLManager = new LanguageStringSQLManager(this);
        countryCodeSQLManager = new CountryCodeSQLManager(this);
        deliveryTypeSQLManager = new DeliveryTypeSQLManager(this);

        context = this;

        loadingIndicator = (ImageView) findViewById(R.id.splash_activity_loading_indicator);
        // Rotates the image around its own centre from 0 to 360 degrees every 1.5 s, forever; the
        // linear interpolator keeps the speed constant.
        RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1500);
        loadingIndicator.startAnimation(rotate);

        // When this extra is true, the activity keeps showing the spinner without syncing or
        // navigating anywhere.
        if (getIntent().getBooleanExtra("shouldNotDoShit", false)) {
            return;
        } else {
            // Each launch overwrites the stored language with the device locale's language code,
            // for example "sv". NewVerifyPinFragment reads this same key.
            sharedPreferences.edit().putString("selectedLanguage", Locale.getDefault().getLanguage()).apply();
            SyncHelper.performSync(context, this, this);
        }
    }

    @Override
    public void syncComplete(float versionCode) {
        loadingIndicator.setAnimation(null);
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The versionName is parsed as a float, so "2.1" becomes 2.1, and a reported 2.2 opens the
        // upgrade screen. This branch does not call finish, so the splash stays in the back stack.
        if (versionCode > Float.parseFloat(pInfo.versionName)) {
            // A newer version is available; send the user to the upgrade screen
            Intent intent = new Intent(this, UpgradeAppActivity.class);
            startActivity(intent);
        } else if (sharedPreferences.getString("registrationCode", "").isEmpty()) {
            Intent intent = new Intent(context, NewRegistrationActivity.class);
            startActivity(intent);
            finish();
        } else {
            InfoPingApplication.storeToken(this, sharedPreferences.getString("registrationCode", ""));
            // Clearing the code and setting isRegistered happen in a single apply, once the code
            // has been handed to storeToken.
            sharedPreferences.edit().putString("registrationCode", "").putBoolean("isRegistered", true).apply();
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void syncFailed() {
        // A failed sync closes the splash without showing any message.
        finish();
    }
}
