/*
 * First registration step: the user picks a country and types a local number, and the combined
 * number is sent to the server to look up an existing user name. initSpinner fills the spinner
 * from the stored country codes and preselects the SIM's country, or the locale's country when the
 * SIM reports none. Each selection writes its prefix onto countryCodeButton, whose text onClick
 * then puts in front of the number. On success the number and the returned name go into the
 * arguments Bundle, which is passed to stepVerifyName. The raw input is saved in preferences and
 * restored when the view is recreated.
 */
package se.belveza.Infoping.Views.RegistrationView;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.belveza.Infoping.Entities.CountryCode;
import se.belveza.Infoping.Helpers.SQLiteManagers.CountryCodeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Request.Request;
import se.belveza.Infoping.Views.InfopingFragment;

/**
 * @see NewRegistrationActivity for detailed description
 */
public class NewVerifyNumberFragment extends InfopingFragment implements View.OnClickListener {

    TextView enterPhonenumberHeaderText; // Enter phone nummer text
    TextView welcomeText;
    EditText phoneNumberInput; //Phonenummer input
    Button nextButton; //Next button

    // Shared preferences
    SharedPreferences sharedPreferences;

    //Dialog
    ProgressDialog pDialog;

    //InfoPing CountryCode objects
    Button countryCodeButton;
    /**
     * Selecting an entry here changes countryCodeButton's text, so the button only shows the
     * current prefix.
     */
    Spinner countryCodeSpinner;
    LanguageStringSQLManager languageStringSQLManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout from XML
        View v = inflater.inflate(R.layout.fragment_registration_number, container, false);

        // Shared preferences
        sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Used for the loading message in onClick; setCorrectLanguageForViews builds its own
        // instance with the same language.
        languageStringSQLManager = new LanguageStringSQLManager(getActivity().getBaseContext(), sharedPreferences.getString("selectedLanguage", "en"));

        // Get the views
        welcomeText = (TextView) v.findViewById(R.id.new_verify_number_fragment_welcom_text);
        enterPhonenumberHeaderText = (TextView) v.findViewById(R.id.new_verify_number_fill_in_text);
        countryCodeButton = (Button) v.findViewById(R.id.new_verify_number_country_code_button);
        phoneNumberInput = (EditText) v.findViewById(R.id.new_verify_number_phone_input);
        nextButton = (Button) v.findViewById(R.id.new_verify_number_next_button);
        countryCodeSpinner = (Spinner) v.findViewById(R.id.new_verify_number_country_code_spinner);

        // Phone number input
        phoneNumberInput.setText(sharedPreferences.getString("registrationPhonenumberInput", ""));

        // Set this as listener
        nextButton.setOnClickListener(this);

        // Create dialog
        pDialog = new ProgressDialog(getActivity());
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        // Set correct language
        setCorrectLanguageForViews();

        // Init spinner
        initSpinner();

        return v;
    }

    public void setCorrectLanguageForViews() {

        // Reads the same "selectedLanguage" preference as the field above, with "en" as the
        // default.
        LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(getActivity().getBaseContext(), sharedPreferences.getString("selectedLanguage", "en"));
        welcomeText.setText(languageStringSQLManager.getLanguageString("v3_registration", "lbl_reginfo").getSelectedString());
        enterPhonenumberHeaderText.setText(languageStringSQLManager.getLanguageString("v3_registration", "lbl_reginfo2").getSelectedString());
        nextButton.setText(languageStringSQLManager.getLanguageString("v3_registration", "btn_next").getSelectedString());
    }

    @Override
    public void onClick(View v) {

        if (v.equals(nextButton)) {

            // Check text
            if (phoneNumberInput.getText().toString().length() <= 0) {
                return;
            }

            String localPhoneNumber = phoneNumberInput.getText().toString();

            // remove zero at the beginn of number
            if (localPhoneNumber.substring(0, 1).equals("0")) {
                // Only one leading zero is removed: "0701" becomes "701", and "00701" becomes
                // "0701". The length check above ensures substring(0, 1) has a character to read.
                localPhoneNumber = localPhoneNumber.substring(1);
            }

            // save current text
            sharedPreferences.edit().putString("registrationPhonenumberInput", phoneNumberInput.getText().toString()).apply();

            // The prefix is read from the button, so it is whatever the last spinner selection
            // wrote there. For example, button text "+1" and input "0555" give "+1555".
            String phoneNumberWithCountryCode = countryCodeButton.getText().toString() + localPhoneNumber;

            // Send phone nummer with arguments-bundle
            getArguments().putString("phone_number", phoneNumberWithCountryCode);

            // Show dialog
            pDialog.setMessage(languageStringSQLManager.getLanguageString("overlay", "loading_data").getSelectedString());
            // The dialog cannot be cancelled, so the request callback is what closes it.
            pDialog.show();

            // Start request
            Request.getUserName(getActivity(), phoneNumberWithCountryCode, (error, resultCode, name, statusCode, resultObject) -> {
                // A result code of 1 counts as success. The name step checks only whether
                // "user_name" is present, so the value stored here takes priority there over the
                // saved draft.
                if (resultCode == 1) {

                    // All is good, show the name input step
                    getArguments().putString("user_name", name);
                    ((NewRegistrationActivity)getActivity()).stepVerifyName(getArguments());
                } else if (!error && resultObject.getAsJsonObject("A").has("error")) {
                    // Shown only when there was no connection error and the reply's "A" object
                    // carries an "error" string.
                    Toast.makeText(getActivity().getBaseContext(), resultObject.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();
                }

                // Dismiss dialog at the end
                pDialog.dismiss();
            });
        }
    }

    public void initSpinner() {

        // Init array list for the spinner items
        ArrayList<CountryCodeSpinnerItem> countryCodeSpinnerItems = new ArrayList<>();

        // Collect all country codes
        List<CountryCode> countryCodeArrayList = new CountryCodeSQLManager(getActivity()).getAllCountryCodes();

        // Get user country
        String userCountry;
        // The SIM's ISO country code is tried first, and an empty value falls back to the default
        // locale's country; the match below ignores case.
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        userCountry = tm.getSimCountryIso();
        if (userCountry.isEmpty()) {
            userCountry = Locale.getDefault().getCountry();
        }

        // Build the spinner items and find the index of the user's country
        int ix = 0;
        // Stays 0 when no code matches the user's country, so the first entry is preselected; if
        // several entries match, the last one wins.
        int locationIndex = 0;
        for (CountryCode countryCode : countryCodeArrayList) {
            // Gives the button the first prefix up front, so it shows a value before any selection
            // event arrives.
            if (ix == 0) {
                countryCodeButton.setText(countryCode.getPrefix());
            }

            if (userCountry.equalsIgnoreCase(countryCode.getIso())) {
                locationIndex = ix;
            }

            countryCodeSpinnerItems.add(new CountryCodeSpinnerItem(countryCode));
            ix++;
        }

        // Spinner view adapter
        final CountryCodeSpinnerAdapter countryCodeSpinnerAdapter = new CountryCodeSpinnerAdapter(countryCodeSpinnerItems, getActivity().getBaseContext());
        countryCodeSpinner.setAdapter(countryCodeSpinnerAdapter);
        // Every selection, including the one made by setSelection below, copies that entry's
        // prefix onto the button.
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CountryCode cc = ((CountryCodeSpinnerItem)countryCodeSpinnerAdapter.getItem(position)).getCountryCode();
                countryCodeButton.setText(cc.getPrefix());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Preselect
        countryCodeSpinner.setSelection(locationIndex);
    }

}
