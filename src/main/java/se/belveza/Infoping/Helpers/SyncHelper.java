/*
 * Keeps the local language, language string, country code and delivery type tables in step with a
 * server. performSync picks the path from the stored lastSync value. On first run the bundled
 * basedata.json is parsed as if it were a server reply; otherwise the server is asked for changes
 * since lastSync. Both paths meet in parseJsonData, which pulls the lists out of the reply's A
 * object and hands them to AddDataToLocalDatabase. That AsyncTask writes the rows in the
 * background, then saves the new timestamp and calls the completion listener.
 */
package se.belveza.Infoping.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;

import se.belveza.Infoping.Entities.CountryCode;
import se.belveza.Infoping.Entities.DeliveryType;
import se.belveza.Infoping.Entities.Language;
import se.belveza.Infoping.Entities.LanguageString;
import se.belveza.Infoping.Helpers.SQLiteManagers.BaseSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.CountryCodeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.DeliveryTypeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.InfoPingApplication;

public class SyncHelper {

    /**
     * The server request on first run is made inside the bundled-data callback, which runs after
     * the database task has applied its lastSync edit, so it asks for changes since the bundled
     * timestamp. The first-run branch calls onSyncCompleteListener without a null check.
     */
    public static void performSync(Context context, OnSyncCompleteListener onSyncCompleteListener, OnSyncFailedListener onSyncFailedListener) {
        final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (prefs.getString("lastSync", "").isEmpty()) {
            // First run: load the bundled data, then fetch updates from the server without callbacks
            parseJsonData(context, prefs, getDefaultLanguage(context), minVersion -> {
                onSyncCompleteListener.syncComplete(minVersion);
                requestLanguage(context, prefs.getString("lastSync", ""), null, null);
            });
        } else {
            requestLanguage(context, prefs.getString("lastSync", ""), onSyncCompleteListener, onSyncFailedListener);
        }
    }


    /**
     * Posts {"Q":{"last_update":lastUpdate}} to the start_upd endpoint, and Ion runs the callback
     * once the reply arrives. A transport error, or a status other than "1" under A, reports
     * failure when a listener was given. Status "1" passes the whole reply on to parseJsonData.
     */
    private static void requestLanguage(final Context context, final String lastUpdate, final OnSyncCompleteListener onSyncCompleteListener, final OnSyncFailedListener onSyncFailedListener) {
        JsonObject q = new JsonObject();
        q.addProperty("last_update", lastUpdate);

        JsonObject jsonRequest = new JsonObject();
        jsonRequest.add("Q", q);


        Ion.with(context)
                .load(RandomHelper.newApiBaseURL + "start_upd")
                .setJsonObjectBody(jsonRequest)
                .asJsonObject().setCallback((e, result) -> {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            if (e != null) {
                e.printStackTrace();
                if (onSyncFailedListener != null) {
                    onSyncFailedListener.syncFailed();
                }
            } else {
                Log.e("Sync-Response", result.toString());
                JsonObject answer = result.getAsJsonObject("A");
                String status = answer.get("status").getAsString();
                if (status.equals("1")) {
                    parseJsonData(context, prefs, result, onSyncCompleteListener);
                } else {
                    if (onSyncFailedListener != null) {
                        onSyncFailedListener.syncFailed();
                    }
                }
            }
        });
    }

    /**
     * parseJsonData reads its lists from the A member, so the bundled asset must carry them there,
     * just as a server reply does.
     */
    public static JsonObject getDefaultLanguage(final Context context) {
        String jsonString = loadJsonDataFromAssets(context);
        return new JsonParser().parse(jsonString).getAsJsonObject();
    }


