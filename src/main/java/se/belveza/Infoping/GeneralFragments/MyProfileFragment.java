/*
 * Shows and edits the signed-in user's profile. onCreateView binds the views, labels them from
 * LanguageStringSQLManager and requests the user record from user_get, whose callback fills the
 * name, phone and description fields and starts a background load of the avatar. Every tap goes
 * through onClick. The avatar opens an image picker whose result comes back through
 * onActivityResult. The language row opens a list that only records selectedLanguage. The
 * activity's save button posts the form to user_upd, and the web-login button posts to
 * login_confirm. A chosen language takes effect only after a successful save, in saveSuccess,
 * which also switches the app locale and moves to the group feed. Both AsyncTask inner classes
 * write avatarBitmap, which the save request reads.
 */
package se.belveza.Infoping.GeneralFragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import se.belveza.Infoping.Entities.Language;
import se.belveza.Infoping.Entities.Popup;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingFragment;
import se.belveza.Infoping.Views.MainView.MainActivity;

public class MyProfileFragment extends InfopingFragment implements View.OnClickListener {

    /**
     * View references bound once in onCreateView from fragment_my_account; the network callbacks
     * and bitmap tasks below write into them.
     */
    ImageView userAvatar;
    EditText userPhonenumberInput;
    EditText userNameInput;
    EditText userDescriptionInput;
    TextView languageSelectionHeader;
    TextView languageSelectionLanguage;
    Button confirmWebLoginButton;
    LinearLayout webLoginApprovedContainer;
    LinearLayout webLoginDisapprovedContainer;
    TextView approvedText;
    TextView disapprovedText;


    /**
     * Set by either bitmap task, so it holds the avatar loaded from the server's URL as well as
     * one the user picked. A save therefore re-sends the loaded avatar even when nothing new was
     * chosen. While it is null the save request carries no image property.
     */
    Bitmap avatarBitmap;

    /**
     * Loaded from the local database in onCreateView; the language dialog's item index maps one to
     * one onto this list.
     */
    ArrayList<Language> languages;
    /**
     * Chosen in the dialog but not yet saved; null means a save sends the language already stored
     * in the selectedLanguage preference.
     */
    Language selectedLanguage;

    /**
     * Created in setCorrectLanguageForViews and reused by saveSuccess to look up the confirmation
     * dialog texts.
     */
    LanguageStringSQLManager languageStringSQLManager;

    Context context;

    /**
     * Keys used here are selectedLanguage (default "en"), phoneNumber (default "") and userName.
     */
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        userAvatar = view.findViewById(R.id.my_account_fragment_avatar);
        userPhonenumberInput = view.findViewById(R.id.my_account_fragment_phonenumber_input);
        userNameInput = view.findViewById(R.id.my_account_fragment_name_input);
        userDescriptionInput = view.findViewById(R.id.my_account_fragment_description_input);
        languageSelectionHeader = view.findViewById(R.id.my_account_fragment_language_header);
        languageSelectionLanguage = view.findViewById(R.id.my_account_fragment_language_text);
        confirmWebLoginButton = view.findViewById(R.id.my_account_fragment_confirm_web_login_button);
        webLoginApprovedContainer = view.findViewById(R.id.my_account_fragment_web_login_approved_container);
        webLoginDisapprovedContainer = view.findViewById(R.id.my_account_fragment_web_login_disapproved_container);
        approvedText = view.findViewById(R.id.my_account_fragment_web_login_approved_text);
        disapprovedText = view.findViewById(R.id.my_account_fragment_web_login_disapproved_text);

        // The phone number is display only, and the user_upd request never sends it.
        userPhonenumberInput.setEnabled(false);

        // Must be set before setCorrectLanguageForViews and fetchUserData, which both read
        // preferences.
        sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Must be set before the language list and fetchUserData, which pass it to the database
        // manager, the token lookup and the dialogs.
        context = getActivity();

        userAvatar.setOnClickListener(this);
        languageSelectionLanguage.setOnClickListener(this);

        // Must be loaded before setCorrectLanguageForViews, which loops over it to find the
        // current language's native name.
        languages = new LanguageSQLManager(context).getAllLanguages();

        setCorrectLanguageForViews();

        // The request is asynchronous, so the inputs keep their hints until the response arrives.
        fetchUserData();

