/*
 * Shows a static confirmation screen. onCreate inflates the layout, finds three text views, gives
 * each the same typeface from RandomHelper, wires the button, and then fills all three texts from
 * the language-string store. Pressing the button hands result code 1 back to whichever activity
 * started this one for a result, then closes the screen.
 */
package se.belveza.Infoping.OldVersion;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingActivity;

public class RegistrationCompleteActivity extends InfopingActivity {

    /**
     * Set once in onCreate. setCorrectLanguageForViews writes to them, so it must only run after
     * the findViewById calls.
     */
    TextView goodJobLabel, infoText, okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_complete);
        goodJobLabel = (TextView) findViewById(R.id.registration_complete_activity_good_job);
        infoText = (TextView) findViewById(R.id.registration_complete_activity_info);
        okButton = (TextView) findViewById(R.id.registration_complete_activity_ok_button);

        goodJobLabel.setTypeface(RandomHelper.openSansRegular(this));
        infoText.setTypeface(RandomHelper.openSansRegular(this));
        okButton.setTypeface(RandomHelper.openSansRegular(this));
        okButton.setOnClickListener(this::okButtonPressed);

        setCorrectLanguageForViews();
    }

    public void okButtonPressed(View view) {
        // The result is set before finish so the caller receives 1 instead of the default
        // cancelled code.
        setResult(1);
        finish();
    }

    public void setCorrectLanguageForViews() {
        // Every lookup uses section "v1_reg" with a per-view key and displays getSelectedString of
        // the returned entry.
        LanguageStringSQLManager manager = new LanguageStringSQLManager(this);
        goodJobLabel.setText(manager.getLanguageString("v1_reg", "txt_3").getSelectedString());
        infoText.setText(manager.getLanguageString("v1_reg", "txt_4").getSelectedString());
        okButton.setText(manager.getLanguageString("v1_reg", "btn_ok").getSelectedString());
    }
}
