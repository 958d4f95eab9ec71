/*
 * Shows an info text and an update button, both in Open Sans from RandomHelper and worded from
 * LanguageStringSQLManager under the v3_upgrade keys. Pressing the button asks the system to view
 * the store page for this app's own package.
 */
package se.belveza.Infoping.Views.UpgradeAppView;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingActivity;

/**
 * Shown when the server's min_version is above this version. The button opens the app's store page.
 */
public class UpgradeAppActivity extends InfopingActivity {

    TextView infoText, updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls, which would otherwise return null.
        setContentView(R.layout.activity_upgrade_app);
        infoText = (TextView) findViewById(R.id.upgrade_app_activity_info);
        updateButton = (TextView) findViewById(R.id.upgrade_app_activity_update_button);

        infoText.setTypeface(RandomHelper.openSansRegular(this));
        updateButton.setTypeface(RandomHelper.openSansRegular(this));
        // The method reference works because updateButtonPressed takes a View, matching the click
        // listener's signature.
        updateButton.setOnClickListener(this::updateButtonPressed);

        LanguageStringSQLManager manager = new LanguageStringSQLManager(this);
        infoText.setText(manager.getLanguageString("v3_upgrade", "txt_info").getSelectedString());
        updateButton.setText(manager.getLanguageString("v3_upgrade", "btn_update").getSelectedString());
    }

    public void updateButtonPressed(View view) {
        // The page is chosen by getPackageName, so it follows the installed application id. The
        // view argument is ignored.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }
}
