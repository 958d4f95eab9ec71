/*
 * Collects a four-digit SMS code through a hidden EditText and mirrors each typed character into
 * four separate digit TextViews. Once the fourth character arrives, it posts the code to the
 * "code_reg" endpoint along with the "phone_number" and "user_name" fragment arguments and some
 * device details. A status "1" reply that carries a token stores the token, saves the registration
 * state to the "prefs" file and hands the same arguments back to
 * NewRegistrationActivity.stepCompletion. A status "0" reply with an error shows a localized
 * wrong-code dialog that clears the input and reopens the keyboard. The dialog texts come from
 * setCorrectLanguageForViews, which runs at the end of onCreateView, before any request can be
 * sent.
 */
package se.belveza.Infoping.Views.RegistrationView;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragment;

public class NewVerifyPinFragment extends InfopingFragment {

    /**
     * Holds the real typed text; the four digit TextViews only display it and are rewritten on
     * every change.
     */
    EditText pinInput;

    /**
     * These are loaded once from the language database, so the network callback can build the
     * wrong-code dialog without another lookup.
     */
    String dialogHeader;
    String dialogContent;
    String dialogButtonText;

    TextView headerText, digitOne, digitTwo, digitThree, digitFour;
    ImageView backButton;
    SharedPreferences sharedPreferences;
    LanguageStringSQLManager languageStringSQLManager;
    /**
     * One dialog is reused for every request; because it is not cancelable, the back key cannot
     * dismiss it while a request is in flight.
     */
    ProgressDialog pDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration_pin, container, false);
        // SyncSplashActivity writes "selectedLanguage" to this same "prefs" file; "en" is used
        // when the key is absent.
        sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        languageStringSQLManager = new LanguageStringSQLManager(getActivity().getBaseContext(), sharedPreferences.getString("selectedLanguage", "en"));

        headerText = (TextView) v.findViewById(R.id.new_verify_pin_header);

        digitOne = (TextView) v.findViewById(R.id.new_verify_pin_code_input_digit_one);
        digitTwo = (TextView) v.findViewById(R.id.new_verify_pin_code_input_digit_two);
        digitThree = (TextView) v.findViewById(R.id.new_verify_pin_code_input_digit_three);
        digitFour = (TextView) v.findViewById(R.id.new_verify_pin_code_input_digit_four);

        pinInput = (EditText) v.findViewById(R.id.new_verify_pin_hidden_pin_input);
        backButton = (ImageView) v.findViewById(R.id.new_verify_pin_fragment_back_button);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        backButton.setOnClickListener(pressedView -> getActivity().onBackPressed());

        // Simulate a tap on the hidden input so it gets focus and the keyboard opens
        new Handler().postDelayed(() -> {
            pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        }, 200);

        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All four boxes are cleared first, so deleting a character leaves no stale digit
                // behind; for example, going from "123" to "12" blanks digitThree.
                String string = s.toString();

                digitOne.setText("");
                digitTwo.setText("");
                digitThree.setText("");
                digitFour.setText("");

                // An empty string, or one longer than four characters, matches no branch and
                // leaves all four boxes empty.
                if (string.length() == 1) {
                    digitOne.setText(string);
                } else if (string.length() == 2) {
                    digitOne.setText(string.substring(0, 1));
                    digitTwo.setText(string.substring(1, 2));
                } else if (string.length() == 3) {
                    digitOne.setText(string.substring(0, 1));
                    digitTwo.setText(string.substring(1, 2));
                    digitThree.setText(string.substring(2, 3));
                } else if (string.length() == 4) {
                    digitOne.setText(string.substring(0, 1));
                    digitTwo.setText(string.substring(1, 2));
                    digitThree.setText(string.substring(2, 3));
                    digitFour.setText(string.substring(3, 4));
                    // This runs on every change that leaves exactly four characters, so editing
                    // back to four characters sends the code again.
                    registerWithCode(string);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setCorrectLanguageForViews();
        return v;
    }

    public void setCorrectLanguageForViews() {
        // Each string is looked up by a section and key pair in the language chosen when the
        // manager was constructed.
        headerText.setText(languageStringSQLManager.getLanguageString("v3_smscode", "lbl_smscode").getSelectedString());
        dialogHeader = languageStringSQLManager.getLanguageString("settings_reg_step2", "wrong_code").getSelectedString();
        dialogContent = languageStringSQLManager.getLanguageString("v3_registration", "lbl_tryagain").getSelectedString();
        dialogButtonText = languageStringSQLManager.getLanguageString("v1_reg", "btn_ok").getSelectedString();
    }

    public void registerWithCode(String code) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
        JsonObject json = new JsonObject();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("code", code);
        String phoneNumber = getArguments().getString("phone_number");
        jsonObject.addProperty("phone_number", phoneNumber);
        String userName = getArguments().getString("user_name");
        jsonObject.addProperty("user_name", userName);
        GregorianCalendar gc = new GregorianCalendar();
        // getRawOffset leaves out daylight saving, and the conversion to hours truncates. For
        // example, +5:30 (19,800,000 ms) is sent as 5.
        int offsetInMillis = gc.getTimeZone().getRawOffset();
        jsonObject.addProperty("time_zone", TimeUnit.HOURS.convert(offsetInMillis, TimeUnit.MILLISECONDS));
        jsonObject.addProperty("device_token", FirebaseInstanceId.getInstance().getToken());
        jsonObject.addProperty("phone_name", "Android");

        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        jsonObject.addProperty("app_version", pInfo.versionName);
        jsonObject.addProperty("lang", sharedPreferences.getString("selectedLanguage", "en"));
        jsonObject.addProperty("os", "droid");
        // The request fields are wrapped in a "Q" object, and the reply is read from its "A"
        // object.
        json.add("Q", jsonObject);
        pDialog.setMessage("");
        // The dialog is shown before the request and dismissed first thing in the callback, on
        // both success and failure.
        pDialog.show();
        Ion.with(getActivity().getBaseContext())
                .load(RandomHelper.newApiBaseURL + "code_reg")
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback((e, result) -> {
                    pDialog.dismiss();
                    // A non-null exception means the request or the JSON parsing failed; only a
                    // generic connection dialog is shown, and the typed code stays in place.
                    if (e != null) {
                        DialogUtils.showConnectionErrorDialog(getActivity());
                    } else {
                        if (result.getAsJsonObject("A").get("status").getAsString().equals("1")) {
                            // Registration completes only on a status "1" reply that includes a
                            // token. The token is stored, and then the flag, phone number and
                            // msg_setting JSON are saved before moving to the next step.
                            if (result.getAsJsonObject("A").has("token")) {
                                InfoPingApplication.storeToken(getActivity(), result.getAsJsonObject("A").get("token").getAsString());
                                // Each value is written with its own edit and apply.
                                sharedPreferences.edit().putBoolean("isRegistered", true).apply();
                                sharedPreferences.edit().putString("phoneNumber", getArguments().getString("phone_number")).apply();
                                sharedPreferences.edit().putString("msgSettings", result.getAsJsonObject("A").get("msg_setting").getAsJsonObject().toString()).apply();
                                ((NewRegistrationActivity) getActivity()).stepCompletion(getArguments());
                            } else if (result.getAsJsonObject("A").get("status").getAsString().equals("0")) {
                                if (result.getAsJsonObject("A").has("error")) {
                                    Toast.makeText(getActivity().getBaseContext(), result.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else if (result.getAsJsonObject("A").get("status").getAsString().equals("0")) {
                            // A status "0" reply without an "error" field shows nothing and leaves
                            // the code in the input.
                            if (result.getAsJsonObject("A").has("error")) {
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                dialog.setContentView(R.layout.custom_dialog);

                                TextView header = (TextView) dialog.findViewById(R.id.custom_dialog_header_text);
                                TextView content = (TextView) dialog.findViewById(R.id.custom_dialog_content_text);
                                Button button = (Button) dialog.findViewById(R.id.custom_dialog_button);

                                header.setText(dialogHeader);
                                content.setText(dialogContent);
                                button.setText(dialogButtonText);

                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // Clearing the text fires onTextChanged with an empty
                                        // string, which blanks all four boxes. The delayed
                                        // synthetic tap then focuses the input again so a new code
                                        // can be typed.
                                        pinInput.setText("");
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                                pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                                            }
                                        }, 200);
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                });
    }
}