        ((MainActivity) getActivity()).newMessageButton.setVisibility(View.GONE);
        ((MainActivity) getActivity()).saveMyAccountButton.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).saveMyAccountButton.setOnClickListener(this);

        confirmWebLoginButton.setOnClickListener(this);


        return view;
    }

    /**
     * The save button belongs to MainActivity and was made visible in onCreateView, so it is
     * hidden again when this view goes away; onDetach repeats the same step.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).saveMyAccountButton.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).saveMyAccountButton.setVisibility(View.GONE);
    }

    /**
     * Every label comes from the language in the selectedLanguage preference, defaulting to "en",
     * including MainActivity's header and save button. The language row shows "English" unless a
     * list entry's ISO code matches that preference, in which case it shows that entry's native
     * name; with "de" stored and a Language whose getIso is "de", that Language's native name
     * replaces "English". MainActivity then relabels its own views.
     */
    public void setCorrectLanguageForViews()
    {
        languageStringSQLManager = new LanguageStringSQLManager(getActivity().getBaseContext(), sharedPreferences.getString("selectedLanguage", "en"));

        userPhonenumberInput.setHint(languageStringSQLManager.getLanguageString("v3_account", "txt_placeholder_number").getSelectedString());
        userNameInput.setHint(languageStringSQLManager.getLanguageString("v3_account", "txt_placeholder_name").getSelectedString());
        userDescriptionInput.setHint(languageStringSQLManager.getLanguageString("v3_account", "txt_placeholder").getSelectedString());
        languageSelectionHeader.setText(languageStringSQLManager.getLanguageString("settings_view", "language_header").getSelectedString());
        confirmWebLoginButton.setText(languageStringSQLManager.getLanguageString("settings_view", "send_web_login").getSelectedString());
        approvedText.setText(languageStringSQLManager.getLanguageString("settings_view", "web_login_successful").getSelectedString());
        disapprovedText.setText(languageStringSQLManager.getLanguageString("settings_view", "web_login_unsuccessful").getSelectedString());

        ((MainActivity) getActivity()).setHeaderTitle(languageStringSQLManager.getLanguageString("v3_menu", "lbl_myaccount").getSelectedString(), false);
        ((MainActivity) getActivity()).saveMyAccountButton.setText(languageStringSQLManager.getLanguageString("v3_general", "btn_save").getSelectedString());

        languageSelectionLanguage.setText("English");
        for (Language l : languages)
        {
            if (sharedPreferences.getString("selectedLanguage", "en").equals(l.getIso()))
            {
                languageSelectionLanguage.setText(l.getNativeName());
            }
        }

        ((MainActivity) getActivity()).setCorrectLanguageForViews();
    }

    /**
     * Posts {"Q": {token, user_phone_number}} to user_get, with the phone number taken from the
     * phoneNumber preference or "" if it is unset. A network exception shows only the connection
     * dialog. Otherwise any popup in A.popup is shown first, and then each key present in A.user
     * is copied into the form.
     */
    public void fetchUserData()
    {
        final JsonObject request = new JsonObject();
        final JsonObject Q = new JsonObject();

        Q.addProperty("token", InfoPingApplication.getToken_2(context));
        Q.addProperty("user_phone_number", sharedPreferences.getString("phoneNumber", ""));

        request.add("Q", Q);

        Ion.with(this).load(RandomHelper.newApiBaseURL +"user_get").setJsonObjectBody(request).asJsonObject().setCallback((exception, result) -> {
            if(exception != null){
                DialogUtils.showConnectionErrorDialog(context);
            }
            else
            {
                // The response is expected to carry an "A" object; popups and user data are both
                // read from it.
                if (result.getAsJsonObject("A").has("popup"))
                {
                    Popup p = Popup.parse(result.getAsJsonObject("A").getAsJsonObject("popup"));
                    DialogUtils.showPopupDialog(context, p);
                }
                Log.e("User response", result.toString());
                if (result.getAsJsonObject("A").has("user"))
                {
                    if (result.getAsJsonObject("A").getAsJsonObject("user").has("user_name"))
                    {
                        // The name is also stored under the userName preference before it is
                        // shown.
                        sharedPreferences.edit().putString("userName", result.getAsJsonObject("A").getAsJsonObject("user").get("user_name").getAsString()).apply();
                        userNameInput.setText(result.getAsJsonObject("A").getAsJsonObject("user").get("user_name").getAsString());
                    }

                    if (result.getAsJsonObject("A").getAsJsonObject("user").has("user_phone_number"))
                    {
                        JsonElement j = result.getAsJsonObject("A").getAsJsonObject("user").get("user_phone_number");
                        // A key present with a JSON null value clears the field, while a key
                        // absent altogether leaves the field as it was.
                        if (j != null && !(j instanceof JsonNull))
                        {
                            userPhonenumberInput.setText(j.getAsString());
                        }
                        else
                        {
                            userPhonenumberInput.setText("");
                        }
                    }

                    if (result.getAsJsonObject("A").getAsJsonObject("user").has("free_text"))
                    {
                        JsonElement j = result.getAsJsonObject("A").getAsJsonObject("user").get("free_text");
                        if (j != null && !(j instanceof JsonNull))
                        {
                            userDescriptionInput.setText(j.getAsString());
                        }
                        else
                        {
                            userDescriptionInput.setText("");
                        }
                    }

                    // The avatar is fetched only for a present, non-null URL; the bitmap arrives
                    // later in GenerateBitmapFromURL.onPostExecute.
                    if (result.getAsJsonObject("A").getAsJsonObject("user").has("user_image_url") && !result.getAsJsonObject("A").getAsJsonObject("user").get("user_image_url").isJsonNull())
                    {
                        new GenerateBitmapFromURL().execute(result.getAsJsonObject("A").getAsJsonObject("user").get("user_image_url").getAsString());
                    }
                }
            }
        });
    }

    /**
     * Dispatches by comparing the clicked view with the avatar, the language row, the activity's
     * save button and the web-login button; any other view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(userAvatar))
        {
            // Hands this fragment to the image dialog; onActivityResult below passes the EasyImage
            // result on to GenerateBitmapFromFile.
            DialogUtils.showGetImageDialog(null, this);
        }
        else if (v.equals(languageSelectionLanguage))
        {
            AlertDialog.Builder builder = null;
            // Lollipop and later get the Material light alert theme; older versions use the
            // default dialog theme.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {

                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            }
            else
            {
                builder = new AlertDialog.Builder(context);
            }

            // The names keep the list's order, so the dialog's which index can be used directly on
            // languages.
            CharSequence[] items = new CharSequence[languages.size()];

            for (int i = 0; i < languages.size(); i++)
            {
                items[i] = languages.get(i).getNativeName();
            }

            builder = builder.setItems(items, (dialog, which) -> {
                // The choice is only stored and shown here; the preference and the locale change
                // in saveSuccess, after the server accepts the save.
                selectedLanguage = languages.get(which);
                languageSelectionLanguage.setText(selectedLanguage.getNativeName());
            });

            builder.show();
        }
        else if (v.equals(((MainActivity) getActivity()).saveMyAccountButton))
        {
            final JsonObject request = new JsonObject();
            final JsonObject Q = new JsonObject();

            Q.addProperty("token", InfoPingApplication.getToken_2(context));
            Q.addProperty("user_name", userNameInput.getText().toString());
            Q.addProperty("free_text", userDescriptionInput.getText().toString());
            // Without a new choice, the save sends the stored preference, so the server keeps the
            // current language.
            Q.addProperty("lang", selectedLanguage != null ? selectedLanguage.getIso() : sharedPreferences.getString("selectedLanguage", "en"));

            // The avatar is sent as JPEG at quality 90 in Base64.DEFAULT form, which breaks the
            // text into lines with newline characters.
            if (avatarBitmap != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] imageBytes = baos.toByteArray();
                String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                Q.addProperty("image", encodedImage);
            }

            request.add("Q", Q);

            Ion.with(context).load(RandomHelper.newApiBaseURL +"user_upd").setJsonObjectBody(request).asJsonObject().setCallback((exception, result) -> {
                if(exception != null){
                    DialogUtils.showConnectionErrorDialog(context);
                }
                else
                {
                    Log.e("SaveUser response", result.toString());

                    // Status 0 means the save was refused: the server's error text is toasted and
                    // the screen stays. Any other status leads to saveSuccess.
                    if (result.getAsJsonObject("A").get("status").getAsInt() == 0)
                    {
                        Toast.makeText(context, result.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        saveSuccess();
                    }
                }
            });
        }
        else if (v.equals(confirmWebLoginButton))
        {
            final JsonObject request = new JsonObject();
            final JsonObject Q = new JsonObject();

            Q.addProperty("token", InfoPingApplication.getToken_2(context));

            request.add("Q", Q);

            Ion.with(context).load(RandomHelper.newApiBaseURL +"login_confirm").setJsonObjectBody(request).asJsonObject().setCallback((exception, result) -> {
                if(exception != null){
                    DialogUtils.showConnectionErrorDialog(context);
                }
                else
                {
                    Log.e("Login response", result.toString());

                    // Status 0 shows the server's error text and the disapproved box; any other
                    // status shows the approved box. Both boxes are set each time, so only one of
                    // them is visible.
                    if (result.getAsJsonObject("A").get("status").getAsInt() == 0)
                    {
                        Toast.makeText(context, result.getAsJsonObject("A").get("error").getAsString(), Toast.LENGTH_LONG).show();

                        webLoginDisapprovedContainer.setVisibility(View.VISIBLE);
                        webLoginApprovedContainer.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        webLoginDisapprovedContainer.setVisibility(View.INVISIBLE);
                        webLoginApprovedContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Runs only after user_upd returns a non-zero status. When a language was picked it becomes
     * the default Locale and the resources' configuration, is stored as the preference, and the
     * string cache is reset and pointed at it before MainActivity relabels itself. The dialog
     * texts come from languageStringSQLManager. The screen then switches to the group feed.
     */
    private void saveSuccess()
    {
        if (selectedLanguage != null)
        {
            // The Locale is built from the language's ISO code alone, with no country part.
            Locale locale = new Locale(selectedLanguage.getIso());
            Locale.setDefault(locale);
            Configuration config = getResources().getConfiguration();
            // Above Jelly Bean, setLocale is used, older versions assign config.locale. Both push
            // it through updateConfiguration.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            {
                config.setLocale(locale);
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            }
            else
            {
                config.locale = locale;
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            }

            // The preference is written first so that the next setCorrectLanguageForViews call
            // reads the new code; the cache reset and setLanguage then run before MainActivity
            // relabels its views.
            sharedPreferences.edit().putString("selectedLanguage", selectedLanguage.getIso()).apply();
            LanguageStringSQLManager.resetCache();
            LanguageStringSQLManager.setLanguage(selectedLanguage.getIso());

            ((MainActivity) getActivity()).setCorrectLanguageForViews();
        }

        String title = languageStringSQLManager.getLanguageString("v3_menu", "lbl_myaccount").getSelectedString();
        String message = languageStringSQLManager.getLanguageString("v3_popup", "txt_account_saved").getSelectedString();
        String button = languageStringSQLManager.getLanguageString("v3_popup", "btn_ok").getSelectedString();


        DialogUtils.showDialog(context, title, message, button, false);
        // Navigation happens right after the dialog is requested, so the dialog is shown over the
        // group feed.
        activity.attachGroupFeedFragment(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage decides from the request code whether the result is a picked image; errors are
        // only printed.
        EasyImage.handleActivityResult(requestCode,resultCode,data, getActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                e.printStackTrace();
            }

            @Override
            public void onImagesPicked(@NonNull List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is used, even when several are returned.
                new GenerateBitmapFromFile().execute(imagesFiles.get(0));
            }
        });
    }

    /**
     * Loads a picked file on a background thread and stores it as avatarBitmap. If loading fails,
     * the avatar and avatarBitmap stay as they were.
     */
    private class GenerateBitmapFromFile extends AsyncTask<File, Integer, Bitmap> {

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null)
            {
                avatarBitmap = bitmap;
                userAvatar.setImageBitmap(avatarBitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(File... files) {
            Bitmap bmp = null;
            try {
                // Picasso's get() blocks until the image is ready, so it runs here rather than on
                // the main thread. The image is cropped from the centre to 500 by 500 pixels.
                bmp = Picasso.with(context).load(files[0]).resize(500, 500).centerCrop().get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bmp;
        }
    }

    /**
     * Same as GenerateBitmapFromFile but for the user_image_url string from user_get; a failed
     * download leaves the current avatar in place.
     */
    private class GenerateBitmapFromURL extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null)
            {
                avatarBitmap = bitmap;
                userAvatar.setImageBitmap(avatarBitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            Bitmap bmp = null;
            try {
                bmp = Picasso.with(context).load(url[0]).resize(500, 500).centerCrop().get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bmp;
        }
    }
}
