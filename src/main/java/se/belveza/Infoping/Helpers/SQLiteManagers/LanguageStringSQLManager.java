/*
 * Looks up and stores translated UI strings. Each lang row, keyed by a numeric lang_key with a
 * controller and what pair, has one translation_string row per iso code. Lookups by controller and
 * what join the two tables for the language held in the static iso field, and results are kept in
 * a static map shared by all instances. Writes store the lang row and then, for each translation,
 * update the existing row for that key and iso or insert a new one. Changing the language does not
 * clear the map, so resetCache must follow a change before new text is read.
 */
package se.belveza.Infoping.Helpers.SQLiteManagers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import se.belveza.Infoping.Entities.LanguageString;
import se.belveza.Infoping.Entities.LanguageStringTranslation;

public class LanguageStringSQLManager extends BaseSQLManager {

    private Context context;

    /**
     * Shared by all instances: the last constructor or setLanguage call decides which language
     * every manager reads.
     */
    private static String iso;

    /**
     * Keys join controller and what with no separator, so ("ab", "c") and ("a", "bc") both map to
     * "abc"; the iso is not part of the key.
     */
    private static HashMap<String, LanguageString> langCache = new HashMap<>();

    public static void resetCache() {
        langCache.clear();
    }

    private String[] allColumns = {
        "lang_key",
        "controller",
        "what",
        "date_time"
    };

    private String[] translationAllColumns = {
        "lang_key",
        "iso",
        "translated_string"
    };

    public LanguageStringSQLManager(Context context) {
        this.context = context;

        // Reads the saved preference only while iso is still null, so later instances keep
        // whatever language was set before; with no saved value the language is en.
        if (iso == null) {
            SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            iso = preferences.getString("selectedLanguage", "en");
        }
    }

    /**
     * Overwrites the shared iso for every instance, not only this one.
     */
    public LanguageStringSQLManager(Context context, String iso) {
        this.context = context;
        LanguageStringSQLManager.iso = iso;
    }

    /**
     * Cached strings keep the old language until resetCache is called.
     */
    public static void setLanguage(String iso) {
        LanguageStringSQLManager.iso = iso;
    }

    public boolean languageStringWithKeyExist(String langKey) {
        LanguageString languageString = null;
        // langKey goes into the SQL text, not a bound argument, so it must be a number literal
        // such as "42"; any row found makes the result true.
        Cursor cursor = getCursor(context, "lang",
            allColumns, "lang_key = " + langKey,
            null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            languageString = basicCursorToLanguageString(cursor);
            cursor.moveToNext();
        }

        cursor.close();
        return languageString != null;
    }

