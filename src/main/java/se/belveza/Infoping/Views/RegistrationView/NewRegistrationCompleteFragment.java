/*
 * Final registration screen: it shows a localized header, up to three bullet lines and a start
 * button, and at the same time saves the name collected in earlier steps to the server. The
 * arguments Bundle passed along the registration steps must carry "user_name". The start button
 * opens MainActivity and finishes the registration activity. The update request repeats itself
 * after a delay until a reply comes back without a connection error.
 */
package se.belveza.Infoping.Views.RegistrationView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingFragment;
import se.belveza.Infoping.Views.MainView.MainActivity;

/**
 * @see NewRegistrationActivity for detailed description
 */
public class NewRegistrationCompleteFragment extends InfopingFragment {

    TextView header;
    TextView bulletOneText;
    LinearLayout bulletOneContainer;
    LinearLayout bulletTwoContainer;
    LinearLayout bulletThreeContainer;
    TextView bulletTwoText;
    TextView bulletThreeText;
    Button getStartedButton;

    /**
     * Binds every view before setCorrectLanguageForViews, which first writes the labels and then
     * reads them back. The name update is fired on every creation of this view, so recreating the
     * fragment sends it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout from XML
        View v = inflater.inflate(R.layout.fragment_new_registration_complete, container, false);

        // Get the views
        header = (TextView) v.findViewById(R.id.new_registration_complete_header);
        bulletOneText = (TextView) v.findViewById(R.id.new_registration_complete_bullet_one_text);
        bulletTwoText = (TextView) v.findViewById(R.id.new_registration_complete_bullet_two_text);
        bulletThreeText = (TextView) v.findViewById(R.id.new_registration_complete_bullet_three_text);
        getStartedButton = (Button) v.findViewById(R.id.new_registration_complete_get_started_button);
        bulletOneContainer = (LinearLayout) v.findViewById(R.id.new_registration_complete_bullet_one);
        bulletTwoContainer = (LinearLayout) v.findViewById(R.id.new_registration_complete_bullet_two);
        bulletThreeContainer = (LinearLayout) v.findViewById(R.id.new_registration_complete_bullet_three_container);

        // Insert correct language
        setCorrectLanguageForViews();

        // Next button click
        getStartedButton.setOnClickListener(v1 -> {
            // Create a new intent
            Intent intent = new Intent(getActivity(), MainActivity.class);

            // Open the activity
            startActivity(intent);

            // Kill this activity (registration)
            getActivity().finish();
        });

        // Update user name
        updateUserName();

        return v;
    }

    /**
     * This sends and saves the given name to the API, retrying on connection errors.
     */
    private void updateUserName() {

        // Send update user request
        Request.updateUser(getActivity(), getArguments().getString("user_name"), null, new Request.RequestCallback<Boolean>() {
            // Only the error flag is looked at, so any reply without a connection error ends the
            // retries, whatever its result code or value.
            @Override
            public void onResult(boolean error, int resultCode, Boolean aBoolean, int statusCode, JsonObject responseObject) {
                if (error) {
                    // write some warning, and try again
                    Log.w(getClass().getSimpleName(), "Update user connection error. Retrying in 1000ms");
                    // The no-argument Handler posts to the current thread's looper. Because the
                    // retry calls updateUserName itself, failures repeat once per second with no
                    // limit.
                    Handler handler = new Handler();
                    handler.postDelayed(NewRegistrationCompleteFragment.this::updateUserName, 1000);
                }
            }
        });

    }

    /**
     * This function uses language strings for the labels
     */
    public void setCorrectLanguageForViews() {

        // The language code comes from the "selectedLanguage" preference in "prefs" and falls back
        // to "en" when it is unset.
        LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(getActivity().getBaseContext(), getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("selectedLanguage", "en"));

        // Update views
        header.setText(languageStringSQLManager.getLanguageString("v3_regdone", "lbl_header").getSelectedString());
        // The bullet texts must be set here, before the checks below read them to decide
        // visibility.
        bulletOneText.setText(languageStringSQLManager.getLanguageString("v3_regdone", "lbl_bullet1").getSelectedString());
        bulletTwoText.setText(languageStringSQLManager.getLanguageString("v3_regdone", "lbl_bullet2").getSelectedString());
        bulletThreeText.setText(languageStringSQLManager.getLanguageString("v3_regdone", "lbl_bullet3").getSelectedString());
        getStartedButton.setText(languageStringSQLManager.getLanguageString("v3_regdone", "btn_done").getSelectedString());

        // Each empty bullet hides its own container.
        if (bulletOneText.getText().equals("")) {
            bulletOneContainer.setVisibility(View.GONE);
        }
        if (bulletTwoText.getText().equals("")) {
            bulletTwoContainer.setVisibility(View.GONE);
        }
        if (bulletThreeText.getText().equals("")) {
            bulletThreeContainer.setVisibility(View.GONE);
        }
    }

}
