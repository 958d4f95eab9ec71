/*
 * Stores and reads country code entries in the country_code table through the shared helpers of
 * BaseSQLManager, using the context given at construction for every open. getAllCountryCodes reads
 * every row and turns each one into a CountryCode.
 */
package se.belveza.Infoping.Helpers.SQLiteManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import se.belveza.Infoping.Entities.CountryCode;

public class CountryCodeSQLManager extends BaseSQLManager {

    private Context context;

    /**
     * Column order matters: cursorToCountryCode reads positions 1 to 3, so prefix, iso and en must
     * stay in that order after _id.
     */
    private String[] allColumns = {
        "_id",
        "prefix",
        "iso",
        "en"
    };

    public CountryCodeSQLManager(Context context) {
        this.context = context;
    }

    public void addCountryCode(CountryCode countryCode) {
        ContentValues values = new ContentValues();

        values.put("prefix", countryCode.getPrefix());
        values.put("iso", countryCode.getIso());
        values.put("en", countryCode.getCountryName());

        insert(context, "country_code", values);
    }

    public void deleteAll() {
        deleteAll(context, "country_code");
    }

    public List<CountryCode> getAllCountryCodes() {
        List<CountryCode> countryCodes = new ArrayList<>();

        Cursor cursor = getCountryCodeCursor(context, allColumns);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CountryCode countryCode = cursorToCountryCode(cursor);
            countryCodes.add(countryCode);
            cursor.moveToNext();
        }

        cursor.close();
        return countryCodes;
    }

    /**
     * The _id at position 0 is skipped, so the row id is not kept in the entity.
     */
    private CountryCode cursorToCountryCode(Cursor cursor) {
        return new CountryCode(cursor.getString(1),
            cursor.getString(2), cursor.getString(3));
    }
}