    private boolean languageStringTranslationWithKeyAndIsoExist(String langKey, String iso) {
        LanguageStringTranslation languageStringTranslation = null;
        // The key is written into the SQL, while the iso parameter, which hides the static field,
        // is bound. This check decides between update and insert in the write methods.
        Cursor cursor = getCursor(context, "translation_string",
            translationAllColumns, "lang_key = "
            + langKey + " and iso = ?",
            new String[]{String.valueOf(iso)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            languageStringTranslation = cursorToLanguageStringTranslation(cursor);
            cursor.moveToNext();
        }

        cursor.close();
        return languageStringTranslation != null;
    }

    public void updateLanguageString(LanguageString languageString) {
        ContentValues values = new ContentValues();
        values.put("lang_key", languageString.getLangKey());
        values.put("controller", languageString.getController());
        values.put("what", languageString.getWhat());
        values.put("date_time", languageString.getDateTime());

        // Only updates an existing lang row; if no row has this key nothing is written, though the
        // translations below are still updated or inserted.
        update(context, "lang", values,
            "lang_key = " + Integer.toString(languageString.getLangKey()), null);

        for (LanguageStringTranslation languageStringTranslation : languageString.getLanguageStringTranslations()) {
            ContentValues translationValues = new ContentValues();
            translationValues.put("lang_key", languageString.getLangKey());
            translationValues.put("iso", languageStringTranslation.getIso());
            translationValues.put("translated_string", languageStringTranslation.getTranslation());

            // The existence check runs once per translation: with two entries for the same iso in
            // one list, the first is inserted and the second finds it and updates it.
            if (languageStringTranslationWithKeyAndIsoExist(
                Integer.toString(languageString.getLangKey()), languageStringTranslation.getIso())) {
                update(context, "translation_string", translationValues,
                    "lang_key = " + Integer.toString(languageString.getLangKey())
                    + " and iso = ?",
                    new String[]{String.valueOf(languageStringTranslation.getIso())});
            } else {
                insert(context, "translation_string", translationValues);
            }
        }
    }

    public void addLanguageString(LanguageString languageString) {
        openWriteable(context);
        ContentValues values = new ContentValues();
        values.put("lang_key", languageString.getLangKey());
        values.put("controller", languageString.getController());
        values.put("what", languageString.getWhat());
        values.put("date_time", languageString.getDateTime());

        // No existence check is made for the lang row, only for the translations below.
        insert(context, "lang", values);

        for (LanguageStringTranslation languageStringTranslation : languageString.getLanguageStringTranslations()) {
            ContentValues translationValues = new ContentValues();
            translationValues.put("lang_key", languageString.getLangKey());
            translationValues.put("iso", languageStringTranslation.getIso());
            translationValues.put("translated_string", languageStringTranslation.getTranslation());

            if (languageStringTranslationWithKeyAndIsoExist(
                Integer.toString(languageString.getLangKey()), languageStringTranslation.getIso())) {
                update(context, "translation_string", translationValues,
                    "lang_key = "
                    + Integer.toString(languageString.getLangKey()) + " and "
                    + "iso = ?",
                    new String[]{String.valueOf(languageStringTranslation.getIso())});
            } else {
                insert(context, "translation_string", translationValues);
            }
        }
    }

    /**
     * Unlike getLanguageString, this caches whatever comes back, including the placeholder made
     * when no row exists, so a missing string is looked up only once until resetCache is called.
     */
    public LanguageString getLanguageStringOpenClose(String controller, String what) {
        LanguageString languageString = null;

        if (langCache.containsKey(controller + what)) {
            Log.d(getClass().getSimpleName(), "Lang from cache");
            languageString = langCache.get(controller + what);
            return languageString;
        }

        languageString = getLanguageString(controller, what);

        langCache.put(controller + what, languageString);

        Log.d(getClass().getSimpleName(), "Lang not from cache");
        return languageString;
    }

    public LanguageString getLanguageString(String controller, String what) {
        LanguageString languageString = null;

        if (langCache.containsKey(controller + what)) {
            Log.d(getClass().getSimpleName(), "Lang from cache");
            languageString = langCache.get(controller + what);
            return languageString;
        }

        // Uses the shared iso at call time; if several rows match, the last one read is kept.
        Cursor cursor = getLanguageStringCursor(context, controller, what, iso);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            languageString = cursorToLanguageString(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        // A miss yields a new LanguageString whose selected string is set to controller/what, for
        // example "login/title" for controller login and what title. It is not cached, so the next
        // call queries again.
        if (languageString == null) {
            languageString = new LanguageString();
            languageString.setSelectedString(controller + "/" + what);
        } else {
            langCache.put(controller + what, languageString);
        }

        Log.d(getClass().getSimpleName(), "Lang not from cache");

        return languageString;
    }

    /**
     * Positions follow the join query: lang_key, controller, what, translated_string, date_time.
     */
    private LanguageString cursorToLanguageString(Cursor cursor) {
        LanguageString languageString = new LanguageString(cursor.getInt(0),
            cursor.getString(1), cursor.getString(2),
            cursor.getString(3), cursor.getString(4));

        return languageString;
    }

    /**
     * Reads the four lang columns of allColumns, with no translated text.
     */
    private LanguageString basicCursorToLanguageString(Cursor cursor) {
        LanguageString languageString = new LanguageString(cursor.getInt(0),
            cursor.getString(1), cursor.getString(2),
            cursor.getString(3));

        return languageString;
    }

    /**
     * Takes iso and translated_string from positions 1 and 2; the lang_key at position 0 is not
     * used.
     */
    private LanguageStringTranslation cursorToLanguageStringTranslation(Cursor cursor) {
        LanguageStringTranslation languageStringTranslation = new LanguageStringTranslation(
            cursor.getString(1), cursor.getString(2));

        return languageStringTranslation;
    }
}
