/*
 * Saves and lists the app's languages in the language table, each with an iso code plus English
 * and native names. It works through BaseSQLManager with the context supplied at construction.
 */
package se.belveza.Infoping.Helpers.SQLiteManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import se.belveza.Infoping.Entities.Language;

public class LanguageSQLManager extends BaseSQLManager {
    private Context context;
    private String[] allColumns = {
        "_id",
        "iso",
        "english",
        "native"
    };

    public LanguageSQLManager(Context context) {
        this.context = context;
    }

    public void addLanguage(Language language) {
        // Opens for writing before the values are built; insert below repeats the same check,
        // which keeps the current handle.
        openWriteable(context);
        ContentValues values = new ContentValues();

        values.put("iso", language.getIso());
        values.put("english", language.getEnglishName());
        values.put("native", language.getNativeName());

        insert(context, "language", values);
    }

    public ArrayList<Language> getAllLanguages() {
        ArrayList<Language> languages = new ArrayList<>();
        // No ORDER BY is given, so rows come back in no set order; an empty table gives an empty
        // list.
        Cursor cursor = getAppLanguagesCursor(context, allColumns);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Language language = cursorToLanguage(cursor);
            languages.add(language);
            cursor.moveToNext();
        }

        cursor.close();
        return languages;
    }

    /**
     * Reads positions 1 to 3 as iso, english and native, following allColumns; the _id at position
     * 0 is dropped.
     */
    private Language cursorToLanguage(Cursor cursor) {
        Language language = new Language(cursor.getString(1),
            cursor.getString(2), cursor.getString(3));

        return language;
    }

    public void deleteAll() {
        deleteAll(context, "language");
    }
}
