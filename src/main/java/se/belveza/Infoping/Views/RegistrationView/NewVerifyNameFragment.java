/*
 * Second registration step: the user enters a display name, and a new PIN is then requested for
 * the phone number chosen in the previous step. The arguments Bundle carries data between steps.
 * It arrives with "phone_number" and possibly "user_name", gains the trimmed name here, and is
 * handed on to stepVerifyPin on success. The typed name is also saved in shared preferences, so it
 * reappears on a later visit when no name comes in the arguments.
 */
package se.belveza.Infoping.Views.RegistrationView;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingFragment;

public class NewVerifyNameFragment extends InfopingFragment implements View.OnClickListener {
    TextView headerText;         // Enter name text
    TextView welcomeText;
    EditText nameInput;
    Button nextButton;
    View backButton;

    // Shared preferences
    SharedPreferences sharedPreferences;

    //Dialog
    ProgressDialog pDialog;
    /**
     * Built once per view with the selected language, then reused for the dialog message and the
     * labels.
     */
    LanguageStringSQLManager languageStringSQLManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout from XML
        View v = inflater.inflate(R.layout.fragment_registration_name, container, false);

        // Shared preferences
        sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        languageStringSQLManager = new LanguageStringSQLManager(getActivity().getBaseContext(), sharedPreferences.getString("selectedLanguage", "en"));

        // Get the views
        welcomeText = (TextView) v.findViewById(R.id.new_verify_number_fragment_welcom_text);
        headerText = (TextView) v.findViewById(R.id.new_verify_number_fill_in_text);
        nameInput = (EditText) v.findViewById(R.id.new_verify_number_phone_input);
        nextButton = (Button) v.findViewById(R.id.new_verify_number_next_button);
        backButton = v.findViewById(R.id.back_button);
        // Goes through the activity's onBackPressed, which hides the keyboard before popping this
        // step off the back stack.
        backButton.setOnClickListener(b -> getActivity().onBackPressed());

        // Name input
        if (getArguments().containsKey("user_name")) {
            nameInput.setText(getArguments().getString("user_name"));
        } else {
            // Insert data from the last text input instace
            nameInput.setText(sharedPreferences.getString("registrationNameInput", ""));
        }

        // Set this as listener
        nextButton.setOnClickListener(this);

        // Create dialog
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(languageStringSQLManager.getLanguageString("overlay", "loading_data").getSelectedString());
        pDialog.setIndeterminate(false);
        // The dialog cannot be cancelled by the user, so only the request callback closes it.
        pDialog.setCancelable(false);

        // Set correct language
        setCorrectLanguageForViews();

        return v;
    }

    public void setCorrectLanguageForViews() {
        welcomeText.setText(languageStringSQLManager.getLanguageString("v3_registration", "lbl_reginfo").getSelectedString());
        headerText.setText(languageStringSQLManager.getLanguageString("v3_groups", "lbl_entername").getSelectedString());
        nextButton.setText(languageStringSQLManager.getLanguageString("v3_registration", "btn_next").getSelectedString());
    }

    @Override
    public void onClick(View v) {

        if (v.equals(nextButton)) {
            // An empty name, or one of only spaces, is ignored.
            if (nameInput.getText().toString().trim().isEmpty()) {
                return;
            }

            // Trimmed before saving and sending, so "  abc  " is stored and sent as "abc".
            String nameText = nameInput.getText().toString().trim();

            // save current text
            sharedPreferences.edit().putString("registrationNameInput", nameText).apply();

            // Send name with arguments-bundle
            getArguments().putString("user_name", nameText);

            // Show dialog
            pDialog.show();

            // Start request
            Request.getNewCode(getActivity(), getArguments().getString("phone_number"), (error, resultCode, pin, statusCode, resultObject) -> {
                // A result code of 1 means success and moves on with the same Bundle. When error
                // is set, the toast branch is skipped before resultObject is read.
                if (resultCode == 1) {
                    ((NewRegistrationActivity)getActivity()).stepVerifyPin(getArguments());
                } else if (!error && resultObject.getAsJsonObject("A").has("error")) {
                    // Shows the server's error text from the reply's "A" object; in every case the
                    // dialog is closed below.
                    Toast.makeText(getActivity().getBaseContext(), resultObject.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();
                }

                //Dismiss dialog
                pDialog.dismiss();
            });
        }
    }
}