    /**
     * Reads basedata.json from the app assets in a single read sized by available() and decodes it
     * as UTF-8; an IOException gives null.
     */
    private static String loadJsonDataFromAssets(final Context context) {
        String json = "";
        try {
            InputStream is = context.getAssets().open("basedata.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Reads answer.listKey.itemKey. A list holding one entry may arrive as a bare object instead of
     * an array; it is wrapped in an array so the database step always iterates arrays. An absent or
     * null list gives an empty array.
     */
    private static JsonArray getList(JsonObject answer, String listKey, String itemKey) {
        JsonArray list = new JsonArray();
        if (answer.has(listKey) && !answer.get(listKey).isJsonNull()) {
            JsonObject wrapper = answer.getAsJsonObject(listKey);
            if (wrapper.has(itemKey) && !wrapper.get(itemKey).isJsonNull()) {
                if (wrapper.get(itemKey).isJsonArray()) {
                    list = wrapper.getAsJsonArray(itemKey);
                } else {
                    list.add(wrapper.getAsJsonObject(itemKey));
                }
            }
        }
        return list;
    }

    /**
     * Delivery types are read as a plain array under A, while the other three lists go through
     * getList. The lastSync edit and minVersion are only prepared here and take effect in
     * AddDataToLocalDatabase. A min_version such as "2.5" gives 2.5f, while one that cannot be
     * read as a float is caught and leaves minVersion at 0.
     */
    private static void parseJsonData(Context context, final SharedPreferences prefs, JsonObject result, OnSyncCompleteListener onSyncCompleteListener) {
        JsonArray languages = getList(result.getAsJsonObject("A"), "languages", "language");
        JsonArray languageStrings = getList(result.getAsJsonObject("A"), "lang_strings", "lang_string");
        JsonArray countryCodes = getList(result.getAsJsonObject("A"), "country_codes", "country_code");
        JsonArray deliveryTypes = new JsonArray();

        if (result.getAsJsonObject("A").has("delivery_types") && !result.getAsJsonObject("A").get("delivery_types").isJsonNull()) {
            deliveryTypes = result.getAsJsonObject("A").getAsJsonArray("delivery_types");
            Log.e("Delivery types", result.getAsJsonObject("A").getAsJsonArray("delivery_types").toString());
        }

        // lastSync is written once the database task has stored the rows, so a sync that does not
        // finish is fetched again from the earlier timestamp.
        SharedPreferences.Editor lastSync = prefs.edit();
        // Without start_last_update the editor stays empty, so the later apply leaves the earlier
        // lastSync in place.
        if (result.getAsJsonObject("A").has("start_last_update")) {
            lastSync.putString("lastSync", result.getAsJsonObject("A").get("start_last_update").getAsString());
        }

        float minVersion = 0;
        if (result.getAsJsonObject("A").has("min_version")) {
            try {
                minVersion = result.getAsJsonObject("A").get("min_version").getAsFloat();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The arrays go in the fixed order languages, strings, country codes, delivery types, and
        // doInBackground reads them by index 0 to 3.
        new AddDataToLocalDatabase(context, onSyncCompleteListener, minVersion, lastSync).execute(languages, languageStrings, countryCodes, deliveryTypes);
    }

    public interface OnSyncCompleteListener {
        void syncComplete(float minVersion);
    }

    public interface OnSyncFailedListener {
        void syncFailed();
    }

    /**
     * Runs the database writes off the main thread and carries the listener, minVersion and
     * pending lastSync edit through to onPostExecute.
     */
    private static class AddDataToLocalDatabase extends AsyncTask<JsonArray, Integer, Boolean> {
        private LanguageSQLManager languageSQLManager;
        private LanguageStringSQLManager languageStringSQLManager;
        private CountryCodeSQLManager countryCodeSQLManager;
        private DeliveryTypeSQLManager deliveryTypeSQLManager;

        private OnSyncCompleteListener onSyncCompleteListener;
        private float minVersion;
        private SharedPreferences.Editor lastSync;

        private Context context;

        AddDataToLocalDatabase(Context context, final OnSyncCompleteListener onSyncCompleteListener, final float minVersion, final SharedPreferences.Editor lastSync) {
            this.context = context;
            this.lastSync = lastSync;
            this.onSyncCompleteListener = onSyncCompleteListener;
            languageSQLManager = new LanguageSQLManager(context);
            languageStringSQLManager = new LanguageStringSQLManager(context);
            countryCodeSQLManager = new CountryCodeSQLManager(context);
            deliveryTypeSQLManager = new DeliveryTypeSQLManager(context);
            this.minVersion = minVersion;
        }

        @Override
        protected void onPreExecute() {
            Log.e("Sync", "preExecute");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(JsonArray... params) {

            JsonArray languages = params[0];
            JsonArray languageStrings = params[1];
            JsonArray countryCodes = params[2];
            JsonArray deliveryTypes = params[3];

            Log.e("Sync", "background");

            // Languages are replaced wholesale. The table is cleared only when the reply holds at
            // least one row, so an empty or absent list keeps the existing rows.
            if (languages.size() > 0) {
                languageSQLManager.deleteAll();
                for (int i = 0; i < languages.size(); i++) {
                    JsonObject languageJsonObject = languages.get(i).getAsJsonObject();

                    Language language = new Language(languageJsonObject);
                    languageSQLManager.addLanguage(language);
                }
            }

            // Language strings are merged instead. Each row updates the entry with the same lang
            // key or is inserted, all inside one transaction begun after
            // BaseSQLManager.openWriteable. LanguageStringSQLManager's cache is then reset so
            // later lookups see the new text.
            if (languageStrings.size() > 0) {
                BaseSQLManager.openWriteable(context);
                languageStringSQLManager.beginTransaction();
                for (int i = 0; i < languageStrings.size(); i++) {

                    JsonObject languageStringJsonObject = languageStrings.get(i).getAsJsonObject();

                    LanguageString languageString = new LanguageString(languageStringJsonObject);

                    if (languageStringSQLManager.languageStringWithKeyExist(Integer.toString(languageString.getLangKey()))) {
                        languageStringSQLManager.updateLanguageString(languageString);
                    } else {
                        languageStringSQLManager.addLanguageString(languageString);
                    }
                }
                languageStringSQLManager.successfulTransaction();
                languageStringSQLManager.endTransaction();
                LanguageStringSQLManager.resetCache();
            }

            // Country codes follow the same clear-and-refill rule as languages.
            if (countryCodes.size() > 0) {
                countryCodeSQLManager.deleteAll();
                for (int i = 0; i < countryCodes.size(); i++) {
                    JsonObject countryCodeJsonObject = countryCodes.get(i).getAsJsonObject();

                    CountryCode countryCode = new CountryCode(countryCodeJsonObject);
                    countryCodeSQLManager.addCountryCode(countryCode);
                }
            }

            // Delivery types also follow the clear-and-refill rule, skipped when empty.
            if (deliveryTypes.size() > 0) {
                deliveryTypeSQLManager.deleteAll();
                for (int i = 0; i < deliveryTypes.size(); i++) {
                    JsonObject deliveryTypeJsonObject = deliveryTypes.get(i).getAsJsonObject();

                    DeliveryType deliveryType = new DeliveryType(deliveryTypeJsonObject);
                    deliveryTypeSQLManager.addDeliveryType(deliveryType);
                }
            }

            // The result is always true, and onPostExecute does not use it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Log.e("Reached", "onPost");
            // The application's cancel timestamp is set to the current time before the listener
            // receives minVersion; a null listener, as in the first-run server request, ends the
            // sync silently.
            lastSync.apply();
            ((InfoPingApplication)context.getApplicationContext()).setCancelTimestamp(System.currentTimeMillis());
            if (onSyncCompleteListener != null) {
                onSyncCompleteListener.syncComplete(minVersion);
            }
        }
    }
}
