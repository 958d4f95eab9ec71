/*
 * Shows another group member's profile, starting from a GroupMember passed in the "user" intent
 * extra. onCreate first fills the title, phone number and name from local data, then fetchUserData
 * posts the token and phone number to the "user_get" endpoint. The reply's "A" object updates the
 * text fields and may start GenerateBitmapFromURL. That task loads the avatar on a worker thread
 * and sets it back on the UI thread. A connection error shows a dialog and keeps the locally
 * filled values.
 */
package se.belveza.Infoping.Views.OtherProfileView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.DialogUtils;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;
import se.belveza.Infoping.R;
import se.belveza.Infoping.Views.InfopingActivity;

public class ProfileActivity extends InfopingActivity {
    ImageView avatarImageView;
    Context context;
    TextView phoneNumberTextView;
    TextView nameTextView;
    TextView descriptionTextView;
    /**
     * Supplies both the initial display values and the phone number that fetchUserData uses as its
     * lookup key, so it must be set before that call.
     */
    GroupMember user;
    TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        titleText = (TextView) findViewById(R.id.profile_activity_title);
        avatarImageView = (ImageView) findViewById(R.id.profile_activity_avatar);
        phoneNumberTextView = (TextView) findViewById(R.id.profile_activity_phonenumber_input);
        nameTextView = (TextView) findViewById(R.id.profile_activity_name_input);
        descriptionTextView = (TextView) findViewById(R.id.profile_activity_description_input);
        context = this;

        LanguageStringSQLManager languageStringSQLManager = new LanguageStringSQLManager(this);
        titleText.setText(languageStringSQLManager.getLanguageString("sp3_profile", "title").getSelectedString());

        Intent intent = getIntent();
        // Callers must put a GroupMember under "user", because it is used right away on the next
        // lines.
        user = (GroupMember)intent.getSerializableExtra("user");

        phoneNumberTextView.setText(user.getPhoneNumber());
        nameTextView.setText(user.getUserName());

        // Runs after the local values are shown, so the screen has content while the request is
        // pending and keeps it if the request fails.
        fetchUserData();
    }

    public void fetchUserData() {
        // The request body has the shape {"Q": {"token": ..., "user_phone_number": ...}}, and the
        // reply is read from its "A" object.
        JsonObject json = new JsonObject();
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("token", InfoPingApplication.getToken_2(context));
        jsonParams.addProperty("user_phone_number", user.getPhoneNumber());
        json.add("Q", jsonParams);

        Ion.with(this).load(RandomHelper.newApiBaseURL + "user_get").setJsonObjectBody(json).asJsonObject().setCallback((e, response) -> {
            // The exception is checked first, so response is only read after a successful request.
            if (e != null) {
                DialogUtils.showConnectionErrorDialog(context);
                return;
            }

            Log.e("User response", response.toString());

            // A missing or JSON-null "user" leaves every field as it is. Otherwise each field is
            // replaced only when its own key is present, and the description and image only when
            // theirs is not JSON null either.
            if (response.getAsJsonObject("A").has("user") && !response.getAsJsonObject("A").get("user").isJsonNull()) {
                if (response.getAsJsonObject("A").getAsJsonObject("user").has("user_name")) {
                    nameTextView.setText(response.getAsJsonObject("A")
                            .getAsJsonObject("user")
                            .get("user_name")
                            .getAsString());
                }

                if (response.getAsJsonObject("A").getAsJsonObject("user").has("user_phone_number")) {
                    phoneNumberTextView.setText(response.getAsJsonObject("A")
                            .getAsJsonObject("user")
                            .get("user_phone_number")
                            .getAsString());
                }

                if (response.getAsJsonObject("A").getAsJsonObject("user").has("free_text") && !response.getAsJsonObject("A").getAsJsonObject("user").get("free_text").isJsonNull()) {
                    descriptionTextView.setText(response.getAsJsonObject("A")
                            .getAsJsonObject("user")
                            .get("free_text")
                            .getAsString());
                }

                // Only a present, non-null URL starts a load; otherwise the current avatar stays.
                if (response.getAsJsonObject("A").getAsJsonObject("user").has("user_image_url") && !response.getAsJsonObject("A").getAsJsonObject("user").get("user_image_url").isJsonNull()) {
                    // Update Avatar image
                    new GenerateBitmapFromURL()
                            .execute(response.getAsJsonObject("A")
                                    .getAsJsonObject("user")
                                    .get("user_image_url")
                                    .getAsString());
                }
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler, and only performs the normal back
     * navigation.
     */
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    // Loads the avatar bitmap from a URL in the background
    private class GenerateBitmapFromURL extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A failed load leaves the avatar that is already shown in place.
            if (bitmap != null) {
                avatarImageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // Picasso's get() loads synchronously, which is why it runs in doInBackground; the
                // image is scaled and center-cropped to 500 by 500 pixels.
                return Picasso.with(context).load(params[0]).resize(500, 500).centerCrop().get();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException, and the null result makes onPostExecute skip the
            // update.
            return null;
        }
    }
}
